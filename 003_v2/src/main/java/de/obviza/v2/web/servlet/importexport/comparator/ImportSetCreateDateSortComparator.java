package de.obviza.v2.web.servlet.importexport.comparator;

import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.model.ImportSet;

import java.sql.Timestamp;
import java.util.Comparator;

/**
 * Sorts the cards of an import set by creation date, oldest first; cards without date come last.
 */
public class ImportSetCreateDateSortComparator implements Comparator<CardSortContainer> {

	private final ImportSet importSet;

	public ImportSetCreateDateSortComparator(ImportSet importSet) {
		this.importSet = importSet;
	}

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		Timestamp d1 = importSet.getImportableCard(c1.getCardId()).getCreateDate();
		Timestamp d2 = importSet.getImportableCard(c2.getCardId()).getCreateDate();
		if (d1 == null || d2 == null) {
			return d1 == null ? (d2 == null ? 0 : 1) : -1;
		}
		return d1.compareTo(d2);
	}
}
