package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import de.obviza.sync.serialization.JsonSerializer;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Base of the synced objects: id is the cloud uuid, localId the id in the local database.
 */
public abstract class DomainBase {
	@SerializedName("id")
	private String id;
	@SerializedName("localId")
	private String localId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String localId) {
		this.localId = localId;
	}

	/** The size of the object's JSON form (Content.getSize for the synced objects). */
	public int getSize() {
		return JsonSerializer.size(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
