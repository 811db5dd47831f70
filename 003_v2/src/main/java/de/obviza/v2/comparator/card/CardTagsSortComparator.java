/*
 * Orders card containers by each card's tags string using the inherited collator; cards with a
 * null tags string go last.
 */
package de.obviza.v2.comparator.card;

import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.text.Collator;

/**
 * Sorts cards by their tags string.
 */
public class CardTagsSortComparator extends CardTextSortComparator {

	public CardTagsSortComparator(CardDaoImpl cardDao, Collator collator) {
		super(cardDao, collator);
	}

	@Override
	protected String getText(Integer cardId) {
		return cardDao.getCard(cardId).getTagsString();
	}
}
