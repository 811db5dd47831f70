/*
 * Keeps the lists as passed, without copying. Only the image list can be replaced; the audio and
 * video lists are fixed at construction, though their contents may still change.
 */
package de.obviza.v2.model.card;

import java.util.List;

/**
 * The ids of the images, audios and videos of a card.
 */
public class CardMediaBean {

	private List<Integer> imageIds;
	private final List<Integer> audioIds;
	private final List<Integer> videoIds;

	public CardMediaBean(List<Integer> imageIds, List<Integer> audioIds, List<Integer> videoIds) {
		this.imageIds = imageIds;
		this.audioIds = audioIds;
		this.videoIds = videoIds;
	}

	public List<Integer> getImageIds() {
		return imageIds;
	}

	public void setImageIds(List<Integer> imageIds) {
		this.imageIds = imageIds;
	}

	public List<Integer> getAudioIds() {
		return audioIds;
	}

	public List<Integer> getVideoIds() {
		return videoIds;
	}
}
