/*
 * Renames a tag that belongs to the current user, taking the tag from the "id" parameter and the
 * new name from the trimmed "name" parameter. A blank name or a tag that is not owned ends the
 * request silently. A duplicate name gets the error "exists". Otherwise the tag is updated through
 * the sync service and its cards are evicted, and an ApplicationException goes to handleError.
 */
package de.obviza.v2.web.servlet.tag;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.persistence.dao.TagDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TagRenameServlet extends Phase6Servlet {

    private static final long serialVersionUID = 4765728663130928462L;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        prepareResponse(resp);

        // The id is parsed before the name is checked, so a missing or non-numeric id throws
        // NumberFormatException even when the name is blank.
        Integer id = Integer.valueOf(req.getParameter("id"));
        String name = StringUtils.trimToNull(req.getParameter("name"));

        if (name != null) {
            DatabaseContext d = getDatabaseContext();
            User user = getCardDao().getUser();

            TagDaoImpl tagDao = d.getTagDao();
            Tag tag = tagDao.findById(id);
            // Only the owner of a tag may rename it.
            Tag ownTag = tag == null ? null : tagDao.findByUserAndName(user, tag.getName());
            // This is the same ownership rule as deletion: the user's tag with the loaded tag's
            // name must have the requested id.
            if (ownTag == null || !ownTag.getId().equals(id))
                return;
            // The new name and user are set before the duplicate check, so the check sees the new
            // name.
            tag.setName(name);
            tag.setUser(user);

            if (tagDao.isDuplicateName(tag))
                // the name already exists
                writeError("exists");
            else {
                CardDaoImpl cardDao = getCardDao();
                try {
                    tagDao.update(tag, cardDao.getSyncService());
                    // Eviction follows the update in the same try block, so it is skipped if the
                    // update throws.
                    cardDao.evictCards(cardDao.getItemIdsByTag(id));
                } catch (ApplicationException e) {
                    handleError("Tag could not be renamed.", e);
                }
            }
        }
    }
}
