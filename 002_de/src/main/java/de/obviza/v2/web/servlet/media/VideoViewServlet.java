/*
 * Gives the media view base class the requested video, loaded through the card DAO.
 */
package de.obviza.v2.web.servlet.media;

import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the video with the requested id.
 */
public class VideoViewServlet extends AbstractMediaViewServlet {

    private static final long serialVersionUID = -1930425837662051409L;

    @Override
    protected MediaContainer loadMedia(Integer mediaId, Integer cardId, CardDaoImpl cardDb, HttpServletRequest request) {
        // Video is looked up by card id and video id together, like audio.
        return cardDb.getVideo(cardId, mediaId);
    }
}
