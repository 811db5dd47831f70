/*
 * Holds a tag as a sync payload: its name, last change and owner. Gson maps the fields by their
 * SerializedName values; id, localId, getSize and toString come from DomainBase.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

@SuppressWarnings("serial")
public class Tag extends DomainBase implements Content {
	@SerializedName("name")
	private String name;
	@SerializedName("modifiedOn")
	private Date modifiedOn;
	@SerializedName("ownerId")
	private String ownerId;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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
