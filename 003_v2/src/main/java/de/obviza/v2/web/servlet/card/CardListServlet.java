/*
 * Returns the card list for the requested subjects as text: a header followed by one formatted
 * line per card, in the order CardRepository returns them. Each container is wrapped in a
 * DisplayableCard, and its due date is set as a formatted string. The whole run is timed and
 * logged. The progress display started here is closed in the finally block.
 */
package de.obviza.v2.web.servlet.card;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.DateTimeUtils;
import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.DisplayableCard;
import de.obviza.v2.model.QuerySetCriteria;
import de.obviza.v2.model.card.ImportableCard;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.CardHelper;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CardListServlet extends Phase6Servlet {

	private static final long serialVersionUID = -7446814883899897386L;
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);
		Date start = new Date();
		Collection<Integer> subjectIds = parseSubjectIds(req);
		// The session must already hold a bean with an authenticated user, whose cards are listed.
		SessionBean sessionBean = (SessionBean) req.getSession().getAttribute("sessionBean");
		User user = sessionBean.getAuthUser();
		
		CardDaoImpl cardDao = CardDaoImpl.forUser(user);
		
		StringBuilder sb = new StringBuilder();
		
		// The same eight flags, all true, go to the header, the repository and every
		// DisplayableCard.
		boolean[] searchItems = new boolean[]{true, true, true, true, true, true, true, true};
		sb.append(CardHelper.formatHeader(searchItems, true));
		
		// Today is computed once, so the due-date sort and every shown due date use the same day.
		Date today = DateTimeUtils.getToday().getTime();
		
		LoadingProgress lp = LoadingProgress.getInstance();
		try {
			lp.start("progress.select.title", "progress.select.card", true); //$NON-NLS-1$ //$NON-NLS-2$
			
			Collection<CardSortContainer> containers = CardRepository.loadSortedCards(user, subjectIds, today, searchItems);
			for (CardSortContainer container : containers) {
				DisplayableCard item = new DisplayableCard(cardDao, container, searchItems);
				item.setDueDate(formatDueDate(item.getCard(), cardDao, today));
				sb.append(CardHelper.formatCard(item));
			}
			writeContent(resp, sb);

			Date end = new Date();
			log.info("CardList duration = " + (end.getTime()-start.getTime()));
		} catch (ApplicationException e) {
			handleError("Cannot get card list", e);
		} finally {
			lp.finish();
		}
	}
	
	/**
	 * Returns null when the DAO gives no due date; otherwise returns the date in the default
	 * locale's medium date style.
	 */
	private String formatDueDate(ImportableCard flippedDetails, CardDaoImpl cardDao, Date today) {
		Date dueDate = cardDao.getDueDate(flippedDetails, today);
		if (dueDate == null) {
			return null;
		}
		DateFormat format = DateFormat.getDateInstance();
		String dueDateToShow = format.format(dueDate);
		return dueDateToShow;
	}

	/**
	 * Parses the comma-separated "subjects" parameter and drops entries that are not integers, so
	 * "4,x,9" becomes [4, 9] before QuerySetCriteria.resolveIds is applied. A missing parameter
	 * yields an empty list.
	 */
	private Collection<Integer> parseSubjectIds(HttpServletRequest req) {
		Collection<Integer> subjectIds = new ArrayList<Integer>();
		String subjectsStr = req.getParameter("subjects");
		if (subjectsStr != null) {
			String[] idStr = subjectsStr.split(",");
			for (String sid : idStr) {
				try {
					subjectIds.add(Integer.parseInt(sid));
				} catch (NumberFormatException e) {
					// skip entries that are not numeric subject ids
				}
			}
		}
		return QuerySetCriteria.resolveIds(subjectIds);
	}

}
