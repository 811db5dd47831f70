/*
 * Holds a tag's name, uuid, modification time, owning user and a visibility flag on top of the
 * inherited id; a new tag starts visible. Equality uses the ids when either tag has one and the
 * names otherwise, and hashCode makes the same choice.
 */
package de.obviza.v2.model.card;

import de.obviza.v2.model.AbstractPersistentEntity;
import de.obviza.v2.model.user.User;

import java.sql.Timestamp;

/**
 * A tag of a user's cards. Tags are equal when their ids are, or, without ids, their names.
 */
public class Tag extends AbstractPersistentEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private String uuid;
	private Timestamp modifiedOn;
	private User user;
	private boolean visible = true;

	public Tag() {
	}

	public Tag(Integer id, String name, String uuid, Timestamp modifiedOn) {
		this.id = id;
		this.name = name;
		this.uuid = uuid;
		this.modifiedOn = modifiedOn;
	}

	public Tag(String name, String uuid, Timestamp modifiedOn, User user) {
		this(null, name, uuid, modifiedOn);
		this.user = user;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Timestamp getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Timestamp modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tag)) {
			return false;
		}
		Tag other = (Tag) obj;
		// If either tag has an id, both ids must match, so a saved tag never equals an unsaved tag
		// of the same name. Only when both ids are null are the names compared, and that
		// comparison is case-sensitive.
		return id != null || other.id != null ? id != null && id.equals(other.id)
				: name != null && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : name != null ? name.hashCode() : 0;
	}
}
