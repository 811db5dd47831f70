package de.obviza.v2.web.servlet.media;

import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import javax.servlet.http.HttpServletRequest;

/**
 * Returns the picture with the requested id: its small version for size=s, else the original.
 */
public class PictureViewServlet extends AbstractMediaViewServlet {

    private static final long serialVersionUID = -4829617123361870712L;

    @Override
    protected MediaContainer loadMedia(Integer mediaId, Integer cardId, CardDaoImpl cardDb, HttpServletRequest request) {
        ImageContainer image = cardDb.getImage(mediaId);
        return "s".equals(request.getParameter("size")) ? new MediaContainer(image.getSmallBytes(), null) : image;
    }
}
