/*
 * Orders card containers by subject name using the inherited collator; cards whose subject name is
 * null sort after all others.
 */
package de.obviza.v2.comparator.card;

import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.text.Collator;

/**
 * Sorts cards by the name of their subject.
 */
public class CardSubjectSortComparator extends CardTextSortComparator {

	public CardSubjectSortComparator(CardDaoImpl cardDao, Collator collator) {
		super(cardDao, collator);
	}

	@Override
	protected String getText(Integer cardId) {
		return cardDao.getSubjectName(cardDao.getCard(cardId));
	}
}
