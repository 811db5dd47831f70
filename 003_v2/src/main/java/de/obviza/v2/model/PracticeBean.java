package de.obviza.v2.model;

import de.obviza.v2.model.QuerySetCriteria.SwapMode;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.bean.SessionBean;

/**
 * The practice of one session: its query set and where the practice stands (asking a card,
 * waiting for the answer to be confirmed, or for the next question).
 */
public class PracticeBean {

	public enum State {
		ASKING, ASK_TO_CONFIRM_ANSWER, ASK_TO_GO_TO_NEXT_QUESTION
	}

	private final SessionBean sessionBean;
	private QuerySet querySet;
	private State state = State.ASKING;

	public PracticeBean(SessionBean sessionBean) {
		this.sessionBean = sessionBean;
	}

	public QuerySet getQuerySet() {
		return querySet;
	}

	/** Starts a practice on the query set. */
	public void setQuerySet(QuerySet querySet) {
		this.querySet = querySet;
		this.state = State.ASKING;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public boolean isAsking() {
		return state == State.ASKING;
	}

	public boolean isAskToConfirmAnswer() {
		return state == State.ASK_TO_CONFIRM_ANSWER;
	}

	public boolean isAskToGoToNextQuestion() {
		return state == State.ASK_TO_GO_TO_NEXT_QUESTION;
	}

	// The servlets report the answer, the pause before confirming it, the browser's time zone,
	// the course set and the batch settings; nothing in the practice reads them (the swap mode
	// is read from the query set's criteria).
	public void setLastAnswer(String lastAnswer) {
	}

	public void setPauseTime(int pauseTime) {
	}

	public void setTimeZone(int timeZone) {
	}

	public void setCourseSetId(Integer courseSetId) {
	}

	public void initBatch(boolean batch, SwapMode swapMode) {
	}

	/** Puts an edited or new card in place of the practice's copy of it. */
	public void updateCard(Card card) {
		if (querySet != null) {
			querySet.updateCard(card);
		}
	}

	/** Drops the cards that no longer exist, e.g. after cards were deleted. */
	public void refresh() {
		if (querySet != null && sessionBean.getAuthUser() != null) {
			querySet.retainCards(CardDaoImpl.forUser(sessionBean.getAuthUser()).getCardIdsBySubject(QuerySet.ALL_SUBJECTS));
		}
	}
}
