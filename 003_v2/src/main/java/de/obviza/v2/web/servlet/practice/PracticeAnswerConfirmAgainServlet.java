/*
 * Handles a repeated answer attempt while the practice bean is waiting to go to the next question.
 * doPost stores the decoded answer on the bean, copies the request's time zone and periodID onto
 * it, and lets PracticeService.submitAnswer grade it. When the result has error 0 and the user's
 * repeat mode is 2, the card is also answered as correct. The reply has the same
 * correct/incorrect, corrected answer, separator and correct-answer layout as the first
 * comparison. Each attempt is logged as a new practice log item linked to the original.
 */
package de.obviza.v2.web.servlet.practice;

import de.obviza.util.ServletUtils;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.card.AnswerCompareResult;
import de.obviza.v2.model.card.PracticeLogItem;
import de.obviza.v2.model.user.User;
import de.obviza.v2.service.PracticeService;
import de.obviza.v2.web.servlet.setting.user.BaseUserSettingServlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Compares the given answer with the correct answer of the current card.
 */
public class PracticeAnswerConfirmAgainServlet extends BaseUserSettingServlet {

    private static final long serialVersionUID = 4104020881536919919L;

    /**
     * Processes the POST request.
     *
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);

        final PracticeBean practiceBean = getSessionBean().getPracticeBean();
        final StringBuilder builder     = new StringBuilder();

        // In any other state nothing is graded or written.
        if (practiceBean.isAskToGoToNextQuestion()) {            
            final String rawAnswer      = StringEscapeUtils.unescapeHtml(request.getParameter("answer"));
            String answer               = rawAnswer;
            final User user             = getUser();            
            practiceBean.setLastAnswer(
                answer
            );           
            applyRequestSettings(
                request,
                practiceBean
            );

            try {                
                PracticeService practiceService = getDatabaseContext().getPracticeService();
                AnswerCompareResult result = practiceService.submitAnswer(user, practiceBean, answer);
                
                if (result.getError() == 0) {
                    // Only repeat mode 2 answers the card here; in every other mode a correct
                    // attempt is just reported.
                    boolean repeat = getUserSetting().getRepeatCorrectAnswerMode() == 2;
                    Integer cardId = null;
                    try {
                        cardId = Integer.valueOf(request.getParameter("cardId"));
                    } catch (Exception ignore) {
                        // "cardId" isn't guaranteed to be present on this request
                    }
                    // A missing or non-numeric cardId is passed to answerCard as null.
                    if (repeat) practiceService.answerCard(user, practiceBean, true, cardId);
                    
                    builder.append("correct").append('\n');
                } else builder.append("incorrect").append('\n');
                
                // Error 3 has no corrected answer to show, so the escaped raw answer is used;
                // otherwise ten-bar runs are removed so they cannot be mistaken for the separator
                // line.
                String correctedAnswer = result.getError() != 3
                        ? result.getCorrectedAnswer()
                        : StringEscapeUtils.escapeHtml(answer);
                
                builder.append(StringUtils.replace(correctedAnswer, "||||||||||", "")).append('\n');
                builder.append("||||||||||").append('\n');
                builder.append(result.getCorrectAnswer().toHtml(true));
                
                try {
                    PracticeLogItem log_item = practiceBean.getQuerySet().getPracticeLogItem();
                    // A fresh item per attempt leaves the first attempt's log untouched. Its
                    // parent is the original's parent when set, otherwise the original itself, so
                    // repeats share one root: an original U1 with no parent gives parent U1, and
                    // an item whose parent is U1 also gives U1.
                    PracticeLogItem clone = new PracticeLogItem(log_item.getCard_uuid(), log_item.getParent_uuid() == null ? log_item.getUuid() : log_item.getParent_uuid());
                    clone.setUser_answer(rawAnswer);
                    clone.setError(result.getError());
                    getCardDao().savePracticeLog(clone);                    
                } catch (Exception error) {
                    logger.error("Error save PracticeLogItem.", error);
                }
                
                // The reply is written after the log save, but a failed save is only logged and
                // does not stop it.
                writeResponse(response, builder);
            } catch (Exception ex) {
                // Any exception before this point, including one from submitAnswer, goes to
                // handleError and skips writeResponse.
                handleError("Error in RepeatAnswerServlet", ex);
            }
        }
    }

    /**
     * NumberUtils.createInteger returns null for an absent periodID and throws
     * NumberFormatException for non-numeric text, which propagates out of doPost.
     */
    private void applyRequestSettings(HttpServletRequest request, PracticeBean practiceBean) {
        int timeZone           = ServletUtils.getTimeZone(request);
        Integer courseSetId    = NumberUtils.createInteger(request.getParameter("periodID"));

        practiceBean.setTimeZone(timeZone);
        practiceBean.setCourseSetId(courseSetId);
    }
}
