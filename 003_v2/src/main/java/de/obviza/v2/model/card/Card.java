package de.obviza.v2.model.card;

import de.obviza.util.DateTimeUtils;
import de.obviza.v2.model.Phase;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Interval;
import org.joda.time.LocalDate;

/**
 * A card with a question side and an answer side.
 */
@Entity
@SuppressWarnings("unchecked")
public class Card extends BaseCard implements ImportableCard, SortableCard {

	private static final long serialVersionUID = -7338639331279355524L;
	
	/** The question side */
	private CardText question;

	/** The answer side */
	private CardText answer;

	public Card() {
	}
	
	public Card(Integer id) {
		setId(id);
	}

	public Card(Integer id, Integer subjectId, 
			boolean flipped, Card flippedCard, Collection<Tag> tags,
			Timestamp createDate, Timestamp lastQueryDate, Integer phaseNo, 
			CardMediaContainer media, Integer cdbId, boolean swappable,
			String uuid, Timestamp contentModifiedOn, Timestamp statusModifiedOn)
	{
		super(id, subjectId, flipped, flippedCard, tags, createDate, lastQueryDate, phaseNo,
				null, media, cdbId, swappable, uuid, contentModifiedOn, statusModifiedOn);
	}
	
	/**
	 * Creates a card without id; the first parameter is used as the subject id.
	 */
	public Card(Integer cardId, CardText question, CardText answer, boolean flipped,
			Card flippedCard, Collection<Tag> tags, Timestamp createDate, Timestamp lastQueryDate,
			Integer phaseNo, CardMediaBean media, CardMediaContainer mediaContainer, Integer cdbId,
			boolean swappable, String uuid, Timestamp contentModifiedOn, Timestamp statusModifiedOn)
	{
		// Passes null as the card id and cardId as the subject id. media must not be null because
		// its image ids are read here.
		super(null, cardId, flipped, flippedCard, tags, createDate, lastQueryDate, 
				phaseNo, media.getImageIds(), mediaContainer, cdbId, swappable, uuid,
				contentModifiedOn, statusModifiedOn);
		this.question = question;
		this.answer = answer;
	}

	public Card(Integer id, Integer subjectId, boolean flipped, Card flippedCard,
			Collection<Tag> tags, Timestamp createDate, Timestamp lastQueryDate, 
			Integer phaseNo, List<Integer> images, CardMediaContainer media, Integer cdbId, 
			boolean swappable, String uuid, Timestamp contentModifiedOn, Timestamp statusModifiedOn) 
	{
		super(id, subjectId, flipped, flippedCard, tags, createDate, lastQueryDate,
				phaseNo, images, media, cdbId, swappable, uuid, 
				contentModifiedOn, statusModifiedOn);
	}
	
	/**
	 * Returns the question side.
	 * 
	 * @return the question side
	 */
	public CardText getQuestion() {
		return question;
	}

	/**
	 * Sets the question side.
	 * 
	 * @param question the question side
	 */
	public void setQuestion(CardText question) {
		this.question = question;
	}

	/**
	 * Returns the answer side.
	 * 
	 * @return the answer side
	 */
	public CardText getAnswer() {
		return answer;
	}

	/**
	 * Sets the answer side.
	 * 
	 * @param answer the answer side
	 */
	public void setAnswer(CardText answer) {
		this.answer = answer;
	}

	/**
	 * @param flippedCard the flippedCard to set
	 */
	public void setFlippedCard(Card flippedCard) {
		super.setFlippedCard(flippedCard);
	}

	public boolean isProtected() {
		// setCdbId stores 0 as null, so only a non-zero cdbId makes a card protected.
		return getProvider() != null || cdbId != null;
	}
	
	public boolean canModify(boolean forceModify) {
		return forceModify || !isProtected();
	}

	/**
	 * Swaps {@link #getQuestion()} with {@link #getAnswer()}, including their media.
	 * The {@link Tag Tags} stay the same.
	 */
	public void swapSides() {
		CardText tmp = question;
		question = answer;
		answer = tmp;
		
		// Builds a new container with the question and answer arrays exchanged; the old container
		// object is left as it was.
		media = new CardMediaContainer(
				media.getMediaTypeA(),
				media.getMediaIdA(),
				media.getMediaTypeQ(),
				media.getMediaIdQ());
	}
	
