package de.obviza.v2.comparator.card;

import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts cards by a text of the card, compared with a collator; cards without text come last.
 */
abstract class CardTextSortComparator implements Comparator<CardSortContainer> {

	protected final CardDaoImpl cardDao;
	private final Collator collator;

	protected CardTextSortComparator(CardDaoImpl cardDao, Collator collator) {
		this.cardDao = cardDao;
		this.collator = collator;
	}

	protected abstract String getText(Integer cardId);

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		String t1 = getText(c1.getCardId());
		String t2 = getText(c2.getCardId());
		return Comparator.nullsLast(collator).compare(t1, t2);
	}
}
