/*
 * Streams the bytes of one media item to the client, with subclasses deciding how the item is
 * loaded. doGet first resolves the session bean, falling back to a lookup by the sessionId
 * parameter when the HTTP session has none or an unauthenticated one. It then takes the card id
 * from the practice bean's review card, or else from the input bean's edited card, builds a
 * user-scoped DAO and hands both to loadMedia. A missing media id, a null container or any
 * exception is answered with 404.
 */
package de.obviza.v2.web.servlet.media;

import de.obviza.util.NumericUtils;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.listener.SessionListener;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Returns the content of a media container to the client.
 *
 */

public abstract class AbstractMediaViewServlet extends HttpServlet {
    
    private static final long serialVersionUID = -2617320758385885472L;
    
    private static final Logger logger = LoggerFactory.getLogger(AbstractMediaViewServlet.class);


    /**
     * Subclasses return the container for the given media id, or null, which doGet turns into a
     * 404; cardId can be null when neither a review card nor an edited card is set.
     */
    protected abstract MediaContainer loadMedia(Integer mediaId, Integer cardId,
        CardDaoImpl cardDb, HttpServletRequest request);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        String sessionId = request.getParameter("sessionId");
        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("sessionBean");

        // without an authenticated session bean, the session id query
        // parameter is used to find the session bean.
        if (sessionBean == null || sessionBean != null && !sessionBean.isAuthenticated()) {
            // If this lookup also finds nothing, sessionBean stays null, the dereference below
            // throws and the outer catch answers 404.
            sessionBean = SessionListener.findSessionBean(sessionId);
            if(sessionBean==null) logger.debug("Cannot find session");
        }

        // A null id here skips all loading and goes straight to the 404 in the else branch.
        Integer mediaId = NumericUtils.toInteger(request.getParameter("id"), null);
        if (mediaId != null) {
            try {
                // get the card ID in order to determine the right review card
                Integer cardId = null;
                // The review card of the active query set takes precedence over the card being
                // edited.
                QuerySet query = sessionBean.getPracticeBean().getQuerySet();
                if (query != null) {
                    cardId = query.getReviewCard();
                }

                // when no review card, we try the edited card
                if (cardId == null) {
                    cardId = sessionBean.getInputBean().getCardId();
                }

                CardDaoImpl cardDao = CardDaoImpl.forUser(sessionBean.getAuthUser());

                // load the media content
                MediaContainer responseMedia = loadMedia(mediaId, cardId, cardDao, request);

                if (responseMedia != null) {
                    byte[] bytes = responseMedia.getBytes();
                    if (responseMedia.getMimeType() != null) {
                        response.setContentType(responseMedia.getMimeType());
                    }
                    // The length comes from the byte array, so it matches exactly what is written
                    // next.
                    response.setContentLength(bytes.length);
                    OutputStream out = response.getOutputStream();
                    try {
                        out.write(bytes);
                    } catch (Throwable e) {
                        // write errors are ignored, e.g. when the client aborts
                    }
                    try {
                        out.flush();
                        out.close();
                    } catch (Exception e) {
                        // errors on closing the stream are ignored
                    }
                } else {
                    logger.warn("Requested media not found: {}", mediaId);
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } catch (Exception e) {
                // Only the message is logged, so the stack trace of a failed lookup or load is not
                // kept.
                logger.warn("Could not get requested media: {}", e.getMessage());
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } else {
            logger.warn("Media ID is invalid.");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

}
