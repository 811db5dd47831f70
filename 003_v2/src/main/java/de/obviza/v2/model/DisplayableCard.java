/*
 * Wraps one card as a library row. It loads the card by id and, only for the columns that are
 * shown, its subject name and its question and answer as HTML. Built from a sort container, it
 * keeps the card's sort positions; built from a dueness container, it has none. The due date text
 * is set afterwards through its setter.
 */
package de.obviza.v2.model;

import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.persistence.dao.CardDaoImpl;

/**
 * A card with the values of the shown library columns (subject, question, answer, swapped, tags,
 * create date, due date, phase) and, when sorted, its position in each sort order.
 */
public class DisplayableCard {

	private final Card card;
	private final CardSortContainer sortContainer;
	private final boolean[] columns;
	private final String subjectName;
	private final String question;
	private final String answer;
	private String dueDate;

	public DisplayableCard(CardDaoImpl cardDao, CardSortContainer container, boolean[] columns) {
		this(cardDao, container.getCardId(), container, columns);
	}

	public DisplayableCard(CardDaoImpl cardDao, DuenessContainer container, boolean[] columns) {
		this(cardDao, container.getCardId(), null, columns);
	}

	/**
	 * Reads columns[0] to columns[2] as the subject, question and answer flags, so the array needs
	 * at least three entries. A column that is not shown leaves its value null and costs no
	 * lookup.
	 */
	private DisplayableCard(CardDaoImpl cardDao, Integer cardId, CardSortContainer container, boolean[] columns) {
		this.card = cardDao.getCard(cardId);
		this.sortContainer = container;
		this.columns = columns;
		this.subjectName = columns[0] ? cardDao.getSubjectName(card) : null;
		this.question = columns[1] ? cardDao.getQuestion(cardId).toHtml(true) : null;
		this.answer = columns[2] ? cardDao.getAnswer(cardId).toHtml(true) : null;
	}

	public Card getCard() {
		return card;
	}

	public CardSortContainer getSortContainer() {
		return sortContainer;
	}

	public boolean[] getColumns() {
		return columns;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}

	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}
}
