package de.obviza.util;

import java.util.Calendar;

/**
 * The current time and day as calendars.
 */
public final class DateTimeUtils {

	private DateTimeUtils() {
	}

	/** The current time. */
	public static Calendar now() {
		return Calendar.getInstance();
	}

	/** The start (midnight) of the current day. */
	public static Calendar today() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	public static Calendar getToday() {
		return today();
	}

	public static Calendar getCalendar() {
		return now();
	}
}
