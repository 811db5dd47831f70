/*
 * Handles a typed answer while the session's practice is asking a question. It stores the answer
 * on the bean, switches the bean to the confirm-answer state, and grades the answer against the
 * card. compareAnswer loads the card to grade against, optionally swaps it through the card DAO,
 * and picks the question or the answer side. evaluateAnswer then builds the result using the
 * user's fault-tolerance settings. The reply is a correct/incorrect line, the corrected given
 * answer, a ten-bar separator line and the correct answer as HTML. After that, the query set's
 * practice log item is updated and saved, and a failure there is only logged.
 */
package de.obviza.v2.web.servlet.practice;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.QuerySetCriteria;
import de.obviza.v2.model.QuerySetCriteria.SwapMode;
import de.obviza.v2.model.card.AnswerCompareResult;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.PracticeLogItem;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DatabaseContext;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Compares the given answer with the correct answer of the current card.
 */
public class PracticeAnswerCompareServlet extends BaseUserSettingServlet {

    private static final long serialVersionUID = -4318083090765548871L;

    /**
     * Processes the POST request.
     *
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        final PracticeBean practiceBean = getSessionBean().getPracticeBean();

        // HTML entities in the posted answer are decoded once here; rawAnswer keeps that decoded
        // text for the practice log while answer goes to the comparison.
        final String rawAnswer      = StringEscapeUtils.unescapeHtml(request.getParameter("answer"));
        String answer               = rawAnswer;
        final String swapModeString = request.getParameter("swapMode");
        Integer cardId              = null;

        // A missing or non-numeric cardId leaves this null; compareAnswer then depends on the
        // query set's review card instead.
        try {
            cardId = Integer.valueOf(request.getParameter("cardId"));
        } catch (Exception ignore) {
            // "cardId" isn't guaranteed to be present on this request
        }

        // An absent swapMode means NO_SWAP; a present but non-numeric value makes Integer.parseInt
        // throw NumberFormatException before the state check and outside every try block.
        final QuerySetCriteria.SwapMode swapMode = (swapModeString != null)
                ? QuerySetCriteria.SwapMode.fromCode(Integer.parseInt(swapModeString))
                : QuerySetCriteria.SwapMode.NO_SWAP;

        // In any other practice state this method writes no reply and changes nothing.
        if (practiceBean.isAsking()) {
            practiceBean.setLastAnswer(
                answer);
            // The state is switched before grading, so it is ASK_TO_CONFIRM_ANSWER even when
            // compareAnswer throws.
            practiceBean.setState(PracticeBean.State.ASK_TO_CONFIRM_ANSWER); 

            try {
                AnswerCompareResult result = compareAnswer(
                    answer,
                    swapMode,
                    practiceBean.getQuerySet(),
                    cardId
                );

                // correct/incorrect                          \n
                // correctedGivenAnswer                     \n
                // ||||||||||                               \n
                // correct answer display text
                final StringBuilder builder = new StringBuilder();

                builder.append(result.isAnswerCorrect() ?
                               "correct" :
                               "incorrect").append('\n');
                builder.append(result.getGivenAnswer())
                       .append('\n')
                       .append("||||||||||")
                       .append('\n');

                builder.append(result.getCorrectAnswer().toHtml(true));

                // The reply is written before the log save, so a failing save cannot change what
                // the client receives.
                writeResponse(
                    response,
                    builder
                );
                try {
                    // The unescaped raw answer and the result's error code go onto the query set's
                    // own log item; any exception here, including a null log item, is logged and
                    // swallowed.
                    PracticeLogItem log_item = practiceBean.getQuerySet().getPracticeLogItem();
                    log_item.setUser_answer(rawAnswer);
                    log_item.setError(result.getError());
                    getCardDao().savePracticeLog(log_item);
                } catch (Exception error) {
                    logger.error("Error save PracticeLogItem.", error);                    
                }
            } catch (ApplicationException appEx) {
                handleError(
                    "Error comparing given answer.",
                    appEx
                );
            } catch (Exception ex) {
                handleError(
                    "Unexpected Error.",
                    ex
                );
            }
        }        
    }
    
    /**
     * The query set's review card takes precedence over the request's cardId. For every mode
     * except NO_SWAP the DAO is asked to swap the card, with flagBoth passed through. The graded
     * card is stored as the query set's current card only after evaluation succeeds, so a throwing
     * evaluation leaves the current card unchanged.
     */
    private AnswerCompareResult compareAnswer(String answer, SwapMode swapMode, QuerySet querySet, Integer cardId) {
        CardDaoImpl cardDao = getCardDao();
        DatabaseContext dbContext = getDatabaseContext();
        
        Integer reviewCardId = querySet.getReviewCard();
        if (reviewCardId == null) reviewCardId = cardId;
        
        Card card                     = cardDao.getCardWithText(
                                            reviewCardId
                                        );
        
        CardText correctAnswerText; // used to compare with given answer
        // The two flags split the modes: SWAP sets only flagCurrent, SWAP_BOTH sets only flagBoth,
        // and SWAP_AND_SWAP_BOTH sets both, so only that mode records the id as flipped below.
        boolean flagCurrent           = swapMode == SwapMode.SWAP || swapMode == SwapMode.SWAP_AND_SWAP_BOTH
                                            ? true
                                            : false; // swap current
        boolean flagBoth              = swapMode == SwapMode.SWAP_BOTH || swapMode == SwapMode.SWAP_AND_SWAP_BOTH; // swap both

        if (swapMode != SwapMode.NO_SWAP) {
            boolean swapped = cardDao.swapCard(card, flagBoth) == CardDaoImpl.SwapResult.SWAP_OK;
            if (flagBoth) {
                // The flipped card's id is recorded, or the card's own id when it has no flipped
                // card; it is stored as swapped only when the DAO reports SWAP_OK.
                Integer cardObjectId = card.getFlippedCard() != null ? card.getFlippedCard().getId() : card.getId();
                if (swapped)
                    querySet.setSwappedCardId(cardObjectId);
                if (flagCurrent)
                    querySet.setFlippedCardId(cardObjectId);
            }
        }       

        // Only SWAP_AND_SWAP_BOTH grades against the question text; NO_SWAP, SWAP_BOTH and SWAP
        // all use the answer text, and any other mode leaves it null.
        if (swapMode == SwapMode.NO_SWAP || swapMode == SwapMode.SWAP_BOTH)
            correctAnswerText = card.getAnswer();
        else if (swapMode == SwapMode.SWAP)
            correctAnswerText = card.getAnswer();
        else if (swapMode == SwapMode.SWAP_AND_SWAP_BOTH)
            correctAnswerText = card.getQuestion();
        else correctAnswerText = null;
        

        // This also catches a card whose answer or question side is null, falling back to the
        // stored answer for reviewCardId.
        if (correctAnswerText == null) correctAnswerText = cardDao.getAnswer(reviewCardId);
        AnswerCompareResult result = evaluateAnswer(
            dbContext,
            card,
            answer,
            correctAnswerText
        );

        querySet.setCurrentCard(card);
        return result;
    }

