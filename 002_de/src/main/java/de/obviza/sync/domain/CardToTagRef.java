/*
 * Links one card to one tag as a sync payload. It does not extend DomainBase, so it carries no id
 * or localId and supplies its own getSize and toString, which work the same way.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import de.obviza.sync.serialization.JsonSerializer;

import java.util.Date;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Link between a card and a tag, both given by uuid.
 */
@SuppressWarnings("serial")
public class CardToTagRef implements Content {
	@SerializedName("cardId")
	private String cardId;
	@SerializedName("tagId")
	private String tagId;
	@SerializedName("modifiedOn")
	private Date modifiedOn;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getTagId() {
		return tagId;
	}

	public void setTagId(String tagId) {
		this.tagId = tagId;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	@Override
	public int getSize() {
		// The JSON length of this object: both uuids plus the date as milliseconds, with a null
		// field left out.
		return JsonSerializer.size(this);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
