/*
 * A plain serializable value object. The short constructor sets only duration, so uuid and
 * modifiedOn stay null until they are set.
 */
package de.obviza.v2.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * A learning phase: a card in this phase is due again after the duration in days.
 */
public class Phase implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer duration;
	private String uuid;
	private Timestamp modifiedOn;

	public Phase(Integer duration) {
		this.duration = duration;
	}

	/**
	 * Hands duration to the one-argument constructor so it is assigned in one place, then adds the
	 * uuid and the modification time.
	 */
	public Phase(Integer duration, String uuid, Timestamp modifiedOn) {
		this(duration);
		this.uuid = uuid;
		this.modifiedOn = modifiedOn;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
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
}
