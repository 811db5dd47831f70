package de.obviza.v2.model;

import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.ImportableCard;
import de.obviza.v2.model.card.Subject;

import java.util.Collection;
import java.util.Map;

/**
 * Cards and subjects to import, e.g. from a file or from another user.
 */
public interface ImportSet {

	Collection<Integer> getAllItemIds();

	Map<Integer, Subject> getSubjects();

	Subject getSubject(Integer subjectId);

	ImportableCard getImportableCard(Integer cardId);

	CardText getQuestionText(Integer cardId);

	CardText getAnswerText(Integer cardId);

	/** Releases the data held. */
	void clear();
}
