package de.obviza.v2.model.card;

import de.obviza.util.DateTimeUtils;
import de.obviza.v2.model.AbstractPersistentEntity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Collection;
import java.util.List;

import javax.persistence.MappedSuperclass;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Data shared by all kinds of cards.
 */
@MappedSuperclass
@SuppressWarnings("unchecked")
public class BaseCard extends AbstractPersistentEntity implements Serializable {
	private static final long serialVersionUID = 8643348527628905931L;

	protected Integer subjectId;
	protected Collection<Tag> tags;
	protected String tagsString;
	protected Timestamp createDate;
	protected Timestamp lastQueryDate;
	protected Integer phaseNo;
	protected List<Integer> imageIds;
	protected CardMediaContainer media = new CardMediaContainer();
	private boolean flipped;
	private BaseCard flippedCard;
	private Long providerId;
	private String provider;
	protected Integer cdbId;
	protected boolean swappable;
	protected String uuid;
	protected Timestamp contentModifiedOn;
	protected Timestamp statusModifiedOn;
	
	protected boolean generateContentModifiedOn = true;
	protected boolean generateStateModifiedOn = true;
	protected boolean insertContentIntoSyncQueue = true;
	protected boolean insertStateIntoSyncQueue = true;	

	protected BaseCard() {
	}
	
	protected BaseCard(Integer id, Integer subjectId, boolean flipped,
			BaseCard flippedCard, Collection<Tag> tags, Timestamp createDate,
			Timestamp lastQueryDate, Integer phaseNo, List<Integer> images,
			CardMediaContainer media, Integer cdbId, boolean swappable,
			String uuid, Timestamp contentModifiedOn, Timestamp statusModifiedOn) {
		this();
		this.id = id;
		this.subjectId = subjectId;
		this.flipped = flipped;
		// Goes through the setter so the other card is linked back to this one.
		setFlippedCard(flippedCard);
		this.tags = tags;
		this.createDate = createDate;
		this.lastQueryDate = lastQueryDate;
		this.phaseNo = phaseNo;
		this.imageIds = images;
		this.media = media;
		// Goes through the setter so that 0 is turned into null.
		setCdbId(cdbId);
		this.swappable = swappable;
		this.uuid = uuid;
		this.contentModifiedOn = contentModifiedOn;
		this.statusModifiedOn = statusModifiedOn;
		// Cards created without a date get the current time, so createDate is not null after this
		// constructor.
		if (this.createDate == null) {
			this.createDate = new Timestamp(DateTimeUtils.now().getTime().getTime());
		}
	}
	
	/**
	 * @return Returns the tags.
	 */
	public Collection<Tag> getTags() {
		return tags;
	}
	
	/**
	 * @param tags The tags to set.
	 */
	public void setTags(Collection<Tag> tags) {
		this.tags = tags;
		tagsString = null;
	}
	
