/*
 * Holds a card's learning state as a sync payload, tied to its card through cardId. Gson maps the
 * fields by their SerializedName values; id, localId, getSize and toString come from DomainBase.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Learning state of a card (given by uuid): its phase and due date.
 */
@SuppressWarnings("serial")
public class CardStatus extends DomainBase implements Content {
	@SerializedName("cardId")
	private String cardId;
	/**
	 * Integer, so an absent phase stays null and is left out of the written JSON.
	 */
	@SerializedName("phase")
	private Integer phase;
	/**
	 * Written and read as epoch milliseconds by the date adapter of JsonSerializer.
	 */
	@SerializedName("dueDate")
	private Date dueDate;
	@SerializedName("modifiedOn")
	private Date modifiedOn;
	@SerializedName("ownerId")
	private String ownerId;

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public Integer getPhase() {
		return phase;
	}

	public void setPhase(Integer phase) {
		this.phase = phase;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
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
