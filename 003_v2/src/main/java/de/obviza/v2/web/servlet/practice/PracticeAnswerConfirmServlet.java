/*
 * Records the user's own verdict on the current card while the practice bean is awaiting
 * confirmation or waiting to go to the next question. doPost stores the pause time, attaches the
 * current user setting to the user, and calls PracticeService.answerCard. It then replies with the
 * card's new phase number and the query set's due text on two lines. If the bean was in
 * ASK_TO_CONFIRM_ANSWER, the DAO's sync service is told the card state changed. Finally the query
 * set's log item gets the verdict and new phase and is saved, with failures only logged.
 */
package de.obviza.v2.web.servlet.practice;

import de.obviza.util.NumericUtils;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.PracticeLogItem;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.PracticeService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stores the result given for a question and transmits the card's new
 * phase number to the caller.  The next question and answer are <b>not</b>
 * sent to the caller.
 */
public class PracticeAnswerConfirmServlet extends BaseUserSettingServlet {

    private static final long serialVersionUID = -3863889411488344236L;

    /**
     * Processes the POST request.  Parameter <code>correct</code>
     * indicates whether the answer given for the current card was correct.
     *
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        final PracticeBean practiceBean = getSessionBean().getPracticeBean();
        final StringBuilder builder     = new StringBuilder();

        if (practiceBean.isAskToConfirmAnswer() || practiceBean.isAskToGoToNextQuestion()) {
            // Boolean.parseBoolean yields true only for a case-insensitive "true"; a missing
            // parameter counts as incorrect.
            boolean correct       = Boolean.parseBoolean(
                                        request.getParameter("correct")
                                    );
            int pausetime           = NumericUtils.parseInteger(
                                        request.getParameter("pausetime"),
                                        0
                                    );
            
            practiceBean.setPauseTime(pausetime);
            final User user            = getUser();   
            final QuerySet querySet    = practiceBean.getQuerySet();            
            // A missing or non-numeric cardId stays null and is passed to answerCard as such.
            Integer cardId = null;
            try {
                cardId = Integer.valueOf(request.getParameter("cardId"));
            } catch (Exception ignore) {
                // "cardId" isn't guaranteed to be present on this request
            }
            user.setSetting(getUserSetting());

            try {
                PracticeService practiceService = getDatabaseContext().getPracticeService();
                // The state is read before answerCard runs, so the check reflects the state this
                // request arrived in.
                boolean containsAnswer = (practiceBean.getState() == PracticeBean.State.ASK_TO_CONFIRM_ANSWER) ? true : false; 
                Card card = practiceService.answerCard(user, practiceBean, correct, cardId);
                builder.append(card.getPhaseNo())
                       .append('\n')
                       .append(querySet.getDueText(user));

                // The reply goes out before the sync notification and log save, so neither can
                // alter it.
                writeResponse(response,
                  builder);
                
                if (containsAnswer) {
                    CardDaoImpl cardDao = getCardDao();
                    cardDao.getSyncService().onCardStateChanged(
                        card                        
                    );
                }
                try {
                    // The log item records the verdict and the phase number returned by
                    // answerCard; any exception here is logged and does not reach the outer
                    // handler.
                    PracticeLogItem log_item = querySet.getPracticeLogItem();
                    log_item.setAnswer_correct(correct);                    
                    log_item.setPhase_change(card.getPhaseNo());
                    getCardDao().savePracticeLog(log_item);
                } catch (Exception error) {
                    logger.error("Error save PracticeLogItem.", error);
                }    
            } catch (ApplicationException ex) {
                // Only ApplicationException is handled; other exceptions propagate out of doPost.
                handleError("Couldn't answer card",         
                  ex);
            }
        }        
    }    
}
