/*
 * Serves another user's cards as an import set. Ids added through addCardId go into the inherited
 * itemIds. Each accessor fetches one card's question, answer, media, tags or phase through that
 * user's card DAO, which it gets again on every call with CardDaoImpl.forUser. clear() empties the
 * base state and then shuts that DAO down, so it belongs after all lookups.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.ImportableCard;
import de.obviza.v2.model.media.AudioContainer;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.VideoContainer;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;

public class OtherUserImportSet extends AbstractImportSet implements ImportSetWithMedia {

    /**
     * Owner of the source cards; every DAO lookup here is scoped to this user.
     */
    private User user;

    public OtherUserImportSet(User user) {
        this.user = user;
    }

    public void addCardId(Integer cardId) {
        itemIds.add(cardId);
    }

    @Override
    public CardText getQuestionText(Integer cardId) {
        return CardDaoImpl.forUser(user).getQuestion(cardId);
    }

    @Override
    public CardText getAnswerText(Integer cardId) {
        return CardDaoImpl.forUser(user).getAnswer(cardId);
    }

    public ImageContainer getImage(Integer cardId, Integer imageId) {
        return CardDaoImpl.forUser(user).getImage(imageId);
    }

    public AudioContainer getAudio(Integer cardId, Integer audioId) {
        return CardDaoImpl.forUser(user).getAudio(cardId, audioId);
    }

    public VideoContainer getVideo(Integer cardId, Integer videoId) {
        return CardDaoImpl.forUser(user).getVideo(cardId, videoId);
    }

    @Override
    public ImportableCard getImportableCard(Integer cardId) {
        return CardDaoImpl.forUser(user).getCard(cardId);
    }

    /**
     * Returns the card's escaped subject name as the DAO computes it, not the card's full content.
     */
    public String exportCard(Integer cardId) {
        CardDaoImpl dao = CardDaoImpl.forUser(user);

        return dao.getEscapedSubjectName((ImportableCard)dao.getCard(cardId));
    }

    /**
     * Loads the whole card only to read its tags string.
     */
    public String getTags(Integer cardId) {
        return CardDaoImpl.forUser(user).getCard(cardId).getTagsString();
    }

    /**
     * Loads the whole card only to read its phase number.
     */
    public Integer getCardPhaseNo(Integer cardId) {
        return CardDaoImpl.forUser(user).getCard(cardId).getPhaseNo();
    }

    @Override
    public void clear() {
        super.clear();
        // Shuts down the user's DAO after the base clear has run.
        CardDaoImpl.forUser(user).shutdown();
    }
}
