package de.obviza.v2.util;

import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.ImportableCard;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Date calculations on cards.
 */
public final class CardDateHelper {

	private static final long millisPerDay = 24L * 60 * 60 * 1000;

	private CardDateHelper() {
	}

	/**
	 * Repairs the last query date: a card without one counts from a copy of its creation date (or now), and
	 * a date in the future is set to now. Returns true if the date was changed.
	 */
	public static boolean fixLastQueryDate(ImportableCard card) {
		long now = System.currentTimeMillis();
		Timestamp lastQueryDate = card.getLastQueryDate();
		if (lastQueryDate == null) {
			card.setLastQueryDate(new Timestamp(card.getCreateDate() != null ? card.getCreateDate().getTime() : now));
			return true;
		}
		if (lastQueryDate.getTime() > now) {
			card.setLastQueryDate(new Timestamp(now));
			return true;
		}
		return false;
	}

	/** The imported last-use date, or the current value if there is none. */
	public static Timestamp lastUsedDate(Timestamp current, Date imported) {
		return imported != null ? new Timestamp(imported.getTime()) : current;
	}

	/** The imported creation date, or the current value if there is none. */
	public static Timestamp creationDate(Timestamp current, Date imported) {
		return lastUsedDate(current, imported);
	}

	/**
	 * The last-use date derived from the next due date: the phase duration in days before it.
	 * Null without a next date.
	 */
	public static Timestamp lastUsedFromNextDate(Date next, int phaseDurationDays) {
		return next != null ? new Timestamp(next.getTime() - phaseDurationDays * millisPerDay) : null;
	}

	/** Sets the card's last query date to the given time. */
	public static void setQueryDate(Card card, Date date) {
		card.setLastQueryDate(new Timestamp(date.getTime()));
	}

	/**
	 * Returns the time since the card's last query (or creation) at the given time, in units of
	 * the phase duration in days, kept within plus and minus maxInterval: 1 means due, more means
	 * overdue, a negative value means queried after the given time. A phase without duration
	 * gives maxInterval.
	 */
	public static double computeDueFactor(ImportableCard card, int durationDays, long time, int maxInterval) {
		Date since = card.getLastQueryDate() != null ? card.getLastQueryDate() : card.getCreateDate();
		if (since == null || durationDays <= 0) {
			return maxInterval;
		}
		double factor = (double) (time - since.getTime()) / (durationDays * millisPerDay);
		return Math.max(-maxInterval, Math.min(maxInterval, factor));
	}
}
