/*
 * Deletes each tag in a comma-separated "id" parameter that belongs to the current user. It evicts
 * the cards carrying the tag, then deletes the tag through the tag DAO with the sync service.
 * Nothing is written as a reply body, and a blank parameter does nothing.
 */
package de.obviza.v2.web.servlet.tag;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TagDeleteServlet extends Phase6Servlet {

    private static final long serialVersionUID = 5169881707353499361L;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        prepareResponse(resp);

        String id = req.getParameter("id");

        if (StringUtils.isNotBlank(id)) {
            DatabaseContext d = getDatabaseContext();
            CardDaoImpl cardDao = getCardDao();

            // The pieces are not trimmed. "3,4" gives the ids 3 and 4, but a piece with spaces or
            // letters makes Integer.valueOf throw NumberFormatException.
            String[] taskIds = id.split(",");
            for (String taskId : taskIds) {
                Integer tagId = Integer.valueOf(taskId);
                // Only the owner of a tag may delete it.
                Tag tag = d.getTagDao().findById(tagId);
                // A tag counts as owned only if the current user's tag with the same name has this
                // same id. An unknown id or another user's tag is skipped.
                Tag ownTag = tag == null ? null : d.getTagDao().findByUserAndName(cardDao.getUser(), tag.getName());
                if (ownTag == null || !ownTag.getId().equals(tagId))
                    continue;

                // A failed eviction is only logged, and the tag is still deleted afterwards.
                try {
                    cardDao.evictCards(cardDao.getItemIdsByTag(tagId));
                } catch (ApplicationException e) {
                    logger.error("Could not delete tag with ID: {}", tagId, e);
                }

                d.getTagDao().delete(tagId, cardDao.getSyncService());
            }
        }
    }

}
