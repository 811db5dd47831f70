package de.obviza.v2.comparator.card;

import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts cards by due date as seen on the given day, earliest first; cards without due date come
 * last.
 */
public class CardDueDateSortComparator implements Comparator<CardSortContainer> {

	private final CardDaoImpl cardDao;
	private final Date today;

	public CardDueDateSortComparator(CardDaoImpl cardDao, Date today) {
		this.cardDao = cardDao;
		this.today = today;
	}

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		Date d1 = cardDao.getDueDate(cardDao.getCard(c1.getCardId()), today);
		Date d2 = cardDao.getDueDate(cardDao.getCard(c2.getCardId()), today);
		return Comparator.nullsLast(Comparator.<Date>naturalOrder()).compare(d1, d2);
	}
}