    /**
     * A correct answer counts as present when its text is non-blank or the card has answer media
     * ids. A blank given answer against such an answer keeps the initial result and only sets
     * error 3. Everything else is compared by CardText with the user's two fault-tolerance flags,
     * and that result replaces the initial one. Example: a blank answer against an image-only
     * answer gives error 3, while a blank answer against a card with neither text nor images goes
     * to the full comparison.
     */
    private AnswerCompareResult evaluateAnswer(DatabaseContext dbContext, Card card, String answer, CardText correctAnswerText) {

        AnswerCompareResult result;        
        
        result = new AnswerCompareResult(correctAnswerText, answer);        
        
        // noImages ends up true only when the correct text is blank and the card has no answer
        // media ids.
        boolean noImages = StringUtils.isBlank(correctAnswerText.getText());
        if (noImages) {
            List ids = card.getMedia().getAnswerMediaIds();
            noImages = (ids == null || ids.size() == 0);
        }
        // "no answer" error only if no answer was given but a correct answer (text or images) exists
        if (StringUtils.isBlank(answer) && !noImages) result.setError(3);
        else {
            UserSetting userSetting = getUserSetting();
            result = correctAnswerText.compareAnswer(answer, false, false, userSetting.isUseFaultTolerance(), userSetting.isUseFaultToleranceBidirectional());
            // For errors other than 3, every ten-bar run is stripped from the corrected answer so
            // it cannot clash with the separator line in the reply; for error 3 the raw answer is
            // shown HTML-escaped instead.
            if (result.getError() != 3)
                result.setGivenAnswer(StringUtils.replace(result.getCorrectedAnswer(), "||||||||||", ""));
            else
                result.setGivenAnswer(StringEscapeUtils.escapeHtml(answer));
                
        }
        
        return result;
    }
}
