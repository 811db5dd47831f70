/*
 * Handles the card input form: builds an unsaved Card from the request, then either updates the
 * stored card with the same ID or inserts a new one. The response is the resulting card ID, an
 * error code, or an error. The session's input bean holds media uploaded while editing; before
 * either path runs, cleanUpUnusedMedia deletes uploaded images, audio and video the submitted card
 * no longer references. Updates go through updateExistingCard and applyCardChanges and can also
 * cover a linked flipped card. Creation goes through createCard, which can insert a flipped twin,
 * and both paths add saved cards to the session's practice bean.
 */
package de.obviza.v2.web.servlet.input;

import de.obviza.util.NumericUtils;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.PracticeBean;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardMediaBean;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.service.CardService;
import de.obviza.v2.util.TagUtils;
import de.obviza.v2.web.bean.InputBean;
import de.obviza.v2.web.bean.SessionBean;
import de.obviza.v2.web.servlet.Phase6Servlet;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a new card or updates an existing one from the request parameters.
 */
public class CardSaveServlet extends Phase6Servlet {

  private static final long      serialVersionUID      = -2827919917446969912L;
  private static final Logger    log                   = LoggerFactory
      .getLogger(CardSaveServlet.class);

  /**
   * Image links in question and answer text contain this prefix followed by the image ID;
   * extractImageIds scans for it.
   */
  private static final String    pictureUrlPrefix      = "cardpicture?id=";
  private static final int       pictureUrlPrefixLength = pictureUrlPrefix.length();

  @Override
  public void doPost(HttpServletRequest request, HttpServletResponse response) {
    prepareResponse(response);

    Exception exceptionToThrow = null;

    String error = null;

    CardDaoImpl cardDaoImpl = getCardDao();
    Card card = buildCardFromRequest(request, cardDaoImpl);

    // Subject, question and answer are all required. If any is missing, nothing is saved and the
    // response is the id parameter's value, or "null" when it was absent.
    if (card.getSubjectId() != null
        && card.getQuestion() != null
        && card.getAnswer() != null) {
      User user = getUser();
      SessionBean sessionBean = getSessionBean();
      InputBean inputBean = sessionBean.getInputBean();

      log.debug("Question: {}\nAnswer: {}", card.getQuestion().getText(), card.getAnswer().getText());

      // Runs before the edit/create split, so both paths see the card's media reduced to what it
      // references.
      cleanUpUnusedMedia(card);

      // An ID with no stored card falls back to creating a new card rather than failing.
      boolean editMode = (card.getId() != null);
      Card oldCard = null;
      if (editMode) {
        oldCard = cardDaoImpl.getCard(card.getId());
        editMode = (oldCard != null);
      }

      if (editMode) {
        try {
          // Passes the stored card as the first Card argument and the card built from the request
          // as the second.
          updateExistingCard(user, oldCard, card);
        } catch (ApplicationException appException) {
          exceptionToThrow = new Exception("Couldn't edit existing card. Existed card ID is " + oldCard.getId(), appException);
        }
      } else {
        try {
          // A new card is refused with "exists" when the subject already holds a card with the
          // same question text, answer text and uploaded media.
          Card existingCard =
              cardDaoImpl.findCard(card.getSubjectId(), card.getQuestion().getText(),
                  card.getAnswer().getText(), inputBean.getUploadedMedia(), false);
          if (existingCard == null) {

            // modifies the card instance
            card = createCard(cardDaoImpl, card);
            if (card == null) {
              error = "limit-reached";
            }

          } else {
            error = "exists";
          }
        } catch (ApplicationException appException) {
          exceptionToThrow = new Exception("Couldn't create card.", appException);
        }
      }
    }

    // An error code takes precedence over a caught exception; only a run with neither writes the
    // card's ID.
    if (error != null) {
      sendErrorCode(error);
    } else if (exceptionToThrow != null) {
      handleError(exceptionToThrow.getMessage(), exceptionToThrow.getCause());
    } else {
      writeResponse(response, String.valueOf(card.getId()));
    }
  }

  /**
   * Treats the first Card argument as the card to write and the second as the source of content.
   * The second takes the first's phase when it has none, and the subject is loaded from the
   * second's subject ID. If the second is flipped and the first links a flipped card, the second's
   * sides are swapped and it copies that linked card's phase and last query date. The same changes
   * are then written to the linked card too.
   */
  private void updateExistingCard(User user, Card card, Card oldCard) {
    CardDaoImpl userCardDaoImpl = CardDaoImpl.forUser(user);

    if (oldCard.getPhaseNo() == null) {
      oldCard.setPhaseNo(card.getPhaseNo());
    }
    // apply changes to old card
    Subject subject = userCardDaoImpl.getSubject(oldCard.getSubjectId());

    applyCardChanges(userCardDaoImpl, subject, card, oldCard);

    if (oldCard.isFlipped() && card.getFlippedCard() != null) {
      Card flippedCard = userCardDaoImpl.getCard(card.getFlippedCard().getId());
      oldCard.swapSides();
      // copy phase, lastQueryDate to flipped old card
      oldCard.setPhaseNo(flippedCard.getPhaseNo());
      oldCard.setLastQueryDate(flippedCard.getLastQueryDate());

      applyCardChanges(userCardDaoImpl, subject, flippedCard, oldCard);
    }
  }

