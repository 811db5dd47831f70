/*
 * Lists the current user's tags as lines of name, tab and id. When the "subject" parameter is 0 or
 * -1 the list holds all visible tags; otherwise it holds the tags found for that subject id.
 */
package de.obviza.v2.web.servlet.tag;

import de.obviza.v2.model.card.Tag;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.persistence.dao.TagDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;

public class TagListServlet extends Phase6Servlet {

    private static final long serialVersionUID = -9181694814808623265L;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        prepareResponse(resp);

        // NumberUtils.toInt returns 0 for a missing or non-numeric value. For example, "abc"
        // becomes 0 and so gets the visible-tag list.
        Integer cardCount = NumberUtils.toInt(req.getParameter("subject"));

        DatabaseContext d = getDatabaseContext();
        CardDaoImpl cardDao = getCardDao();
        TagDaoImpl tagDao = d.getTagDao();

        Collection<Tag> tags;

        if (cardCount == 0 || cardCount == -1) {
            tags = tagDao.findVisibleByUser(cardDao.getUser());
        } else {
            tags = tagDao.findBySubjectId(cardDao.getUser(), cardCount);
        }

        StringBuilder output = new StringBuilder();
        // Every line ends with a newline, so an empty collection gives an empty body.
        for (Tag tag : tags) {
            output.append(tag.getName()).append('\t').append(tag.getId())
                    .append('\n');
        }

        writeResponse(resp, output);
    }

}