	/**
	 * Returns the phase no of the given card, but if the card's was set to a phase
	 * no that is greater than the current existing phases, then return phase no 0.
	 */
	public int clampPhaseNo(Map<Integer, Phase> decks) {
		int nDecks = (decks != null ? decks.size() : 0) + 1;
		// Valid phases run from 0 to the number of decks; anything higher falls back to 0.
		// Example: with 5 decks, phase 5 is kept and phase 6 gives 0; with a null map only phase 0
		// is kept.
		return phaseNo > nDecks - 1 ? 0 : phaseNo;
	}
   
    
    /**
     * Returns true if this card is due for the given deck of this card's subject.
     */
    public boolean isDue(Map<Integer, Phase> decks, int deckNo) {
        // Compares calendar days, not times, so a card is due for the whole of its due day and
        // every day after.
        return getDueDate(decks.get(deckNo)).compareTo(
        		new LocalDate(DateTimeUtils.now().getTimeInMillis())) <= 0;
    }
    
    /**
     * Gets the day on which the card is due for the given phase.
     */
    public LocalDate getDueDate(Phase phase) {
    	// A card never queried counts from its creation date. Example: last queried on the 10th
    	// with a phase duration of 3 days, it is due on the 13th.
    	Date date = lastQueryDate != null ? lastQueryDate : createDate;
		return new LocalDate(date.getTime()).plusDays(phase.getDuration());
    }
    
    public boolean isCreatedWithin(Interval interval) {
		// Joda intervals include the start and exclude the end; a null interval gives false.
		return interval != null ? interval.contains(getCreateDate().getTime()) : false;
    }

	/** Returns the tags of this card in form of a semicolon-separated string. */
    @Override
	public String getTagsString() {
		if (tagsString == null) {
			StringBuilder sb = new StringBuilder();
			boolean first = false;
			for (Tag tag : tags) {
				if (StringUtils.isNotBlank(tag.getName())) {
					if (!first) {
						first = true;
					} else {
						sb.append("; ");
					}
					sb.append(tag.getName());	
				}
			}
			tagsString = sb.toString();
		}
		return tagsString;
	}
    
    @Override
	public String getTagsHtml() {
		String tmp = getTagsString();
		return tmp != null ? StringEscapeUtils.escapeHtml(tmp) : "";
	}

        /** 
         * Returns true if this card has at least one of the given tags,
         * or has no tags while the parameter contains a tag with id -1.
         * Returns false if the parameter is null.
         */
    @Override
    public boolean matchesTags(Collection<Tag> tags) {
        boolean found = false;
        if (tags != null) {
            for (Tag t : tags) {
                if (this.tags.contains(t) || (this.tags.size() == 0 && t.getId() == -1)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

	/**
	 * If the other card is not null and one of the following
	 * is true, return true. Otherwise, return false.
	 * <li>ids are equal
	 * <li>uuids are equal
	 * <li>cdbIds are equal
	 * <li>question and answer of both cards are equal
	 */
    public boolean isDuplicateOf(Card card) {
		// Content equality is checked only when at least one card lacks a cdbId, so two cards with
		// different cdbIds are never duplicates by content. A null card gives false.
		return id != null && card != null && card.id != null && id.equals(card.id) ||
				card != null && uuid != null && card.uuid != null &&
					uuid.equals(card.uuid) ||
				card != null && cdbId != null && card.cdbId != null &&
					cdbId.equals(card.cdbId) ||
				card != null && (cdbId == null || card.cdbId == null) &&
					question != null && card.question != null && question.hasSamePlainText(card.question) &&
					answer != null && card.answer != null && answer.hasSamePlainText(card.answer);
	}    

	@Override
	public String toString() {
		return "Question: " + (question != null ? question.getText() : null)
				+ "\nAnswer: " + (answer != null ? answer.getText() : null);
	}
}
