/*
 * Orders card containers by the creation date of their cards, loading both cards from the DAO on
 * each comparison.
 */
package de.obviza.v2.comparator.card;

import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.sql.Timestamp;
import java.util.Comparator;

/**
 * Sorts cards by creation date, oldest first; cards without date come last.
 */
public class CardCreateDateSortComparator implements Comparator<CardSortContainer> {

	private final CardDaoImpl cardDao;

	public CardCreateDateSortComparator(CardDaoImpl cardDao) {
		this.cardDao = cardDao;
	}

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		Timestamp d1 = cardDao.getCard(c1.getCardId()).getCreateDate();
		Timestamp d2 = cardDao.getCard(c2.getCardId()).getCreateDate();
		// nullsLast puts a card without a date after any dated card and treats two undated cards
		// as equal, so the order is 2020 dates, then 2021, then null.
		return Comparator.nullsLast(Comparator.<Timestamp>naturalOrder()).compare(d1, d2);
	}
}
