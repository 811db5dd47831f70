/*
 * Flips question and answer of each card named in the comma-separated "items" parameter, and flips
 * their media too when "duplicate" is "true". Each card is loaded with its texts and passed to the
 * DAO's swap, and the swap result plus the id is collected into one text. That text is written
 * only after every card succeeded, while a progress indicator advances one step per card.
 */
package de.obviza.v2.web.servlet.card;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet to flip a cards Q and A and its Q and A media.
 */
public class CardFlipServlet extends Phase6Servlet {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 9005870044806907376L;

    /**
     * {@inheritDoc}
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        prepareResponse(response);
        CardDaoImpl cardDao = getCardDao();
        LoadingProgress loadingProgress = LoadingProgress.getInstance();
        String cardIdsString = request.getParameter("items");
        if (request.getParameter("items") != null) {
            String[] itemIds = cardIdsString.split(",");
            boolean flipMedia = "true".equals(request.getParameter("duplicate"));
            // The last argument is true only for more than four ids, so "3,7" passes false.
            loadingProgress.start("progress.swap.title", "progress.swap.card", (itemIds.length > 4));
            StringBuilder resultText = new StringBuilder();
            int loadingStep = 1;
            loadingProgress.setLoadingStageMaxStep(itemIds.length);
            try {
                for (String itemId : itemIds) {
                    // A non-numeric or empty id throws here; an empty "items" splits to one empty
                    // string. The write is then skipped and the error lands in the generic catch
                    // below.
                    Integer cardId = Integer.valueOf(itemId);
                    // load the original card to swap
                    Card tmpCard = cardDao.getCard(cardId);
                    // load the corresponding A and Q
                    tmpCard.setQuestion(cardDao.getQuestion(cardId));
                    tmpCard.setAnswer(cardDao.getAnswer(cardId));
                    // flip the card
                    resultText.append(cardDao.swapCard(tmpCard, flipMedia)).append(" ").append(cardId).append('\n');
                    loadingProgress.setLoadingStageStep(loadingStep++);
                }
                writeResponse(response, resultText);
            } catch (ApplicationException e) {
                handleError("Error flipping card.", e);
            } catch (Exception e) {
                handleError("Error getting cardId", e);
            } finally {
                // Runs after success and after either error, so the indicator always finishes.
                loadingProgress.finish();
            }
        }
    }
}
