package de.obviza.v2.web.servlet.importexport.comparator;

import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.model.ImportSet;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts the cards of an import set by a text of the card, compared with a collator; cards without text come last.
 */
abstract class ImportSetTextComparator implements Comparator<CardSortContainer> {

	protected final ImportSet importSet;
	private final Collator collator;

	protected ImportSetTextComparator(ImportSet importSet, Collator collator) {
		this.importSet = importSet;
		this.collator = collator;
	}

	protected abstract String getText(Integer cardId);

	public int compare(CardSortContainer c1, CardSortContainer c2) {
		String t1 = getText(c1.getCardId());
		String t2 = getText(c2.getCardId());
		if (t1 == null || t2 == null) {
			return t1 == null ? (t2 == null ? 0 : 1) : -1;
		}
		return collator.compare(t1, t2);
	}
}
