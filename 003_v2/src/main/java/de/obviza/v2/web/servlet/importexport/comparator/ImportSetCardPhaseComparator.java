package de.obviza.v2.web.servlet.importexport.comparator;

import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.model.ImportSet;

import java.util.Comparator;

/**
 * Sorts the cards of an import set by phase in learning order: new cards (0), then activated ones (-1), then 1, 2, ...
 */
public class ImportSetCardPhaseComparator implements Comparator<CardSortContainer> {

	private final ImportSet importSet;

	public ImportSetCardPhaseComparator(ImportSet importSet) {
		this.importSet = importSet;
	}

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		return Integer.compare(rank(c1), rank(c2));
	}

	private int rank(CardSortContainer container) {
		Integer phase = importSet.getImportableCard(container.getCardId()).getPhaseNo();
		if (phase == null || phase == 0) {
			return -2;
		}
		return phase == -1 ? -1 : phase;
	}
}
