/*
 * Gives the media view base class the requested audio, loaded through the card DAO.
 */
package de.obviza.v2.web.servlet.media;

import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the audio with the requested id.
 */
public class AudioViewServlet extends AbstractMediaViewServlet {

    private static final long serialVersionUID = 5541180264917345261L;

    @Override
    protected MediaContainer loadMedia(Integer mediaId, Integer cardId, CardDaoImpl cardDb, HttpServletRequest request) {
        // Audio is looked up by card id and audio id together, whereas pictures use the media id
        // alone.
        return cardDb.getAudio(cardId, mediaId);
    }
}
