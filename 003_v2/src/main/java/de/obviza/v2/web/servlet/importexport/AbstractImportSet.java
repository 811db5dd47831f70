/*
 * Holds the cards of an import, identified by the ids in itemIds, together with their subjects,
 * and works out sort ranks and flipped-card links over them. Subclasses supply each card and its
 * question and answer texts through the three abstract lookups. Every other method relies on those
 * lookups, so they must return non-null values for each id in itemIds. getSortedCardContainers
 * ranks cards by several criteria, and matchFlippedPairs links cards whose texts mirror each
 * other.
 */
package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.comparator.SubjectSortComparator;
import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.CardText;
import de.obviza.v2.model.card.ImportableCard;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.web.servlet.importexport.comparator.ImportSetCardAnswerComparator;
import de.obviza.v2.web.servlet.importexport.comparator.ImportSetCardPhaseComparator;
import de.obviza.v2.web.servlet.importexport.comparator.ImportSetCardQuestionComparator;
import de.obviza.v2.web.servlet.importexport.comparator.ImportSetCardSubjectComparator;
import de.obviza.v2.web.servlet.importexport.comparator.ImportSetCardTagComparator;
import de.obviza.v2.web.servlet.importexport.comparator.ImportSetCreateDateSortComparator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractImportSet implements ImportSet {
  private static final Logger logger = LoggerFactory.getLogger(AbstractImportSet.class);

  /**
   * Ids in insertion order; subclasses append to this list and getAllItemIds hands out the same
   * list, so callers see later additions.
   */
  protected Collection<Integer> itemIds = new ArrayList<Integer>();
  /**
   * Keyed by subject id; a ConcurrentHashMap rejects null keys and values, so addSubject throws
   * for a subject without an id, and a second subject with the same id replaces the first.
   */
  private Map<Integer,Subject> subjects = new ConcurrentHashMap<Integer, Subject>();

  public Collection<Integer> getAllItemIds() {
    return itemIds;
  }

  public Map<Integer, Subject> getSubjects() {
    return subjects;
  }

  public void addSubject(Subject subject) {
    subjects.put(subject.getId(), subject);
  }

  public Subject getSubject(Integer subjectId) {
      return subjects.get(subjectId);
  }

  public void clear() { }

  /**
   * Copies the subjects into a new list on each call, so sorting it leaves the map untouched.
   */
  public List<Subject> getNewSortedSubjects() {
    List<Subject> subjectList = new ArrayList<Subject>();
    for (Subject subject : subjects.values()) {
      subjectList.add(subject);
    }
    Collections.sort(subjectList, new SubjectSortComparator());
    return subjectList;
  }

  /**
   * Passing QuerySet.ALL_SUBJECTS selects every card; any other id selects only cards with that
   * subject id. subjectId must not be null because equals is called on it.
   */
  protected List<CardSortContainer> collectCardsForSubject(Integer subjectId) {
    List<CardSortContainer> cards = new ArrayList<CardSortContainer>();
    for (Integer cardId : itemIds) {
        ImportableCard card = getImportableCard(cardId);
        // if all subjects are needed or the subject of current is needed
        if (subjectId.equals(QuerySet.ALL_SUBJECTS) || subjectId.equals(card.getSubjectId())) {
            cards.add(new CardSortContainer(cardId));
        }
    }
    return cards;
  }

  /**
   * Each pass sorts the same working list by one criterion and stores each container's 0-based
   * position in the matching field. The returned list is filled during the subject pass, so its
   * order is the subject order; the later create-date sort reorders only the working list.
   */
  public List<CardSortContainer> getSortedCardContainers(Integer subjectId) {
    List<CardSortContainer> sortedCardContainers = new ArrayList<CardSortContainer>();

    List<CardSortContainer> cardsWithFlippedToSort = collectCardsForSubject(subjectId);

    Collections.sort(cardsWithFlippedToSort, new ImportSetCardQuestionComparator(this, Collator.getInstance()));
    int order = 0;
    // Shared by the question and answer passes: non-flipped cards take ranks 0..k-1 in question
    // order, then flipped cards continue from k in answer order. Example: with A and C not flipped
    // and B flipped, question order A,B,C gives A=0 and C=1, and B then gets 2.
    int flippedOrder = 0;
    for (CardSortContainer cardContainer : cardsWithFlippedToSort) {
      cardContainer.setQuestionOrder(order++);
      // always set an order to non-flipped cards here. If the loop below doesn't find any cards to set, the order stays the same.
      if (!getImportableCard(cardContainer.getCardId()).isFlipped()) {
        cardContainer.setFlippedOrder(flippedOrder++);
      }
    }

    Collections.sort(cardsWithFlippedToSort, new ImportSetCardAnswerComparator(this, Collator.getInstance()));
    order = 0;
    for (CardSortContainer cardContainer : cardsWithFlippedToSort) {
      cardContainer.setAnswerOrder(order++);
      if (getImportableCard(cardContainer.getCardId()).isFlipped()) {
        cardContainer.setFlippedOrder(flippedOrder++);
      }
    }

    Collections.sort(cardsWithFlippedToSort, new ImportSetCardTagComparator(this, Collator.getInstance()));
    order = 0;
    for (CardSortContainer cardContainer : cardsWithFlippedToSort) {
      cardContainer.setTagsOrder(order++);
    }

    Collections.sort(cardsWithFlippedToSort, new ImportSetCardPhaseComparator(this));
    order = 0;
    for (CardSortContainer cardContainer : cardsWithFlippedToSort) {
      cardContainer.setPhaseOrder(order++);
    }

    Collections.sort(cardsWithFlippedToSort, new ImportSetCardSubjectComparator(this));
    order = 0;
    for (CardSortContainer cardContainer : cardsWithFlippedToSort) {
      cardContainer.setSubjectOrder(order++);
      sortedCardContainers.add(cardContainer);
    }

    Collections.sort(cardsWithFlippedToSort, new ImportSetCreateDateSortComparator(this));
    order = 0;
    for (CardSortContainer cardContainer : cardsWithFlippedToSort) {
      cardContainer.setCreateDateOrder(order++);
    }

     return sortedCardContainers;
  }

  /**
   * Compares each card with every other card of the same subject. When two cards have question and
   * answer swapped, each gets a flipped reference to the other; e.g. card 1 'dog'/'Hund' and card
   * 2 'Hund'/'dog' link 1 to 2 and 2 to 1. Each pair is found twice, and when several cards match,
   * the last match visited wins.
   */
  public void matchFlippedPairs() {
    logger.info("Matching flipped pairs...");
    for (Integer cardId : itemIds) {
      ImportableCard card = getImportableCard(cardId);
      String question = getQuestionText(cardId).getText();
      String answer = getAnswerText(cardId).getText();
      Integer subjectId = card.getSubjectId();
      for (Integer paringCardId : itemIds) {
        ImportableCard pairingCard = getImportableCard(paringCardId);
        // Identity check keeps a card from being compared with itself.
        if (card != pairingCard) {
          if (subjectId.equals(pairingCard.getSubjectId())) {
            String pairingQuestion = getQuestionText(paringCardId).getText();
            String pairingAnswer = getAnswerText(paringCardId).getText();
            if (question.equals(pairingAnswer) && answer.equals(pairingQuestion)) {
              card.setFlippedCard(new Card(pairingCard.getId()));
              pairingCard.setFlippedCard(new Card(cardId));
            }
          }
        }
      }
    }

    logger.info("Finished matching flipped paris.");
  }

  public abstract ImportableCard getImportableCard(Integer cardId);

  public abstract CardText getQuestionText(Integer cardId);

  public abstract CardText getAnswerText(Integer cardId);    

}
