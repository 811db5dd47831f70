package de.obviza.v2.web.servlet.importexport;

import de.obviza.util.NumericUtils;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Imports the cards of another user ("userId") into the logged-in user's subjects of the same names.
 * Answers the number of imported cards and, on a second line, of cards already there.
 */
public class OtherUserImportServlet extends Phase6Servlet {

    private static final long serialVersionUID = -2318806524216905917L;

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        prepareResponse(response);
        User source = loadUser(NumericUtils.toInteger(request.getParameter("userId"), null));
        ImportResult result = new CardImportHelper().importCards(getUser(), CardDaoImpl.forUser(source).exportImportSet(source));
        writeResponse(response, result.getImportedCardNumber() + "\n" + result.getExistingCardNumber());
    }
}
