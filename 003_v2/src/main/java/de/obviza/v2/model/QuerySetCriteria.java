package de.obviza.v2.model;

import de.obviza.v2.model.card.Tag;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.Interval;

/**
 * What a practice or card listing asks for: which subject, which cards (due, activation, storage
 * or a special time span), tags, swap mode and limits.
 */
public class QuerySetCriteria {

	/** Which cards of the subject are selected. */
	public enum DueMode {
		/** cards due today */
		DUE,
		/** cards not yet activated (phase 0) */
		ACTIVATION,
		/** all cards of the subject, practiced out of schedule */
		STORAGE,
		/** cards created within a time span */
		SPECIAL;

		/** Parses the name case-insensitively; unknown values give DUE. */
		public static DueMode fromString(String value) {
			for (DueMode mode : values()) {
				if (mode.name().equalsIgnoreCase(value)) {
					return mode;
				}
			}
			return DUE;
		}
	}

	/** How the sides of the practiced cards are swapped; the code is the request value. */
	public enum SwapMode {
		NO_SWAP(0), SWAP(1), SWAP_BOTH(2), SWAP_AND_SWAP_BOTH(3);

		private final int code;

		private SwapMode(int code) {
			this.code = code;
		}

		/** Unknown codes give NO_SWAP. */
		public static SwapMode fromCode(int code) {
			for (SwapMode mode : values()) {
				if (mode.code == code) {
					return mode;
				}
			}
			return NO_SWAP;
		}
	}

	private final Integer subjectId;
	private DueMode dueMode;
	private final boolean startPractice;
	private final boolean batch;
	private final Collection<Tag> tags;
	private final boolean flipped;
	private final Interval interval;
	private final Integer maxCount;
	private final SwapMode swapMode;
	private final List<Integer> cardIds;
	private Map<Integer, Phase> phaseDurations;

	public QuerySetCriteria(Integer subjectId, int phase, DueMode dueMode, boolean startPractice, boolean batch,
			Collection<Tag> tags, boolean flipped, Interval interval, Integer maxCount, SwapMode swapMode,
			List<Integer> cardIds) {
		this.subjectId = subjectId;
		this.dueMode = dueMode;
		this.startPractice = startPractice;
		this.batch = batch;
		this.tags = tags;
		this.flipped = flipped;
		this.interval = interval;
		this.maxCount = maxCount;
		this.swapMode = swapMode;
		this.cardIds = cardIds;
	}

	/**
	 * Returns the subject ids without duplicates; when the ids are empty or contain
	 * {@link QuerySet#ALL_SUBJECTS}, only ALL_SUBJECTS.
	 */
	public static Collection<Integer> resolveIds(Collection<Integer> subjectIds) {
		if (subjectIds == null || subjectIds.isEmpty() || subjectIds.contains(QuerySet.ALL_SUBJECTS)) {
			return Collections.singletonList(QuerySet.ALL_SUBJECTS);
		}
		return new LinkedHashSet<Integer>(subjectIds);
	}

	public Integer getSubjectId() {
		return subjectId;
	}

	public DueMode getDueMode() {
		return dueMode;
	}

	public void setDueMode(DueMode dueMode) {
		this.dueMode = dueMode;
	}

	public boolean isStorage() {
		return dueMode == DueMode.STORAGE;
	}

	public boolean isActivation() {
		return dueMode == DueMode.ACTIVATION;
	}

	public boolean isSpecial() {
		return dueMode == DueMode.SPECIAL;
	}

	public boolean isStartPractice() {
		return startPractice;
	}

	public boolean isBatch() {
		return batch;
	}

	/** True when only the count is asked for: no practice is started and no card list asked for. */
	public boolean isCountOnly() {
		return !startPractice && cardIds == null;
	}

	public boolean isFlipped() {
		return flipped;
	}

	public Collection<Tag> getTags() {
		return tags;
	}

	public Interval getInterval() {
		return interval;
	}

	public Integer getMaxCount() {
		return maxCount;
	}

	public SwapMode getSwapMode() {
		return swapMode;
	}

	public List<Integer> getCardIds() {
		return cardIds;
	}

	/** The user's phases, set by whoever builds the query set from these criteria. */
	public Map<Integer, Phase> getPhaseDurations() {
		return phaseDurations;
	}

	public void setPhaseDurations(Map<Integer, Phase> phaseDurations) {
		this.phaseDurations = phaseDurations;
	}
}
