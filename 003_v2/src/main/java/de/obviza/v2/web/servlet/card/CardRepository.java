/*
 * Ranks a user's cards under several sort keys, so that each container holds its position under
 * every key. Both methods sort the same container list again and again, and after each sort they
 * write each container's index into the matching order field. They end with a shared flipped order
 * in which unflipped cards come first by subject and flipped cards follow by question.
 * loadSortedCards covers a subject selection and reports progress steps. sortDuenessCards covers a
 * given list of due cards and computes only the keys its flags request.
 */
package de.obviza.v2.web.servlet.card;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.DateTimeUtils;
import de.obviza.v2.comparator.card.CardAnswerSortComparator;
import de.obviza.v2.comparator.card.CardCreateDateSortComparator;
import de.obviza.v2.comparator.card.CardDueDateSortComparator;
import de.obviza.v2.comparator.card.CardPhaseSortComparator;
import de.obviza.v2.comparator.card.CardQuestionSortComparator;
import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.comparator.card.CardSubjectSortComparator;
import de.obviza.v2.comparator.card.CardTagsSortComparator;
import de.obviza.v2.exception.ApplicationException;
import de.obviza.v2.model.DuenessContainer;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CardRepository {

	/**
	 * Loads the containers for the given subjects and fills every order field; the returned
	 * collection is in question order.
	 */
	public static Collection<CardSortContainer> loadSortedCards(User user, Collection<Integer> subjectIds, Date today, boolean[] searchItems) {
		
		CardDaoImpl cardDao = CardDaoImpl.forUser(user);
		Collection<CardSortContainer> result = new ArrayList<CardSortContainer>();
		
		try {
			List<CardSortContainer> cardsList = cardDao.getSortContainers(subjectIds);
			LoadingProgress lp = LoadingProgress.getInstance();
			lp.setLoadingStage("progress.select.sort");
			// The stage runs from step 0 to 14: step 0 right below, step 1 after the answer sort,
			// two steps around each of the six later sorts (2 to 13), and step 14 at the end.
			lp.setLoadingStageMaxStep(14);
			
			int stepIndex = 0, sortedIndex = 0;
			lp.setLoadingStageStep(stepIndex++);

			// sort by answer
			Collections.sort(cardsList, new CardAnswerSortComparator(cardDao, Collator.getInstance()));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			// After each sort the list index becomes the rank; the card sorted third by answer
			// gets answer order 2.
			for (CardSortContainer container : cardsList) {
				container.setAnswerOrder(sortedIndex++);
			}
			
			// sort by tags
			lp.setLoadingStageStep(stepIndex++);
			Collections.sort(cardsList, new CardTagsSortComparator(cardDao, Collator.getInstance()));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setTagsOrder(sortedIndex++);
			}
			
			// sort by create date
			lp.setLoadingStageStep(stepIndex++);
			Collections.sort(cardsList, new CardCreateDateSortComparator(cardDao));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setCreateDateOrder(sortedIndex++);
			}

			// sort by due date
			lp.setLoadingStageStep(stepIndex++);
			Collections.sort(cardsList, new CardDueDateSortComparator(cardDao, today));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setDueDateOrder(sortedIndex++);
			}

			// sort by phase
			lp.setLoadingStageStep(stepIndex++);
			Collections.sort(cardsList, new CardPhaseSortComparator(cardDao));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setPhaseOrder(sortedIndex++);
			}
			
			// sort by subject
			lp.setLoadingStageStep(stepIndex++);
			Collections.sort(cardsList, new CardSubjectSortComparator(cardDao, Collator.getInstance()));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			// flippedIndex is shared with the question pass. Unflipped cards take 0, 1, ... in
			// subject order here, and flipped cards continue the count in question order below.
			// With two unflipped cards and one flipped card, the flipped one gets 2.
			int flippedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setSubjectOrder(sortedIndex++);
            	
            	// set flipped order
            	Card card = cardDao.getCard(container.getCardId());
            	if (!card.isFlipped()) {
            		container.setFlippedOrder(flippedIndex++);
            	}
			}
			
			// sort by question
			lp.setLoadingStageStep(stepIndex++);
			Collections.sort(cardsList, new CardQuestionSortComparator(cardDao, Collator.getInstance()));
			lp.setLoadingStageStep(stepIndex++);
			sortedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setQuestionOrder(sortedIndex++);
            	
            	// set flipped order
            	Card card = cardDao.getCard(container.getCardId());
            	if (card.isFlipped()) {
            		container.setFlippedOrder(flippedIndex++);
            	}

            	// Containers are collected during the last pass, so the result follows question
            	// order.
            	result.add(container);
			}
			
			lp.setLoadingStageStep(stepIndex++);
			return result;
		} catch (ApplicationException e) {
			// The method declares no exception, so ApplicationException is unchecked; failures
			// leave wrapped in a new one with a fixed message.
			throw new ApplicationException("Cannot get item list", e); //$NON-NLS-1$
		}
	
	}

	
	/**
	 * Flags 2, 4, 5, 6 and 7 switch on the answer, tags, create date, due date and phase ranks, so
	 * the array needs at least eight entries. Subject, question and flipped order are always
	 * computed. Containers are built from the dueness list's card ids, and the result follows
	 * question order.
	 */
	public static Collection<CardSortContainer> sortDuenessCards(User user, List<DuenessContainer> duenessCards, boolean searchItems[]) {
		CardDaoImpl cardDao = CardDaoImpl.forUser(user);
		Collection<CardSortContainer> result = new ArrayList<CardSortContainer>();
		
		List<CardSortContainer> cardsList = new ArrayList<CardSortContainer>();
		for (DuenessContainer duenessCard : duenessCards) {
			cardsList.add(new CardSortContainer(duenessCard.getCardId()));
		}
		
		try {
			// i starts at 0 for the answer pass and is reset before each later pass.
			int i = 0;

			// sort by answer
			if (searchItems[2]) {
				Collections.sort(cardsList, new CardAnswerSortComparator(cardDao, Collator.getInstance()));
				for (CardSortContainer container : cardsList) {
					container.setAnswerOrder(i++);
				}
			}
			
			
			// sort by tags
			if(searchItems[4]) {
				Collections.sort(cardsList, new CardTagsSortComparator(cardDao, Collator.getInstance()));
				i = 0;
				for (CardSortContainer container : cardsList) {
					container.setTagsOrder(i++);
				}
			}

			// sort by create date
			if(searchItems[5]) {
				Collections.sort(cardsList, new CardCreateDateSortComparator(cardDao));
				i = 0;
				for (CardSortContainer container : cardsList) {
					container.setCreateDateOrder(i++);
				}
			}

			// sort by due date
			if(searchItems[6]) {
				// Today is read only when the due-date rank is requested.
				Date today = DateTimeUtils.getToday().getTime();
				Collections.sort(cardsList, new CardDueDateSortComparator(cardDao, today));
				i = 0;
				for (CardSortContainer container : cardsList) {
					container.setDueDateOrder(i++);
				}
			}
			
			// sort by phase
			if(searchItems[7]) {
				Collections.sort(cardsList, new CardPhaseSortComparator(cardDao));
				i = 0;
				for (CardSortContainer container : cardsList) {
					container.setPhaseOrder(i++);
				}
			}
			
			// sort by subject
			Collections.sort(cardsList, new CardSubjectSortComparator(cardDao, Collator.getInstance()));
			i = 0;
			int flippedIndex = 0;
			for (CardSortContainer container : cardsList) {
				container.setSubjectOrder(i++);

				// set flipped order
				 Card card = cardDao.getCard(container.getCardId());
				 if (!card.isFlipped()) {
					 container.setFlippedOrder(flippedIndex++);
				 }
			}
			
			// sort by question
			Collections.sort(cardsList, new CardQuestionSortComparator(cardDao, Collator.getInstance()));
			i = 0;
			for (CardSortContainer container : cardsList) {
				container.setQuestionOrder(i++);
				
				// set flipped order
				Card card = cardDao.getCard(container.getCardId());
				if (card.isFlipped()){
					container.setFlippedOrder(flippedIndex++);
				}
				
				result.add(container);
			}
			
			return result;
		} catch (ApplicationException e) {
			throw new ApplicationException("Cannot get item list", e); //$NON-NLS-1$
		}
	
	}

}