	/** Returns the tags of this card in form of a semicolon-separated string. */
	public String getTagsString() {
		// The string is cached. setTags resets it, but changing the tags collection in place does
		// not, so the old string stays.
		if (tagsString == null) {
			StringBuilder sb = new StringBuilder();
			// This flag is true once a name has been written, so "; " goes only between names.
			// Example: names "a", "  ", "b" give "a; b"; no tags give "".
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

	/** Returns the tags of this card in form of a semicolon-separated HTML fragment. */
	public String getTagsHtml() {
		// Escapes HTML special characters in the tag names, e.g. "a&b" becomes "a&amp;b".
		String tmp = getTagsString();
		return tmp != null ? StringEscapeUtils.escapeHtml(tmp) : "";
	}

        /** 
         * Returns true if this card has at least one of the given tags,
         * or has no tags while the parameter contains a tag with id -1.
         * Returns false if the parameter is null.
         */
    protected boolean matchesTags(Collection<Tag> tags) {
        boolean found = false;
        if (tags != null) {
            for (Tag t : tags) {
                // A tag with id -1 matches cards that have no tags at all; an empty or null
                // parameter matches nothing.
                if (this.tags.contains(t) || (this.tags.size() == 0 && t.getId() == -1)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
	
	public Integer getSubjectId() {
		return subjectId;
	}
	
	public void setSubjectId(Integer subjectId) {
		this.subjectId = subjectId;
	}

	/**
	 * @return the providerId
	 */
	public Long getProviderId() {
		return providerId;
	}

	/**
	 * @param providerId the providerId to set
	 */
	public void setProviderId(Long providerId) {
		this.providerId = providerId;
	}

	/**
	 * @return the provider
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * @param provider the provider to set
	 */
	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * @return the createDate
	 */
	public Timestamp getCreateDate() {
		return createDate;
	}
	
	/**
	 * @param creationDate the createDate to set
	 */
	public void setCreationDate(Timestamp creationDate) {
		this.createDate = creationDate;
	}
	
	public void setLastQueryDate(Timestamp lastQueryDate) {
		this.lastQueryDate = lastQueryDate;
	}

	/** Returns the date when this card was last queried or null if it was never queried. */
	public Timestamp getLastQueryDate() {
		return lastQueryDate;
	}
	
	public String getLastQueryDateHtml() {
		// Uses the default locale's date style; a card never queried gives "" rather than null.
		return lastQueryDate != null ? 
				DateFormat.getDateInstance().format(lastQueryDate) : "";
	}

	public Integer getPhaseNo() {
		return phaseNo;
	}

	public void setPhaseNo(Integer phaseNo) {
		this.phaseNo = phaseNo;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	/**
	 * @return the flippedCard
	 */
	public BaseCard getFlippedCard() {
		return flippedCard;
	}

	/**
	 * @param flippedCard the flippedCard to set
	 */
	public void setFlippedCard(BaseCard flippedCard) {
		// Linking is mutual. The field is set before the other card is called, so when that card
		// calls back here it already finds the link in place and the recursion stops after one
		// round. Passing null also clears the old partner's link back to this card.
		BaseCard oldFlippedCard = this.flippedCard;
		this.flippedCard = flippedCard;
		
		// ensure that the flipped and flipping card are linked to each other
		if (flippedCard != null) {
			// Skip the call when the other card already points here; otherwise the two setters
			// would call each other without end.
			if (flippedCard.getFlippedCard() != this) {
				flippedCard.setFlippedCard(this);	
			}
		} else if (oldFlippedCard != null) {
			oldFlippedCard.setFlippedCard(null);
		}
	}

	public List<Integer> getImageIds() {
		return imageIds;
	}

	public void setImageIds(List<Integer> images) {
		this.imageIds = images;
	}

	/**
	 * @param media the media to set
	 */
	public void setMedia(CardMediaContainer media) {
		this.media = media;
	}
	
	/**
	 * @return the media
	 */
	public CardMediaContainer getMedia() {
		return media;
	}
	
	/**
	 * Reads from media, which must not be null; a new list is built on each call.
	 */
	public List<Integer> getAudioIds() {
		return media.getAudioIds();
	}

	public List<Integer> getVideoIds() {
		return media.getVideIds();
	}

	public Integer getCdbId() {
		return cdbId;
	}

	public void setCdbId(Integer cdbId) {
		// Zero is stored as null, so a cdbId of 0 behaves like no cdbId at all.
		this.cdbId = cdbId != null && cdbId != 0 ? cdbId : null;
	}

	public boolean isSwappable() {
		return swappable;
	}

	public void setSwappable(boolean swappable) {
		this.swappable = swappable;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @return the contentModifiedOn
	 */
	public Timestamp getContentModifiedOn() {
		return contentModifiedOn;
	}

	/**
	 * @param contentModifiedOn the contentModifiedOn to set
	 */
	public void setContentModifiedOn(Timestamp contentModifiedOn) {
		this.contentModifiedOn = contentModifiedOn;
	}

	/**
	 * @return the statusModifiedOn
	 */
	public Timestamp getStatusModifiedOn() {
		return statusModifiedOn;
	}

	/**
	 * @param statusModifiedOn the statusModifiedOn to set
	 */
	public void setStatusModifiedOn(Timestamp statusModifiedOn) {
		this.statusModifiedOn = statusModifiedOn;
	}

	/**
	 * @return the generateContentModifiedOn
	 */
	public boolean isGenerateContentModifiedOn() {
		return generateContentModifiedOn;
	}

	/**
	 * @param generateContentModifiedOn the generateContentModifiedOn to set
	 */
	public void setGenerateContentModifiedOn(boolean generateContentModifiedOn) {
		this.generateContentModifiedOn = generateContentModifiedOn;
	}

	/**
	 * @return the generateStateModifiedOn
	 */
	public boolean isGenerateStateModifiedOn() {
		return generateStateModifiedOn;
	}

	/**
	 * @param generateStateModifiedOn the generateStateModifiedOn to set
	 */
	public void setGenerateStateModifiedOn(boolean generateStateModifiedOn) {
		this.generateStateModifiedOn = generateStateModifiedOn;
	}

	/**
	 * @return the insertContentIntoSyncQueue
	 */
	public boolean isInsertContentIntoSyncQueue() {
		return insertContentIntoSyncQueue;
	}

	/**
	 * @param insertContentIntoSyncQueue the insertContentIntoSyncQueue to set
	 */
	public void setInsertContentIntoSyncQueue(boolean insertContentIntoSyncQueue) {
		this.insertContentIntoSyncQueue = insertContentIntoSyncQueue;
	}

	/**
	 * @return the insertStateIntoSyncQueue
	 */
	public boolean isInsertStateIntoSyncQueue() {
		return insertStateIntoSyncQueue;
	}

	/**
	 * @param insertStateIntoSyncQueue the insertStateIntoSyncQueue to set
	 */
	public void setInsertStateIntoSyncQueue(boolean insertStateIntoSyncQueue) {
		this.insertStateIntoSyncQueue = insertStateIntoSyncQueue;
	}
}
