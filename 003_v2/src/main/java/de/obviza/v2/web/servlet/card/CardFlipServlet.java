/*
 * Flips each card listed in the comma-separated "items" parameter. It answers with one line per
 * card: the value flipCard returns, a space, and the id. Nothing is written when the parameter is
 * missing.
 */
package de.obviza.v2.web.servlet.card;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CardFlipServlet extends Phase6Servlet {

	private static final long serialVersionUID = 9005870044806907376L;

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);

		CardDaoImpl cardDao = getCardDao();
		
		if (req.getParameter("items") != null) { //$NON-NLS-1$
			String[] flippedItemIds = req.getParameter("items").split(","); //$NON-NLS-1$
			// Only the exact string "true" turns duplicate on.
			boolean duplicate = "true".equals(req.getParameter("duplicate")); //$NON-NLS-1$
			StringBuilder responseBuilder = new StringBuilder();
			try {
				for (String flippedItemId : flippedItemIds) {
					Integer itemId = Integer.valueOf(flippedItemId);
					
					Card card = cardDao.getCard(itemId);
					// Question and answer are loaded separately and set on the card before it goes
					// to flipCard.
					card.setQuestion(cardDao.getQuestion(itemId));
					card.setAnswer(cardDao.getAnswer(itemId));
					
					responseBuilder.append(cardDao.flipCard(card, duplicate)).append(" ").append(itemId).append('\n');
				}
				// The response is written only after every id succeeds. A failure at any id,
				// including a non-numeric one, ends the loop and leaves the answer to the error
				// handler.
				writeContent(resp, responseBuilder);
			} catch(ApplicationException e) {
				handleError("Error flipping card.", e);
			} catch(Exception e) {
				handleError("Error getting cardId", e);
			}
		}
	}
}
