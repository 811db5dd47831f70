/*
 * Applies one bulk change to every card whose ID is listed in the comma-separated card parameter:
 * optionally moving it to a subject, setting its phase and replacing its tags. Each optional
 * parameter is resolved once, before the loop. A parameter that is absent, or that fails to
 * resolve, leaves that attribute untouched. Inside the loop each card is compared with the target
 * value first, so a DAO write happens only where the value actually differs.
 */
package de.obviza.v2.web.servlet.input;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves a list of cards, setting or modifying subject, phase, and/or tags.
 */
public class CardListSaveServlet extends Phase6Servlet {

  private static final long serialVersionUID = 5350568756114851391L;
  private static final Logger log = LoggerFactory.getLogger(CardListSaveServlet.class);

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    prepareResponse(response);
    CardDaoImpl cardDaoImpl = getCardDao();
    // The card parameter is required, and each comma-separated piece must parse as an integer; for
    // example, "3,8" updates cards 3 and 8.
    String[] ids = request.getParameter("card").split(",");

    String subjectParam = request.getParameter("subject");
    String phaseParam = request.getParameter("phase");
    String tagIdsParam = request.getParameter("tagIds");

    // A failed subject lookup is only logged, so subject stays null and no card is moved.
    Subject subject = null;
    try {
      if (subjectParam != null) {
        subject = cardDaoImpl.getSubject(Integer.valueOf(subjectParam));
      }
    } catch (Exception e) {
      log.error("Error find subject", e);
    }

    Integer phaseNo = null;
    if (phaseParam != null) {
      try {
        phaseNo = Integer.valueOf(phaseParam);
      } catch (Exception e) {
        log.error("Error parse phase", e);
      }
    }

    Collection tags = null;
    // tagsString is the string form of the requested tags, compared with each card's own tag
    // string so that cards already carrying the same tags are skipped.
    String tagsString = null;
    if (tagIdsParam != null) {
      // will parse the string of IDs and find tags in database based on these IDs
      tags = TagUtils.parseTagIds(cardDaoImpl.getDatabaseContext().getTagDao(), tagIdsParam);
      tagsString = TagUtils.toTagsString(tags);
    }

    // Only ApplicationException is caught and turned into a 500 status. Each change is written
    // separately, so cards handled before the failing one keep their changes.
    try {
      for (String id : ids) {
        Card card = cardDaoImpl.getCard(Integer.valueOf(id));
        if (subject != null && !card.getSubjectId().equals(subject.getId())) {
          cardDaoImpl.moveToSubject(card, subject);
        }
        if (phaseNo != null && !card.getPhaseNo().equals(phaseNo)) {
          cardDaoImpl.setCardPhase(card, phaseNo);
        }
        if (tags != null && !card.getTagsString().equals(tagsString)) {
          cardDaoImpl.setCardTags(card, tags);
        }
      }
    } catch (ApplicationException ex) {
      log.error("Couldn't save card", ex);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
  }
}
