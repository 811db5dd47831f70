package de.obviza.v2.model;

import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.util.CardDateHelper;

import java.util.Date;

/**
 * A card id with its dueness: the time since the card was last queried (or created) in units of
 * the duration of its phase. 1.0 means just due, higher values mean overdue.
 */
public class DuenessContainer implements Comparable<DuenessContainer> {

	private final int cardId;
	private double dueness;

	public DuenessContainer(int cardId, double dueness) {
		this.cardId = cardId;
		this.dueness = dueness;
	}

	public Integer getCardId() {
		return cardId;
	}

	/**
	 * Computes the dueness of the card at the given time from the user's phase durations; a card
	 * whose phase the user does not have gets 0.
	 */
	public void calculate(User user, Date date) {
		Card card = CardDaoImpl.forUser(user).getCard(cardId);
		Phase phase = card.getPhaseNo() != null && user.getPhases() != null ? user.getPhases().get(card.getPhaseNo()) : null;
		dueness = phase != null && phase.getDuration() != null
				? CardDateHelper.computeDueFactor(card, phase.getDuration(), date.getTime(), Integer.MAX_VALUE)
				: 0.0;
	}

	/** Orders the most overdue card first. */
	public int compareTo(DuenessContainer other) {
		return Double.compare(other.dueness, dueness);
	}
}
