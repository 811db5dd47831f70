/*
 * Holds one card's id with its position in each of eight sort orders: answer, tags, create date,
 * due date, phase, subject, flipped and question. The id is fixed at construction, and each
 * position is a plain int set afterwards through its setter. The text comparators of this package
 * compare containers by looking up the card through this id.
 */
package de.obviza.v2.comparator.card;

/**
 * A card id with the card's position in each sort order of the card list.
 */
public class CardSortContainer {

	private final Integer cardId;
	/**
	 * Each position starts at 0, Java's default, until its setter runs, so a position of 0 cannot
	 * be told apart from an order that was never computed.
	 */
	private int answerOrder;
	private int tagsOrder;
	private int createDateOrder;
	private int dueDateOrder;
	private int phaseOrder;
	private int subjectOrder;
	private int flippedOrder;
	private int questionOrder;

	public CardSortContainer(Integer cardId) {
		this.cardId = cardId;
	}

	public Integer getCardId() {
		return cardId;
	}

	public int getAnswerOrder() {
		return answerOrder;
	}

	public void setAnswerOrder(int answerOrder) {
		this.answerOrder = answerOrder;
	}

	public int getTagsOrder() {
		return tagsOrder;
	}

	public void setTagsOrder(int tagsOrder) {
		this.tagsOrder = tagsOrder;
	}

	public int getCreateDateOrder() {
		return createDateOrder;
	}

	public void setCreateDateOrder(int createDateOrder) {
		this.createDateOrder = createDateOrder;
	}

	public int getDueDateOrder() {
		return dueDateOrder;
	}

	public void setDueDateOrder(int dueDateOrder) {
		this.dueDateOrder = dueDateOrder;
	}

	public int getPhaseOrder() {
		return phaseOrder;
	}

	public void setPhaseOrder(int phaseOrder) {
		this.phaseOrder = phaseOrder;
	}

	public int getSubjectOrder() {
		return subjectOrder;
	}

	public void setSubjectOrder(int subjectOrder) {
		this.subjectOrder = subjectOrder;
	}

	public int getFlippedOrder() {
		return flippedOrder;
	}

	public void setFlippedOrder(int flippedOrder) {
		this.flippedOrder = flippedOrder;
	}

	public int getQuestionOrder() {
		return questionOrder;
	}

	public void setQuestionOrder(int questionOrder) {
		this.questionOrder = questionOrder;
	}
}
