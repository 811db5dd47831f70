/*
 * For each of the user's subjects, finds the earliest due date among its cards and shifts the
 * cards' last query dates by the time between that date and now. Each subject's cards are loaded
 * twice through the per-user CardDaoImpl, once to find the minimum and once to update. Updated
 * cards are saved as state changes for the state sync queue, not as content changes. An error
 * while updating one subject goes to handleError, and the loop continues with the next subject.
 */
package de.obviza.v2.web.servlet.practice;

import com.google.common.collect.Lists;

import de.obviza.util.DateTimeUtils;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PracticeFreezeServlet extends Phase6Servlet {

    private static final long serialVersionUID = -4023976671465692607L;

    /**
     * Shifts the last query date of the cards of every subject by the time
     * elapsed since the subject's earliest next due date.
     * 
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest,
     * HttpServletResponse)
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        initResponse(response);
        
        CardDaoImpl cardDao = CardDaoImpl.forUser(getUser());

        for (Subject subject : cardDao.getSortedSubjects()) {
            // Now is taken anew for each subject, so each shift is measured against its own
            // moment.
            Calendar today = DateTimeUtils.getCalendar();
            Date now = today.getTime();
            Date nextDueDate = null;
            
            List<Integer> cardIds = cardDao.getCardIds(Lists.newArrayList(subject));

            for (Integer id : cardIds) {
                Card card = cardDao.getCard(id);
                // Cards for which getDueDate returns null are ignored when finding the earliest
                // date.
                Date cardDueDate = cardDao.getDueDate(card, now);

                if (cardDueDate != null && (nextDueDate == null || nextDueDate.after(cardDueDate))) {
                    nextDueDate = cardDueDate;
                }
            }

            // A subject with no dated cards is left unchanged.
            if (nextDueDate != null) {
                long nextDueInMinutes = 0;

                Calendar nextDue = DateTimeUtils.getCalendar();
                nextDue.setTime(nextDueDate);

                // difference in milliseconds between now and the next due date
                long timeDifferenceInMillis = today.getTimeInMillis() - nextDue.getTimeInMillis();

                // no update needed
                if (timeDifferenceInMillis == 0) {
                    continue;
                }

                // create new date with difference between next due date and today
                try {
                    // The shift is now minus the earliest due date. A due date three days in the
                    // past moves each eligible last query date three days later, and a future due
                    // date gives a negative shift that moves it earlier.
                    for (Integer id : cardIds) {
                        Card liveCard = cardDao.getCard(id);

                        // Cards in phase 0 or below are never shifted.
                        if (liveCard.getPhaseNo() > 0) {
                            Timestamp newDate = liveCard.getLastQueryDate();

                            // A phase-1 card with no last query date is skipped; for higher phases
                            // the current time becomes the base before shifting.
                            if (newDate == null) {
                                if (liveCard.getPhaseNo() == 1) {
                                    continue;
                                } else {                                    
                                    newDate = new Timestamp(new Date().getTime());
                                }
                            }

                            // A phase-1 card whose last query date still equals its creation date
                            // is skipped as well.
                            if ((newDate.getTime() == liveCard.getCreateDate().getTime()) && (liveCard.getPhaseNo() == 1)) {
                                continue;
                            }

                            // calculate new Timestamp
                            newDate.setTime(newDate.getTime() + timeDifferenceInMillis);                            

                            // update card
                            liveCard.setLastQueryDate(newDate);
                            // Content sync and content-modified stamps are off while state sync
                            // and state-modified stamps are on, so the shift is recorded as a
                            // state change only.
                            liveCard.setInsertContentIntoSyncQueue(false);
                            liveCard.setGenerateContentModifiedOn(false);
                            liveCard.setInsertStateIntoSyncQueue(true);
                            liveCard.setGenerateStateModifiedOn(true);
                            cardDao.saveCardState(liveCard, false);
                        }
                    }                    
                } catch (Exception error) {
                    // One failing card ends the update for the rest of that subject's cards, but
                    // the outer loop still moves on to the next subject.
                    handleError("Freeze Card Error: ",
                            error);
                }
            }
        }       
    }
}
