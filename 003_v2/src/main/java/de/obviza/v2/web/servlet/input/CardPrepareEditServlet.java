/*
 * Loads one existing card for the edit form. It records the card ID, mode 1 and the card's image,
 * audio and video IDs in the session's input bean, and remembers the card's subject as the user's
 * last used subject. It then attaches the question and answer texts and writes the serialized card
 * as the response.
 */
package de.obviza.v2.web.servlet.input;

import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.CardService;
import de.obviza.v2.web.bean.InputBean;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prepares data of existing card to edit it in UI.
 */
public class CardPrepareEditServlet extends Phase6Servlet {

  private static final long serialVersionUID = 6128963609159677229L;

  private static final Logger log = LoggerFactory.getLogger(CardPrepareEditServlet.class);

  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) {
    prepareResponse(response);

    // cardId must be present and numeric; otherwise Integer.valueOf throws before any session
    // state is changed.
    Integer cardId = Integer.valueOf(request.getParameter("cardId"));

    // Relies on a sessionBean attribute already being in the session.
    SessionBean sessionBeanFinal = (SessionBean) request.getSession().getAttribute("sessionBean");
    InputBean inputBean = sessionBeanFinal.getInputBean();

    CardDaoImpl cardDaoImpl = getCardDao();

    try {
      Card card = cardDaoImpl.getCard(cardId);
      inputBean.setCardId(cardId);
      inputBean.setMode(1);
      inputBean.setMedia(card.getImageIds(), card.getAudioIds(), card.getVideoIds());

      getUserSettings().setLastUsedSubjectId(card.getSubjectId());

      // Question and answer texts are fetched separately from the card record and set on the card
      // before serializing, so the response includes them.
      card.setQuestion(cardDaoImpl.getQuestion(cardId));
      card.setAnswer(cardDaoImpl.getAnswer(cardId));

      writeResponse(response, CardService.serialize(card, true));
    } catch (ApplicationException ex) {
      handleError(ex.getMessage(), ex);
    }
  }
}
