package de.obviza.v2.model.card;

import java.sql.Timestamp;

/**
 * One answer given in a practice, stored in the practice log for synchronisation. The field
 * names follow the columns of the practice_log table.
 */
public class PracticeLogItem {

	private String uuid;
	private final String card_uuid;
	private final String parent_uuid;
	private String question;
	private String answer;
	private Integer phase;
	private Timestamp query_time;
	private Timestamp show_time;
	private String user_answer;
	private Timestamp answer_time;
	private Integer error;
	private boolean answer_correct;
	private Integer phase_change;

	/**
	 * @param cardUuid the practiced card
	 * @param parentUuid the first log item of the same card when the answer is repeated, else null
	 */
	public PracticeLogItem(String cardUuid, String parentUuid) {
		this.card_uuid = cardUuid;
		this.parent_uuid = parentUuid;
		this.query_time = new Timestamp(System.currentTimeMillis());
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCard_uuid() {
		return card_uuid;
	}

	public String getParent_uuid() {
		return parent_uuid;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public Integer getPhase() {
		return phase;
	}

	public void setPhase(Integer phase) {
		this.phase = phase;
	}

	/** When the item was created, i.e. the card was queried. */
	public Timestamp getQuery_time() {
		return query_time;
	}

	public Timestamp getShow_time() {
		return show_time;
	}

	public void setShow_time(Timestamp show_time) {
		this.show_time = show_time;
	}

	public String getUser_answer() {
		return user_answer;
	}

	/** Stores the given answer and the time it was given. */
	public void setUser_answer(String user_answer) {
		this.user_answer = user_answer;
		this.answer_time = new Timestamp(System.currentTimeMillis());
	}

	public Timestamp getAnswer_time() {
		return answer_time;
	}

	public Integer getError() {
		return error;
	}

	public void setError(Integer error) {
		this.error = error;
	}

	public boolean isAnswer_correct() {
		return answer_correct;
	}

	public void setAnswer_correct(boolean answer_correct) {
		this.answer_correct = answer_correct;
	}

	public Integer getPhase_change() {
		return phase_change;
	}

	public void setPhase_change(Integer phase_change) {
		this.phase_change = phase_change;
	}
}
