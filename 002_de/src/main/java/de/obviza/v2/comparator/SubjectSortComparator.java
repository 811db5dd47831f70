package de.obviza.v2.comparator;

import de.obviza.v2.model.card.Subject;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts subjects by name in the order of the default locale; subjects without name come last.
 */
public class SubjectSortComparator implements Comparator<Subject> {

	private final Collator collator = Collator.getInstance();

	public int compare(Subject s1, Subject s2) {
		return Comparator.nullsLast(collator).compare(s1.getName(), s2.getName());
	}
}
