package de.obviza.v2.model;

import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.PracticeLogItem;
import de.obviza.v2.model.user.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The practice queue: the due cards, most overdue first, and the card being reviewed with its
 * practice log item. A query set built for counting only has a size and no cards.
 */
public class QuerySet {

	/** Subject id that stands for all subjects. */
	public static final Integer ALL_SUBJECTS = Integer.valueOf(-1);
	/** Subject id used when a request names no subject: all subjects. */
	public static final Integer DEFAULT_SUBJECT_ID = ALL_SUBJECTS;

	private final List<DuenessContainer> cards;
	private int size;
	private QuerySetCriteria criteria;
	private Card currentCard;
	private PracticeLogItem practiceLogItem;
	private final Set<Integer> wrongCardIds = new HashSet<Integer>();
	private Integer reviewCardId;
	private Timestamp reviewShownAt;

	public QuerySet() {
		this.cards = null;
	}

	public QuerySet(List<DuenessContainer> cards) {
		this.cards = new ArrayList<DuenessContainer>(cards);
		Collections.sort(this.cards);
	}

	public List<DuenessContainer> getCards() {
		return cards;
	}

	/** The number of cards still in the queue, or the count set for a counting query set. */
	public int getSize() {
		return cards != null ? cards.size() : size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public QuerySetCriteria getCriteria() {
		return criteria;
	}

	public void setCriteria(QuerySetCriteria criteria) {
		this.criteria = criteria;
	}

	/**
	 * The id of the card to review: the first card of the queue, or null if it is empty. The time
	 * a card is first handed out is kept as the time it was shown.
	 */
	public Integer getReviewCard() {
		Integer cardId = cards != null && !cards.isEmpty() ? cards.get(0).getCardId() : null;
		if (cardId != null && !cardId.equals(reviewCardId)) {
			reviewCardId = cardId;
			reviewShownAt = new Timestamp(System.currentTimeMillis());
		}
		return cardId;
	}

	public Card getCurrentCard() {
		return currentCard;
	}

	/** Makes the card the answered card and starts its practice log item. */
	public void setCurrentCard(Card card) {
		this.currentCard = card;
		practiceLogItem = new PracticeLogItem(card.getUuid(), null);
		practiceLogItem.setQuestion(card.getQuestion() != null ? card.getQuestion().getPlainText() : null);
		practiceLogItem.setAnswer(card.getAnswer() != null ? card.getAnswer().getPlainText() : null);
		practiceLogItem.setPhase(card.getPhaseNo());
		practiceLogItem.setShow_time(card.getId() != null && card.getId().equals(reviewCardId) ? reviewShownAt : null);
	}

	/** Replaces the current card by the given one if it is the same card, e.g. after editing. */
	public void updateCard(Card card) {
		if (currentCard != null && currentCard.getId() != null && currentCard.getId().equals(card.getId())) {
			currentCard = card;
		}
	}

	/** Removes the card from the queue, e.g. once answered. */
	private void removeCard(Integer cardId) {
		if (cards != null) {
			for (Iterator<DuenessContainer> it = cards.iterator(); it.hasNext();) {
				if (it.next().getCardId().equals(cardId)) {
					it.remove();
				}
			}
		}
	}

	/** Keeps only the queued cards whose ids are in the given collection. */
	public void retainCards(Collection<Integer> cardIds) {
		if (cards != null) {
			for (Iterator<DuenessContainer> it = cards.iterator(); it.hasNext();) {
				if (!cardIds.contains(it.next().getCardId())) {
					it.remove();
				}
			}
		}
		if (currentCard != null && !cardIds.contains(currentCard.getId())) {
			currentCard = null;
		}
	}

	/**
	 * Takes an answered card out of the queue; a wrong one goes to its end, to be asked again in
	 * this practice.
	 */
	public void answerCard(Integer cardId, boolean correct) {
		removeCard(cardId);
		if (!correct) {
			wrongCardIds.add(cardId);
			if (cards != null) {
				cards.add(new DuenessContainer(cardId, 0.0));
			}
		}
	}

	/** True when the card was answered wrong before in this practice. */
	public boolean isAnsweredWrong(Integer cardId) {
		return wrongCardIds.contains(cardId);
	}

	public PracticeLogItem getPracticeLogItem() {
		return practiceLogItem;
	}

	// The compare servlet reports the ids of swapped and flipped cards; nothing reads them.
	public void setSwappedCardId(Integer swappedCardId) {
	}

	public void setFlippedCardId(Integer flippedCardId) {
	}

	/** The number of cards left in this practice, as shown to the user. */
	public String getDueText(User user) {
		return String.valueOf(getSize());
	}
}
