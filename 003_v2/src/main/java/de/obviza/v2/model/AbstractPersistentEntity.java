package de.obviza.v2.model;

import java.io.Serializable;

/**
 * Base of the entities that are identified by an integer id.
 */
public abstract class AbstractPersistentEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	protected Integer id;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}
}