  /**
   * Writes oldCard's content into card. For a non-protected card, question, answer and image IDs
   * flow from oldCard to card; for a protected card, question and answer flow the other way. A
   * protected card whose texts are still null is saved through updateProtectedCard; otherwise
   * question, answer and card are saved separately. The card is then moved to the given subject
   * and added to the practice bean.
   */
  private void applyCardChanges(CardDaoImpl userCardDaoImpl, Subject subject, Card card,
      Card oldCard) {
    SessionBean sessionBean = getSessionBean();
    InputBean inputBean = sessionBean.getInputBean();
    CardMediaBean uploadedMedia = inputBean.getUploadedMedia();

    // copy old image list to uploaded image list
    uploadedMedia.setImageIds(oldCard.getImageIds());

    // For protected cards, don't update Question and Answer.
    if (!card.isProtected()) {
      card.setQuestion(oldCard.getQuestion());
      card.setAnswer(oldCard.getAnswer());
      card.setImageIds(oldCard.getImageIds());
    } else {
      oldCard.setQuestion(card.getQuestion());
      oldCard.setAnswer(card.getAnswer());
    }

    userCardDaoImpl.updateContent(card, oldCard.getQuestion(), oldCard.getAnswer(),
        oldCard.getTags(), oldCard.getPhaseNo(), oldCard.getMedia(),
        uploadedMedia);

    if (card.isProtected() && (oldCard.getQuestion() == null || oldCard.getAnswer() == null)) {
      userCardDaoImpl.updateProtectedCard(card);
    } else {
      userCardDaoImpl.saveQuestion(card.getId(), oldCard.getQuestion());
      userCardDaoImpl.saveAnswer(card.getId(), oldCard.getAnswer());
      userCardDaoImpl.updateCard(card);
    }
    userCardDaoImpl.changeSubject(card, subject);

    sessionBean.getPracticeBean().addCard(card);
  }

  /**
   * Inserts the card as unflipped and swappable, with the current time as its creation date; the
   * requested flip is read first because setFlipped(false) clears it. When insertCard returns
   * null, doPost reports limit-reached, nothing is added to the practice bean and the input bean
   * is not reset. If the flipped copy's insert returns null, the main card stays saved on its own.
   */
  private Card createCard(CardDaoImpl cardDaoImpl, Card card) {
    SessionBean sessionBean = getSessionBean();
    InputBean inputBean = sessionBean.getInputBean();
    PracticeBean practiceBean = sessionBean.getPracticeBean();

    boolean swapped = card.isFlipped();
    card.setFlipped(false);
    card.setCreationDate(new Timestamp(new Date().getTime()));
    card.setSwappable(true);

    Card newCard = cardDaoImpl.insertCard(card);

    if (newCard != null) {
      // Add _new_ card to user practice
      practiceBean.addCard(newCard);

      if (swapped) { // Clone flipped card
        Card flipCard = CardService.createFlippedCard(newCard);
        flipCard = cardDaoImpl.insertCard(flipCard);

        if (flipCard != null) {
          cardDaoImpl.linkFlippedCards(newCard, flipCard);
          practiceBean.addCard(flipCard);
        }
      }

      getUserSettings().setLastUsedSubjectId(newCard.getSubjectId());

      inputBean.reset();
    }

    return newCard;
  }

  /**
   * Deletes uploaded media the card does not use, then narrows the input bean's lists to the used
   * IDs. Each delete loop runs before its keep call, which reduces the same list the loop reads.
   * Images are matched against the IDs found in the texts; audio and video against the question
   * and answer media IDs combined. For example, uploaded images [4, 9] with text images [9]
   * deletes image 4.
   */
  private void cleanUpUnusedMedia(Card card) {
    CardDaoImpl cardDaoImpl = getCardDao();
    SessionBean sessionBean = getSessionBean();
    InputBean inputBean = sessionBean.getInputBean();

    List<Integer> imageIds = card.getImageIds();
    List<Integer> uploadedMediaImageIds = inputBean.getUploadedMedia().getImageIds();
    for (Integer id : uploadedMediaImageIds) {
      if (!imageIds.contains(id)) {
        cardDaoImpl.deleteImage(id);
      }
    }
    // keep only the media still referenced by the card
    inputBean.keepImages(imageIds);
    card.setImageIds(inputBean.getUploadedMedia().getImageIds());

    List<Integer> mediaIds = card.getMedia().getQuestionMediaIds();
    mediaIds.addAll(card.getMedia().getAnswerMediaIds());

    List<Integer> uploadedMediaAudioIds = inputBean.getUploadedMedia().getAudioIds();
    for (Integer id : uploadedMediaAudioIds) {
      if (!mediaIds.contains(id)) {
        cardDaoImpl.deleteAudio(id);
      }
    }
    inputBean.keepAudios(mediaIds);

    List<Integer> uploadedMediaVideoIds = inputBean.getUploadedMedia().getVideoIds();
    for (Integer id : uploadedMediaVideoIds) {
      if (!mediaIds.contains(id)) {
        cardDaoImpl.deleteVideo(id);
      }
    }
    inputBean.keepVideos(mediaIds);
  }

