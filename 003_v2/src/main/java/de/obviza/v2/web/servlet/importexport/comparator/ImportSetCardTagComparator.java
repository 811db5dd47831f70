package de.obviza.v2.web.servlet.importexport.comparator;

import de.obviza.v2.model.ImportSet;

import java.text.Collator;

/**
 * Sorts the cards of an import set by their tags string.
 */
public class ImportSetCardTagComparator extends ImportSetTextComparator {

	public ImportSetCardTagComparator(ImportSet importSet, Collator collator) {
		super(importSet, collator);
	}

	@Override
	protected String getText(Integer cardId) {
		return importSet.getImportableCard(cardId).getTagsString();
	}
}
