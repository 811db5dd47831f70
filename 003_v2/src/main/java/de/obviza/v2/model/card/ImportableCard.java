package de.obviza.v2.model.card;

import java.sql.Timestamp;

/**
 * A card as import sets and the due date computation see it.
 */
public interface ImportableCard {
	Integer getId();

	void setFlippedCard(Card flippedCard);

	boolean isFlipped();

	String getTagsString();

	Integer getPhaseNo();

	Timestamp getLastQueryDate();

	void setLastQueryDate(Timestamp lastQueryDate);

	Timestamp getCreateDate();

	Integer getSubjectId();
}
