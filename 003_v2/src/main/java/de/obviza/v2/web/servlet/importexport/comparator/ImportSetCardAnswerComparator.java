package de.obviza.v2.web.servlet.importexport.comparator;

import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.card.CardText;

import java.text.Collator;

/**
 * Sorts the cards of an import set by the plain text of their answer.
 */
public class ImportSetCardAnswerComparator extends ImportSetTextComparator {

	public ImportSetCardAnswerComparator(ImportSet importSet, Collator collator) {
		super(importSet, collator);
	}

	@Override
	protected String getText(Integer cardId) {
		CardText text = importSet.getAnswerText(cardId);
		return text != null ? text.getPlainText() : null;
	}
}
