package de.obviza.v2.service;

import de.obviza.util.DateTimeUtils;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.QuerySetCriteria.SwapMode;
import de.obviza.v2.model.card.AnswerCompareResult;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.CardDaoImpl;

/**
 * Runs the practice of cards: asks the due cards and judges the answers.
 */
public class PracticeService {

    /**
     * Moves the answered card (the compared one, else the given id, else the next of the practice)
     * a phase up or down as the DAO rules say and takes it out of the practice; a wrong card is
     * asked again at the end and moves no further in this practice. After a first wrong answer
     * the practice waits for the answer to be typed again or for going on.
     */
    public Card answerCard(User user, PracticeBean practiceBean, boolean correct, Integer cardId) {
        QuerySet querySet = practiceBean.getQuerySet();
        if (querySet == null) {
            throw new ApplicationException("No practice started");
        }
        CardDaoImpl cardDao = CardDaoImpl.forUser(user);
        Card card = querySet.getCurrentCard();
        if (card == null) {
            Integer id = cardId != null ? cardId : querySet.getReviewCard();
            if (id == null) {
                throw new ApplicationException("No card to answer");
            }
            card = cardDao.getCardWithText(id);
            querySet.setCurrentCard(card);
        }

        boolean repeated = querySet.isAnsweredWrong(card.getId());
        cardDao.updateReviewState(card, DateTimeUtils.now().getTime(), repeated, repeated, correct);
        querySet.answerCard(card.getId(), correct);
        practiceBean.setState(!correct && practiceBean.isAskToConfirmAnswer()
                ? PracticeBean.State.ASK_TO_GO_TO_NEXT_QUESTION
                : PracticeBean.State.ASKING);
        return card;
    }

    /** Compares the answer typed again with the side of the current card that was asked for. */
    public AnswerCompareResult submitAnswer(User user, PracticeBean practiceBean, String answer) {
        QuerySet querySet = practiceBean.getQuerySet();
        Card card = querySet != null ? querySet.getCurrentCard() : null;
        if (card == null) {
            throw new ApplicationException("No card to answer");
        }
        boolean askQuestion = querySet.getCriteria() != null
                && querySet.getCriteria().getSwapMode() == SwapMode.SWAP_AND_SWAP_BOTH;
        CardText correctAnswer = askQuestion ? card.getQuestion() : card.getAnswer();
        UserSetting setting = user.getSetting();
        return correctAnswer.compareAnswer(answer, false, false, setting.isUseFaultTolerance(),
                setting.isUseFaultToleranceBidirectional());
    }
}
