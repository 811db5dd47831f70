/*
 * Orders card containers by phase, loading each card from the DAO on every comparison.
 */
package de.obviza.v2.comparator.card;

import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.util.Comparator;

/**
 * Sorts cards by phase in learning order: new cards (0), then activated ones (-1), then 1, 2, ...
 */
public class CardPhaseSortComparator implements Comparator<CardSortContainer> {

	private final CardDaoImpl cardDao;

	public CardPhaseSortComparator(CardDaoImpl cardDao) {
		this.cardDao = cardDao;
	}

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		return Integer.compare(rank(c1), rank(c2));
	}

	/**
	 * Example: phases 0, -1, 1 and 3 rank -2, -1, 1 and 3, so new cards come first, then activated
	 * ones, then higher phases. A null phase counts as new.
	 */
	private int rank(CardSortContainer container) {
		Integer phase = cardDao.getCard(container.getCardId()).getPhaseNo();
		if (phase == null || phase == 0) {
			return -2;
		}
		return phase == -1 ? -1 : phase;
	}
}
