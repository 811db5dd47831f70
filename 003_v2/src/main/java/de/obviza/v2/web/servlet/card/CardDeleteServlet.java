/*
 * Deletes the session user's cards whose ids arrive space-separated in the "sequence" parameter,
 * while a progress display counts the deletions. After the loop the session's practice bean is
 * refreshed. The finally block closes the progress display even when a step throws.
 */
package de.obviza.v2.web.servlet.card;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CardDeleteServlet extends Phase6Servlet {
	private static final long serialVersionUID = 8154571105351558126L;
	private static final Logger logger = LoggerFactory.getLogger(CardDeleteServlet.class);
	
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) {
		prepareResponse(resp);
		SessionBean sessionBean = (SessionBean) req.getSession().getAttribute("sessionBean");
		
		String idsString = req.getParameter("sequence");
		String[] deletedItemIds = new String[0];
		// An empty or missing sequence leaves the array empty, so nothing is deleted but the
		// practice bean is still refreshed.
		if(!StringUtils.isEmpty(idsString)) {
			deletedItemIds = idsString.split(" ");
		} else {
			logger.warn("Sequence is null.");
		}
		
		LoadingProgress lp = LoadingProgress.getInstance();
		try {
			// The last argument is true only when more than nine ids arrive.
			lp.start("progress.delete.title", "progress.delete.card", deletedItemIds.length > 9);
			lp.setLoadingStageMaxStep(deletedItemIds.length);
			int deletedIndex = 0;
			lp.setLoadingStageStep(deletedIndex);
			
			CardDaoImpl cardDao = CardDaoImpl.forUser(sessionBean.getAuthUser());

			for (String deletedItemId : deletedItemIds) {
				try {
					Integer itemId = Integer.valueOf(deletedItemId);
					try {
						Card card = cardDao.getCard(itemId);
						// Ids with no stored card are skipped without an error.
						if(card != null) {
							cardDao.deleteCard(itemId, true);
							lp.setLoadingStageStep(deletedIndex++);
						}
					} catch (ApplicationException e) {
						// A store failure reports the error and writes "error", yet the loop
						// continues with the next id.
						handleError("Delete Card error", e);
						super.writeText(resp, "error");
					}
				} catch(Exception e) {
					// A non-numeric id ends up here and is only logged; the rest of the sequence
					// is still processed.
					logger.warn("Error get CardID from {}", deletedItemId, e);
				}
			}
			
			sessionBean.getPracticeBean().refresh();
		} finally {
			lp.finish();
		}
	}
}
