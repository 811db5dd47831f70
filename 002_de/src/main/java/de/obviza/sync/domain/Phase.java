/*
 * Holds one learning phase as a sync payload; Gson maps its fields by their SerializedName values,
 * and id, localId, getSize and toString come from DomainBase.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A learning phase of the user: its number and its duration in days.
 */
@SuppressWarnings("serial")
public class Phase extends DomainBase implements Content {
	/**
	 * Integer wrappers, so an absent number or duration stays null and is left out of the written
	 * JSON.
	 */
	@SerializedName("number")
	private Integer number;
	@SerializedName("duration")
	private Integer duration;
	@SerializedName("modifiedOn")
	private Date modifiedOn;
	@SerializedName("ownerId")
	private String ownerId;

	public Integer getNumber() {
		return number;
	}

	public void setNumber(Integer number) {
		this.number = number;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
}
