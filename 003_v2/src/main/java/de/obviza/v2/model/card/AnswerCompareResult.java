package de.obviza.v2.model.card;

/**
 * Result of comparing a given answer with the correct answer of a card.
 */
public class AnswerCompareResult {
	/** A string of ten pipe characters. */
	public static final String PLACEHOLDER_ANSWER = "||||||||||";
	
	private CardText correctAnswer;
	private String givenAnswer;
	/**
	 * Stays null until a comparison sets it.
	 */
	private String correctedAnswer;
	private int error = 0;
	
	public AnswerCompareResult(CardText correctAnswer, String givenAnswer) {
		this.correctAnswer = correctAnswer;
		this.givenAnswer = givenAnswer;
	}

	/**
	 * @return the correctAnswer
	 */
	public CardText getCorrectAnswer() {
		return correctAnswer;
	}

	/**
	 * @return the givenAnswer
	 */
	public String getGivenAnswer() {
		return givenAnswer;
	}

	/**
	 * @param givenAnswer the givenAnswer to set
	 */
	public void setGivenAnswer(String givenAnswer) {
		this.givenAnswer = givenAnswer;
	}

	/**
	 * @return the correctedAnswer
	 */
	public String getCorrectedAnswer() {
		return correctedAnswer;
	}

	/**
	 * @param correctedAnswer the correctedAnswer to set
	 */
	public void setCorrectedAnswer(String correctedAnswer) {
		this.correctedAnswer = correctedAnswer;
	}

	/**
	 * @return the error
	 */
	public int getError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(int error) {
		this.error = error;
	}
	
	/**
	 * An answer counts as correct only while error is 0; since error starts at 0, a new result
	 * reports correct until setError is called with another value.
	 */
	public boolean isAnswerCorrect() {
		return error == 0;
	}
}
