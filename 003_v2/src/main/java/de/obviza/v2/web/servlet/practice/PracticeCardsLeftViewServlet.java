/*
 * Builds a card query set from request parameters, then starts a practice, lists the matching
 * cards as table rows, or returns counts. createCriteria gathers subject, dueness and swap modes,
 * card ids, tags and an optional date interval. QuerySetHelperFactory turns those criteria into a
 * helper that creates the query set. A practice start places the query set on the session's
 * practice bean and, for batches, initialises a batch. Without practice or countOnly, a header and
 * one row per card are rendered, optionally sorted. Every other case, practice start included,
 * replies with the set size and, outside STORAGE and ACTIVATION modes, the subject's due count and
 * next recitation days.
 */
package de.obviza.v2.web.servlet.practice;

import de.obviza.util.NumericUtils;
import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.DisplayableCard;
import de.obviza.v2.model.DuenessContainer;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.QuerySetCriteria;
import de.obviza.v2.model.QuerySetCriteria.DueMode;
import de.obviza.v2.model.QuerySetCriteria.SwapMode;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.CardHelper;
import de.obviza.v2.service.QuerySetHelper;
import de.obviza.v2.service.QuerySetHelperFactory;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.web.servlet.Phase6Servlet;
import de.obviza.v2.web.servlet.card.CardRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PracticeCardsLeftViewServlet extends Phase6Servlet {

	private final static long serialVersionUID      = -3464316003289831933L;
	private final static Logger log                 = LoggerFactory.getLogger(PracticeCardsLeftViewServlet.class);

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) {
		initResponse(response);

		User user         = getUser();
		CardDaoImpl db    = getCardDao();
                // Criteria are built before the try, so a non-numeric swapMode or card id throws
                // NumberFormatException outside the ApplicationException handler.
                final QuerySetCriteria criteria = createCriteria(request, db);

                // 'last used subject'
                setLastSubjectUsed(                    
                    criteria.getSubjectId()                    
                );
                
		try {                    
                        QuerySetHelper helper = QuerySetHelperFactory.create(user, criteria);                        
                        final QuerySet querySet = helper.createQuerySet();
                        
                        if (criteria.isStorage() && criteria.isStartPractice()) { //storage practice, fix criteria for practice bean
                            // The query set was already created under the original dueness mode;
                            // from here the helper and query set carry ACTIVATION. This also makes
                            // the count reply below leave out the due count lines.
                            criteria.setDueMode(QuerySetCriteria.DueMode.ACTIVATION);
                            helper.setCriteria(criteria);
                            querySet.setCriteria(criteria);
                        }
                        
                        // Rows are listed only for requests that neither start a practice nor ask
                        // for the count only.
                        boolean asRows = false;
                        // Starting a practice never renders rows; the reply then falls through to
                        // the count branch.
                        if(criteria.isStartPractice()) {			           
                           final PracticeBean practiceBean = getSessionBean().getPracticeBean();         
                           practiceBean.setQuerySet(
                                querySet
                           );

                           if (criteria.isBatch()) {
                               practiceBean.initBatch(
                                   true,
                                   criteria.getSwapMode()
                               );
                           }
                        } else if (!criteria.isCountOnly()) asRows = true;

                        StringBuilder builder = new StringBuilder();
                        if(asRows) {
                            // The same eight flags drive the header, sorting and every row, so
                            // they must stay in step; here the first, second, fifth and eighth
                            // columns are on.
                            boolean[] columns = {
                                true,
                                true,
                                false,
                                false,
                                true,
                                false,
                                false,
                                true,
                            };
                            // Any value of "sorted", even an empty one, turns sorting on.
                            final boolean sort = request.getParameter("sorted") != null;
                             
                            builder.append(
                                CardHelper.buildHeader(
                                    columns,
                                    sort
                                )
                            );
                            // A null card list still yields the header with no rows.
                            List<DuenessContainer> cards = querySet.getCards();
                            if(cards != null) {
                                if(sort) {
                                    for(CardSortContainer sortCard :  CardRepository.sortDuenessCards(user, cards, columns)) {
                                        builder.append(
                                            CardHelper.buildRow(
                                                new DisplayableCard(
                                                   db,
                                                   sortCard,
                                                   columns
                                                )
                                            )
                                        );
                                    }
                                } else {
                                    for(DuenessContainer duenessCard : cards) {
                                        builder.append(
                                            CardHelper.buildRow(
                                                new DisplayableCard(
                                                    db,
                                                    duenessCard,
                                                    columns
                                                )
                                            )
                                        );
                                    }
                                }
                            }
                        } else {
                            // The first line is always the set size; the two extra lines appear
                            // only when the dueness mode is neither STORAGE nor ACTIVATION.
                            builder.append(querySet.getSize());
                            if(criteria.getDueMode() != QuerySetCriteria.DueMode.STORAGE && criteria.getDueMode() != QuerySetCriteria.DueMode.ACTIVATION) {
                                builder.append("\n").append(db.getDueCount(criteria.getSubjectId()) + "\n" + db.getNextRecitationDays(criteria.getSubjectId()));
                            }
                        }
                        writeResponse(response,  builder);					
		} catch (ApplicationException ex){
			handleError("Cannot create queryset",
			  ex);
		}
	}

	/**
	 * A missing or non-numeric subject falls back to QuerySet.DEFAULT_SUBJECT_ID, and -2 is
	 * rewritten to -1 with a warning. Card ids are parsed only for a practice start, and the date
	 * interval is read only in SPECIAL mode.
	 */
	private QuerySetCriteria createCriteria(final HttpServletRequest request, CardDaoImpl db) {        
            Integer subjectId                   = NumberUtils.toInt(
                                                      request.getParameter("subject"),
                                                      QuerySet.DEFAULT_SUBJECT_ID.intValue()
                                                  );
            
            if (subjectId == -2) {
                log.warn("Subject ID -2 is not valid.");
                subjectId = -1;
            }
            
            // Boolean.valueOf gives true only for a case-insensitive "true"; an absent parameter
            // gives false.
            final boolean isDeckId              = request.getParameter("swapped") != null
                                                      ? Boolean.valueOf(request.getParameter("swapped"))
                                                      : false;

            final String parameterDuenessMode   = request.getParameter("dueness");
            // Without a dueness parameter the mode is DUE.
            final DueMode duenessMode           = parameterDuenessMode != null
                                                      ? DueMode.fromString(parameterDuenessMode)
                                                      : DueMode.DUE;

            final boolean startPractice         = Boolean.parseBoolean(
                                                     request.getParameter("practice")
                                                  );
            // maxCount is read only when a practice starts; list and count requests always pass
            // null.
            final Integer maxCount              = startPractice
                                                      ? NumericUtils.parseInteger(
                                                            request.getParameter("maxCount"),
                                                            null
                                                        )
                                                      : null;
            
            final boolean isBatch               = Boolean.parseBoolean(
                                                      request.getParameter("batch")                                                      
                                                    );   
            
            final String parameterSwapMode      = request.getParameter("swapMode");
            final SwapMode swapMode             = parameterSwapMode != null
                                                      ? SwapMode.fromCode(Integer.parseInt(parameterSwapMode))
                                                      : SwapMode.NO_SWAP;
            
            final List<Integer> cardIds = getCardIds(
                request,
                startPractice
            );
            
            final Collection<Tag> tags = getTagsFromRequest(
                request,
                db
            );
            
            final Interval activationTimeSpan = duenessMode == DueMode.SPECIAL
                ? getInterval(request)
                : null;

            return new QuerySetCriteria(
                subjectId,
                0,
                duenessMode,
                startPractice,
                isBatch,
                tags,
                isDeckId,
                activationTimeSpan,
                maxCount,
                swapMode,
                cardIds
            );
	}
    
    /**
     * Returns null when "cards" is absent, and an empty list when it is present but doParse is
     * false. Otherwise it returns the parsed ids, e.g. "4,7" gives [4, 7]. An empty string, a
     * space as in "4, 7", or a non-integer part throws NumberFormatException.
     */
    private List<Integer> getCardIds(final HttpServletRequest request, boolean doParse) {
        final String cardIds = request.getParameter("cards");
        List<Integer> arr = null;

        if (cardIds != null) {
            arr = new ArrayList<Integer>();

            if (doParse) {
                String[] tmp = cardIds.split(",");
                for (String s : tmp) {
                    arr.add(Integer.parseInt(s));
                }
            }            
        }
       
        return arr;
    }
    
    /**
     * Absent or empty tagIds give an immutable empty list; otherwise TagUtils resolves the ids
     * through the tag DAO.
     */
    private Collection<Tag> getTagsFromRequest(final HttpServletRequest request, CardDaoImpl db) {
        final String tagIdString = request.getParameter("tagIds");
        Collection<Tag> tags     = Collections.emptyList();
        
        if (StringUtils.isNotEmpty(tagIdString)) {
            tags = TagUtils.parseTags(
                db.getDatabaseContext().getTagDao(),
                tagIdString
            );
        }

        return tags;
    }
    
    /**
     * Runs from the start of the "from" day to the start of the day after "to", so the "to" day is
     * included; equal dates cover that one whole day. A missing date makes parse throw, and so
     * does a badly formatted one or an end before the start. All of these are logged as warnings
     * and return null.
     */
    private Interval getInterval(HttpServletRequest request) {
        Interval interval  = null;        
        String validFrom   = request.getParameter("from");
        String validTo     = request.getParameter("to");
        
        final String DATE_FORMAT = "yyyy-MM-dd";
        // SimpleDateFormat is lenient by default, so out-of-range fields such as month 13 roll
        // over instead of failing.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        
        try {
            org.joda.time.LocalDate from = new LocalDate(dateFormat.parse(validFrom).getTime());
            org.joda.time.LocalDate to = new LocalDate(dateFormat.parse(validTo).getTime());
            interval = new Interval(from.toDateTimeAtStartOfDay(), to.toDateTimeAtStartOfDay().plusDays(1));
        } catch (Exception error) {
            log.warn(error.getMessage(), error);
        }
        
        return interval;
    }
    
    /**
     * The default subject id is never saved as the last used subject.
     */
    private void setLastSubjectUsed(Integer subjectId) {
        if (!QuerySet.DEFAULT_SUBJECT_ID.equals(subjectId)) getUserSettings().setLastUsedSubjectId(
            subjectId
        );
    }
}
