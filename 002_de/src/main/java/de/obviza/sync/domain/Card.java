/*
 * Holds one card as it travels in the sync traffic. Gson reads and writes its fields directly
 * under the names in the SerializedName annotations, together with id and localId from DomainBase.
 * The class adds no logic of its own: getSize and toString come from DomainBase, so a card's size
 * is the length of its whole JSON form, media maps included, and a card with large base64 media
 * counts as correspondingly large.
 */
package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A card's content. Media maps go from "index;type;mime" (questionMedia, answerMedia) or the picture url
 * (pictures) to MIME base64 data; skipList names the card uuids the receiver must not take for this card.
 */
@SuppressWarnings("serial")
public class Card extends DomainBase implements Content {
	/**
	 * Wrapper types such as this Integer stay null when the JSON lacks the key, and this Gson
	 * setup leaves null fields out when writing, so an unset field never appears in the output.
	 */
	@SerializedName("cdbid")
	private Integer cdbid;
	@SerializedName("question")
	private String question;
	@SerializedName("questionExample")
	private String questionExample;
	@SerializedName("questionTranscription")
	private String questionTranscription;
	@SerializedName("answer")
	private String answer;
	@SerializedName("answerExample")
	private String answerExample;
	@SerializedName("answerTranscription")
	private String answerTranscription;
	@SerializedName("subjectId")
	private String subjectId;
	@SerializedName("otherCardId")
	private String otherCardId;
	@SerializedName("ownerId")
	private String ownerId;
	/**
	 * Boolean rather than boolean, so each of these two has three states: true, false, or absent
	 * (null).
	 */
	@SerializedName("swapped")
	private Boolean swapped;
	@SerializedName("swappable")
	private Boolean swappable;
	/**
	 * Both dates go over the wire as epoch milliseconds through the date adapter of
	 * JsonSerializer.
	 */
	@SerializedName("modifiedOn")
	private Date modifiedOn;
	@SerializedName("creationDate")
	private Date creationDate;
	/**
	 * Null when the card has no question media; the key is then left out of the JSON rather than
	 * written as an empty object.
	 */
	@SerializedName("questionMedia")
	private Map<String, String> questionMedia;
	@SerializedName("answerMedia")
	private Map<String, String> answerMedia;
	/**
	 * Keyed by the picture url, unlike the two media maps, whose keys carry index, type and MIME
	 * type.
	 */
	@SerializedName("pictures")
	private Map<String, String> pictures;
	/**
	 * Gson writes and fills this field directly, so a received list is set on the object without
	 * any accessor being called.
	 */
	@SerializedName("skipList")
	private List<String> skipList;

	/**
	 * The getters and setters below only read and assign their fields; none copies the maps or
	 * checks for null.
	 */
	public Integer getCdbid() {
		return cdbid;
	}

	public void setCdbid(Integer cdbid) {
		this.cdbid = cdbid;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getQuestionExample() {
		return questionExample;
	}

	public void setQuestionExample(String questionExample) {
		this.questionExample = questionExample;
	}

	public String getQuestionTranscription() {
		return questionTranscription;
	}

	public void setQuestionTranscription(String questionTranscription) {
		this.questionTranscription = questionTranscription;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getAnswerExample() {
		return answerExample;
	}

	public void setAnswerExample(String answerExample) {
		this.answerExample = answerExample;
	}

	public String getAnswerTranscription() {
		return answerTranscription;
	}

	public void setAnswerTranscription(String answerTranscription) {
		this.answerTranscription = answerTranscription;
	}

	public String getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(String subjectId) {
		this.subjectId = subjectId;
	}

	public String getOtherCardId() {
		return otherCardId;
	}

	public void setOtherCardId(String otherCardId) {
		this.otherCardId = otherCardId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public Boolean getSwapped() {
		return swapped;
	}

	public void setSwapped(Boolean swapped) {
		this.swapped = swapped;
	}

	public Boolean getSwappable() {
		return swappable;
	}

	public void setSwappable(Boolean swappable) {
		this.swappable = swappable;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Map<String, String> getQuestionMedia() {
		return questionMedia;
	}

	public void setQuestionMedia(Map<String, String> questionMedia) {
		this.questionMedia = questionMedia;
	}

	public Map<String, String> getAnswerMedia() {
		return answerMedia;
	}

	public void setAnswerMedia(Map<String, String> answerMedia) {
		this.answerMedia = answerMedia;
	}

	public Map<String, String> getPictures() {
		return pictures;
	}

	public void setPictures(Map<String, String> pictures) {
		this.pictures = pictures;
	}

	public void setSkipList(List<String> skipList) {
		this.skipList = skipList;
	}
}
