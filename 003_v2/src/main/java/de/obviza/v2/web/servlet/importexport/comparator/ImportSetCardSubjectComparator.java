package de.obviza.v2.web.servlet.importexport.comparator;

import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.card.Subject;

import java.text.Collator;

/**
 * Sorts the cards of an import set by the name of their subject in the set.
 */
public class ImportSetCardSubjectComparator extends ImportSetTextComparator {

	public ImportSetCardSubjectComparator(ImportSet importSet) {
		super(importSet, Collator.getInstance());
	}

	@Override
	protected String getText(Integer cardId) {
		Subject subject = importSet.getSubject(importSet.getImportableCard(cardId).getSubjectId());
		return subject != null ? subject.getName() : null;
	}
}
