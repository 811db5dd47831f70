package de.obviza.v2.web.servlet.media;

import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;

/**
 * Returns the picture with the requested id.
 */
public class PictureViewServlet extends AbstractMediaViewServlet {

    private static final long serialVersionUID = -4829617123361870712L;

    @Override
    protected MediaContainer loadMedia(Integer mediaId, Integer cardId, CardDaoImpl cardDb) {
        return cardDb.getImage(mediaId);
    }
}
