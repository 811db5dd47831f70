/*
 * Creates a tag for the current user from the "name" request parameter and replies with the stored
 * name and id. A duplicate name gets the error "exists", and a blank name gets an error with no
 * insert.
 */
package de.obviza.v2.web.servlet.tag;

import de.obviza.v2.model.card.Tag;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class TagAddServlet extends Phase6Servlet {

    private static final long serialVersionUID = 8998273150397145897L;

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) {
        prepareResponse(resp);

        // trimToNull turns a missing, empty or whitespace-only name into null, which leads to the
        // empty-name error. A name such as "  verbs " is stored as "verbs".
        String name = StringUtils.trimToNull(req.getParameter("name"));

        if (name != null) {
            DatabaseContext d = getDatabaseContext();
            CardDaoImpl cardDao = getCardDao();

            Tag tag = new Tag(name, null, null, cardDao.getUser());
            // A duplicate stops before any insert, so nothing reaches the sync service.
            if (d.getTagDao().isDuplicateName(tag)) {
                writeError("exists");
            } else {
                // add the tag if not already existent
                tag = d.getTagDao().insert(tag, cardDao.getSyncService());
                // Reply is the name and the new ID on separate lines, taken from the tag returned
                // by insert.
                writeResponse(resp, tag.getName() + '\n' + tag.getId());
            }
        } else {
            writeError("Tag name can not be empty.");
        }
    }
}
