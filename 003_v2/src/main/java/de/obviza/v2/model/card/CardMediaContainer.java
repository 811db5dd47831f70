/*
 * Holds the media attached to a card's question and answer sides as parallel arrays, where the
 * type code at index i ("S" audio, "M" video) describes the id at the same index. Separate id
 * lists sit beside the arrays; setMediaIds fills both, but with setArrays false, as in
 * reversedCopy and deepCopy, the lists are set on their own. Readers such as BaseCard.getAudioIds
 * and getVideoIds scan the arrays, answer side first, while replaceMediaId edits array and list
 * together so the changed slots stay in step. The index getters return 0 or null for a null array,
 * an index past the end or a null entry.
 */
package de.obviza.v2.model.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CardMediaContainer {

    public static final int MAX_MEDIA_COUNT = 5;
    public static final String VIDEO_TYPE = "M";
    public static final String AUDIO_TYPE = "S";
    /**
     * Type codes per slot; an entry may be blank or the text "null", which getTypeAt reports as
     * null.
     */
    private String[] questionMediaTypes;
    private Integer[] questionMediaIds;
    private String[] answerMediaTypes;
    private Integer[] answerMediaIds;
    /**
     * Id lists set with setMediaIds; they can differ from the id arrays when setArrays is false,
     * and replaceMediaId builds them from the arrays if they are still null.
     */
    private List<Integer> questionMediaIdList;
    private List<Integer> answerMediaIdList;

    public CardMediaContainer() {
	}
    
	public CardMediaContainer(String[] medTypeQ, Integer[] medIdQ, String[] medTypeA, Integer[] medIdA) {
        this.questionMediaTypes = medTypeQ;
        this.questionMediaIds = medIdQ;
        this.answerMediaTypes = medTypeA;
        this.answerMediaIds = medIdA;
    }

    public String getQuestionType(int index) {
        return getTypeAt(questionMediaTypes, index);
    }

    public Integer getQuestionId(int index) {
        return getIdAt(questionMediaIds, index);
    }

    public String getAnswerType(int index) {
        return getTypeAt(answerMediaTypes, index);
    }

    public Integer getAnswerId(int index) {
        return getIdAt(answerMediaIds, index);
    }
    
    /**
     * Returns the internal array itself, so changes the caller makes to it show up in this
     * container.
     */
    public Integer[] getMediaIdA() {
        return answerMediaIds;
    }

    public Integer[] getMediaIdQ() {
        return questionMediaIds;
    }

    public String[] getMediaTypeA() {
        return answerMediaTypes;
    }

    public String[] getMediaTypeQ() {
        return questionMediaTypes;
    }

    public List<Integer> getQuestionMediaIds() {
        return questionMediaIdList;
    }
    
    public List<Integer> getAnswerMediaIds() {
        return answerMediaIdList;
    }

    /**
     * Returns the ids for all audios (from answer and then question).
     */
    public List<Integer> getAudioIds() {
        // A new list is built on every call. For each side the type array must be at least as long
        // as its id array, since the type is read at the same index as the id.
        List<Integer> audios = Collections.synchronizedList(new ArrayList<Integer>());

		if (answerMediaIds != null) {
			for (int i = 0; i < answerMediaIds.length; i++) {
				if (AUDIO_TYPE.equals(answerMediaTypes[i])) {
					audios.add(answerMediaIds[i]);
				}
			}
		}
		
		if (questionMediaIds != null) {
			for (int i = 0; i < questionMediaIds.length; i++) {
				if (AUDIO_TYPE.equals(questionMediaTypes[i])) {
					audios.add(questionMediaIds[i]);
				}
			}
		}

        return audios;
    }

    /**
     * Returns all ids of all videos (from answer and then question).
     */
    public List<Integer> getVideIds() {
        List<Integer> videos = Collections.synchronizedList(new ArrayList<Integer>());
		
		if (answerMediaIds != null) {
			for (int i = 0; i < answerMediaIds.length; i++) {
				if (VIDEO_TYPE.equals(answerMediaTypes[i])) {
					videos.add(answerMediaIds[i]);
				}
			}
		}

		if (questionMediaIds != null) {
			for (int i = 0; i < questionMediaIds.length; i++) {
				if (VIDEO_TYPE.equals(questionMediaTypes[i])) {
					videos.add(questionMediaIds[i]);
				}
			}
		}

        return videos;
    }

	public void setMediaIds(List<Integer> medQO, List<Integer> medAO) {
		setMediaIds(medQO, medAO, true);
	}
    
    /**
     * Sets the media id lists and, if setArrays is true, also the id arrays.
     */
    public void setMediaIds(List<Integer> medQO, List<Integer> medAO, boolean setArrays) {
        questionMediaIdList = medQO;
        answerMediaIdList = medAO;
    	// With setArrays false only the lists change and the arrays keep their old contents; a
    	// null list also leaves its array as it was. Example: medQO [7, 9] with setArrays true
    	// gives questionMediaIds {7, 9}.
    	if (!setArrays) {
    		return;
    	}
        if (medQO != null) {
        	questionMediaIds = medQO.toArray(new Integer[medQO.size()]);
        }
        if (medAO != null) {
        	answerMediaIds = medAO.toArray(new Integer[medAO.size()]);
        }
    }
    
    public void setMediaTypes(List<String> medTypesQ, List<String> medTypesA) {
    	// A null list keeps the current types for that side.
    	if (medTypesQ != null) {
    		questionMediaTypes = medTypesQ.toArray(new String[medTypesQ.size()]);
    	}
        if (medTypesA != null) {
        	answerMediaTypes = medTypesA.toArray(new String[medTypesA.size()]);
        }
    }

    /**
     * Replaces every occurrence of oldVideoId with newVideoId in this
     * card's media. 
     */
    public void replaceVideoId(Integer oldVideoId, Integer newVideoId) {
        replaceMediaId(oldVideoId, newVideoId, VIDEO_TYPE);
    }
    
    /**
     * Replaces every occurrence of oldAudioId with newAudioId in this
     * card's media. 
     */
    public void replaceAudioId(Integer oldAudioId, Integer newAudioId) {
        replaceMediaId(oldAudioId, newAudioId, AUDIO_TYPE);
    }
    
	/**
	 * Exchanges the two sides in place, arrays and lists alike, and returns this object so calls
	 * can be chained.
	 */
	public CardMediaContainer swapSides() {
		
		String[] mti;
		mti =  this.questionMediaTypes;
		this.questionMediaTypes = this.answerMediaTypes;
		this.answerMediaTypes = mti;
		
		Integer[] mii;
		mii = this.questionMediaIds;
		this.questionMediaIds = this.answerMediaIds;
		this.answerMediaIds = mii;
		
		List<Integer> mili;
		mili = this.questionMediaIdList;
		this.questionMediaIdList = this.answerMediaIdList;
		this.answerMediaIdList = mili;
		
		return this;
	}
	
	public CardMediaContainer reversedCopy() {
		// Puts the sides into a new container in swapped order, but shares the same arrays and
		// lists with this one, so replaceMediaId on either container also changes the other.
		CardMediaContainer copy = new CardMediaContainer(
				this.answerMediaTypes, 
				this.answerMediaIds, 
				this.questionMediaTypes, 
				this.questionMediaIds);
		copy.setMediaIds(
				this.getAnswerMediaIds(), 
				this.getQuestionMediaIds(), 
				false);
		return copy;
	}
	
	/** Returns a deep copy with question and answer media swapped. */
	public CardMediaContainer deepCopy() {
		// Arrays are cloned and lists copied, so edits to the copy do not reach this container; a
		// null array or list stays null.
		String[] mti = this.answerMediaTypes != null ? this.answerMediaTypes.clone() : null;
		Integer[] mii = this.answerMediaIds != null ? this.answerMediaIds.clone() : null;
		String[] mtq = this.questionMediaTypes != null ? this.questionMediaTypes.clone() : null;
		Integer[] miq = this.questionMediaIds != null ? this.questionMediaIds.clone() : null;
		CardMediaContainer copy = new CardMediaContainer(
				mti, 
				mii, 
				mtq , 
				miq);
		copy.setMediaIds(
				this.answerMediaIdList != null ? new ArrayList<Integer>(this.answerMediaIdList) : null, 
				this.questionMediaIdList != null ? new ArrayList<Integer>(this.questionMediaIdList) : null, 
				false);
		return copy;
	}
    
    /**
     * Replaces every occurrence of oldMediaId with newMediaId in this
     * card's media. Only replaces media with the specified mediaType.
     */
    private void replaceMediaId(Integer oldMediaId, Integer newMediaId, String mediaType) {
        // Both id arrays and oldMediaId must be non-null, and each type array must be at least as
        // long as its id array.
        for (int i = 0; i < answerMediaIds.length; ++i) {
            if (mediaType.equals(answerMediaTypes[i]) && oldMediaId.equals(answerMediaIds[i])) {
                answerMediaIds[i] = newMediaId;
                // The list is built from the array, which already holds newMediaId at index i.
                if (answerMediaIdList == null) {
                    answerMediaIdList = new ArrayList<Integer>(Arrays.asList(answerMediaIds));
                }
                // When the list is shorter than i, it is first filled up from the array.
                while (answerMediaIdList.size() <= i) {
                    // Example: a list of size 1 and i = 3 gets array[1], array[2] and array[3]
                    // appended, reaching size 4 before set(3, newMediaId).
                    answerMediaIdList.add(answerMediaIds[answerMediaIdList.size()]);
                }
                answerMediaIdList.set(i, newMediaId);
            }
        }
        // The question side goes through the same steps as the answer side above.
        for (int i = 0; i < questionMediaIds.length; ++i) {
            if (mediaType.equals(questionMediaTypes[i]) && oldMediaId.equals(questionMediaIds[i])) {
                questionMediaIds[i] = newMediaId;
                if (questionMediaIdList == null) {
                	questionMediaIdList = new ArrayList<Integer>(Arrays.asList(questionMediaIds));
                }
                while (questionMediaIdList.size() <= i) {
                	questionMediaIdList.add(questionMediaIds[questionMediaIdList.size()]);
                }
                questionMediaIdList.set(i, newMediaId);
            }
        }
    }
    
    private Integer getIdAt(Integer[] idList, int index) {
        Integer id = 0;
        // A null array, an index past the end or a null entry all yield 0 rather than an
        // exception.
        if (idList != null && index < idList.length) {
            id = idList[index];
            if (id == null) {
                id = 0;
            }
        }
        return id;
    }
    
    private String getTypeAt(String[] typeList, int index) {
        String type = null;
        if (typeList != null && index < typeList.length) {
            type = typeList[index];
            // The literal text "null" is treated the same as a missing type.
            if (type != null && type.equals("null")) {
                type = null;
            }
        }
        return type;
    }

    @Override
    public String toString() {
        // Four sections joined by ";": question types, question ids, answer types and answer ids.
        // Example: no question media, answer types {"S"} and answer ids {12} give ";;S;12".
        return joinNonEmpty(getMediaTypeQ()) + ";"
                + joinNonEmpty(getMediaIdQ()) + ";"
                + joinNonEmpty(getMediaTypeA()) + ";"
                + joinNonEmpty(getMediaIdA());
    }

    private<T> String joinNonEmpty(T[] arr) {
        if (arr == null) {
            return "";
        }
	    StringBuilder sb = new StringBuilder();
	    for (T t: arr) {
                // Blank strings, zero ids and null elements are dropped, so the types {"S", "",
                // "M"} yield "S,M".
                if ((t instanceof String && StringUtils.isNotBlank((String)t))
			|| (t instanceof Integer && !((Integer) t).equals(0)))
                {
                    sb.append(t).append(',');
                }
	    }
		// Removes the trailing comma left by the last appended item.
		if (sb.length() != 0) {
			sb.setLength(sb.length() - 1);
		}
	    return sb.toString();
    }
}
