package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.ImportableCard;

import java.util.HashMap;
import java.util.Map;

public class CachedImportSet extends AbstractImportSet {

  private final Map<Integer, ImportableCard> cards = new HashMap<Integer, ImportableCard>();
  private final Map<Integer, CardText> questionTexts = new HashMap<Integer, CardText>();
  private final Map<Integer, CardText> answerTexts = new HashMap<Integer, CardText>();

  /**
   * Always returns a cached version of an importable card for this id.
   */
  @Override
  public ImportableCard getImportableCard(Integer cardId) {
    return cards.get(cardId);
  }

  public void addCard(ImportableCard importableCard) {
    cards.put(importableCard.getId(), importableCard);
  }

  /**
   * Adds or replace a cached version of an importable card for this id.
   */
  public void putCard(Integer cardId, ImportableCard importableCard) {
    cards.put(cardId, importableCard);
  }

  /**
   * Removes a cached version of an importable card for this id.
   */
  public void removeCard(Integer cardId) {
    cards.remove(cardId);
  }

  @Override
  public CardText getQuestionText(Integer cardId) {
    return questionTexts.get(cardId);
  }

  public void putQuestionText(Integer importableCardId, CardText cardText) {
    questionTexts.put(importableCardId, cardText);
  }

  public void removeQuestionText(Integer importableCardId) {
    questionTexts.remove(importableCardId);
  }

  @Override
  public CardText getAnswerText(Integer cardId) {
    return answerTexts.get(cardId);
  }

  public void putAnswerText(Integer importableCardId, CardText cardText) {
    answerTexts.put(importableCardId, cardText);
  }

  public void removeAnswerText(Integer importableCardId) {
    answerTexts.remove(importableCardId);
  }

  public void addCardWithTexts(ImportableCard importableCard, CardText questionText, CardText answerText) {
    Integer cardId = importableCard.getId();
    putQuestionText(cardId, questionText);
    putAnswerText(cardId, answerText);
    putCard(cardId, importableCard);
    itemIds.add(cardId);
  }

  public String getSubjectHtml2(Integer cardId) {
    return ((CardData)getImportableCard(cardId)).getSubjectHtml();
  }

  public String getTagsText(Integer cardId) {
    return getImportableCard(cardId).getTagsString();
  }

  /**
   * Returns phaseNo of an item with ID "cardId"
   * @param cardId to get phase number of
   * @return phase number of an item with ID "cardId"
   */
  public Integer getPhaseNumber(Integer cardId) {
    return getImportableCard(cardId).getPhaseNo();
  }

  @Override
  public void clear() {
    cards.clear();
    questionTexts.clear();
    answerTexts.clear();
  }

}
