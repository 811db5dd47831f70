package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import de.obviza.sync.serialization.JsonSerializer;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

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

	@Override
	public int getSize() {
		return JsonSerializer.size(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
