/*
 * Gives the base text comparator each card's answer as plain text, and the collator passed in
 * orders those texts.
 */
package de.obviza.v2.comparator.card;

import de.obviza.v2.model.card.CardText;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.text.Collator;

/**
 * Sorts cards by the plain text of their answer.
 */
public class CardAnswerSortComparator extends CardTextSortComparator {

	public CardAnswerSortComparator(CardDaoImpl cardDao, Collator collator) {
		super(cardDao, collator);
	}

	@Override
	protected String getText(Integer cardId) {
		CardText text = cardDao.getAnswer(cardId);
		// A card without an answer gives null to the base class.
		return text != null ? text.getPlainText() : null;
	}
}