  /**
   * Builds an unsaved Card from request parameters; the second argument to NumericUtils.toInteger
   * is its fallback value. Question and answer stay null when absent, and image IDs are gathered
   * from the question first, then the answer. An empty tagIds value gives an empty tag collection,
   * and the phase is set only when that parameter is present.
   */
  private static Card buildCardFromRequest(HttpServletRequest request, CardDaoImpl cardDaoImpl) {
    Card card = new Card();

    card.setId(NumericUtils.toInteger(request.getParameter("id"), null));
    card.setSubjectId(NumericUtils.toInteger(request.getParameter("subjectId"), null));

    String questionParam = request.getParameter("question");
    card.setQuestion(questionParam != null ? new CardText(questionParam) : null);
    String answerParam = request.getParameter("answer");
    card.setAnswer(answerParam != null ? new CardText(answerParam) : null);

    List<Integer> imageIds = extractImageIds(questionParam);
    imageIds.addAll(extractImageIds(answerParam));
    card.setImageIds(imageIds);

    Map<String, List<?>> questionMedia = parseMediaParam(request.getParameter("questionMedia"));
    Map<String, List<?>> answerMedia = parseMediaParam(request.getParameter("answerMedia"));
    @SuppressWarnings("unchecked")
    List<Integer> questionMediaIds = (List<Integer>) questionMedia.get("ids");
    @SuppressWarnings("unchecked")
    List<Integer> answerMediaIds = (List<Integer>) answerMedia.get("ids");
    card.getMedia().setMediaIds(questionMediaIds, answerMediaIds);
    @SuppressWarnings("unchecked")
    List<String> questionMediaTypes = (List<String>) questionMedia.get("types");
    @SuppressWarnings("unchecked")
    List<String> answerMediaTypes = (List<String>) answerMedia.get("types");
    card.getMedia().setMediaTypes(questionMediaTypes, answerMediaTypes);

    card.setFlipped(Boolean.parseBoolean(request.getParameter("swapped")));

    String tagsParam = request.getParameter("tagIds");
    Collection tags = Collections.emptyList();
    if (StringUtils.isNotEmpty(tagsParam)) {
      tags = TagUtils.parseTagIds(cardDaoImpl.getDatabaseContext().getTagDao(), tagsParam);
    }
    card.setTags(tags);

    String phaseParam = request.getParameter("phase");
    if (phaseParam != null) {
      card.setPhaseNo(NumericUtils.toInteger(phaseParam, 1));
    }
    return card;
  }

  /**
   * @param arg comma separated media entries, each a type character followed by the ID
   * @return types and ids found in given argument string
   */
  private static Map<String, List<?>> parseMediaParam(String arg) {
    Map<String, List<?>> ret = new HashMap<String, List<?>>();
    List<String> types = new ArrayList<String>();
    List<Integer> ids = new ArrayList<Integer>();
    if (arg != null) {
      // Splitting an empty string yields one empty element, hence the check on the first one. For
      // example, "x12,y7" gives types [x, y] and ids [12, 7], while "" gives two empty lists. An
      // entry whose remainder is not a number throws NumberFormatException, which is not caught
      // here.
      String[] mediaIdsString = arg.split(",");
      if (!"".equals(mediaIdsString[0])) {
        for (String media : mediaIdsString) {
          types.add(media.charAt(0) + "");
          ids.add(Integer.valueOf(media.substring(1)));
        }
      }
    }

    ret.put("types", types);
    ret.put("ids", ids);
    return ret;
  }

  /**
   * Collects the IDs of the card pictures linked in the given text.
   */
  private static List<Integer> extractImageIds(String textWithSetupImages) {
    List<Integer> imageIds = new ArrayList<Integer>();

    if (textWithSetupImages != null) {
      // Each search starts where the last one stopped, and a hit moves index past the prefix, so
      // the loop ends only when indexOf returns -1.
      int index = 0;
      do {
        index = textWithSetupImages.indexOf(pictureUrlPrefix, index);

        if (index >= 0) {
          // Test for quote before URL:
          int quoteIndex = textWithSetupImages.lastIndexOf('"', index);
          index += pictureUrlPrefixLength;

          if (quoteIndex >= 0) {
            // The ID runs up to the next ampersand, so a match with no later ampersand adds
            // nothing. For example, src="cardpicture?id=42&amp;w=1" yields 42.
            int ampIndex = textWithSetupImages.indexOf("&", index);

            if (ampIndex >= 0) {
              String idStr = textWithSetupImages.substring(index, ampIndex);

              try {
                Integer imageId = Integer.valueOf(idStr);
                log.debug("Found image ID: {}", imageId);
                imageIds.add(imageId);
              } catch (NumberFormatException e) {
                log.warn("Cannot get image ID: {}", idStr);
              }
            }
          }
        }
      } while (index >= 0);
    }

    return imageIds;
  }
}
