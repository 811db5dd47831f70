package de.obviza.v2.web.bean;

import de.obviza.v2.model.card.CardMediaBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The card being edited in a session and the media uploaded for it.
 */
public class InputBean {

    private CardMediaBean uploadedMedia;

    private Integer cardId;

    public InputBean(SessionBean sessionBean) {
        reset();
    }

    /**
     * Forgets the card and its media.
     */
    public void reset() {
        cardId = null;
        setMedia(new ArrayList<Integer>(), new ArrayList<Integer>(), new ArrayList<Integer>());
    }

    public CardMediaBean getUploadedMedia() {
        return uploadedMedia;
    }

    public void setMedia(List<Integer> imageIds, List<Integer> audioIds, List<Integer> videoIds) {
        uploadedMedia = new CardMediaBean(new ArrayList<Integer>(imageIds), new ArrayList<Integer>(audioIds),
                new ArrayList<Integer>(videoIds));
    }

    public void retainImageIds(List<Integer> ids) {
        uploadedMedia.getImageIds().retainAll(ids);
    }

    public void retainAudioIds(List<Integer> ids) {
        uploadedMedia.getAudioIds().retainAll(ids);
    }

    public void retainVideoIds(List<Integer> ids) {
        uploadedMedia.getVideoIds().retainAll(ids);
    }

    public Integer getCardId() {
        return cardId;
    }

    public void setCardId(Integer cardId) {
        this.cardId = cardId;
    }

    /**
     * @param mode 0 for a new card, 1 for editing the card {@link #getCardId()}; nothing is kept, as
     *            {@link #getCardId()} tells the two apart
     */
    public void setMode(int mode) {
    }
}
