package de.obviza.v2.persistence.dao;

import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.card.Subject;

import java.util.Collection;

/**
 * Builds parts of SQL statements.
 */
public final class SqlStringUtils {

	private SqlStringUtils() {
	}

	/**
	 * @return "" if the subjects are empty or include {@link QuerySet#ALL_SUBJECTS}, else
	 *         "subjectid IN (..) AND " to be put in front of further conditions
	 */
	public static String subjectCondition(Collection<Subject> subjects) {
		if (subjects == null || subjects.isEmpty()) {
			return "";
		}
		StringBuilder ids = new StringBuilder();
		for (Subject subject : subjects) {
			if (subject.getId() == null || QuerySet.ALL_SUBJECTS.equals(subject.getId())) {
				return "";
			}
			ids.append(ids.length() == 0 ? "" : ", ").append(subject.getId().intValue());
		}
		return "subjectid IN (" + ids + ") AND ";
	}
}
