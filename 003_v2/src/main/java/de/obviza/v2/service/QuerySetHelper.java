package de.obviza.v2.service;

import com.google.common.collect.Lists;

import de.obviza.util.DateTimeUtils;
import de.obviza.v2.model.DuenessContainer;
import de.obviza.v2.model.QuerySet;
import de.obviza.v2.model.QuerySetCriteria;
import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.user.User;
import de.obviza.v2.persistence.dao.CardDaoImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Builds the query set a practice or card list asks for: the due cards (as the DAO selects them),
 * the new cards (activation), all cards (storage) or the cards created in a time span (special),
 * narrowed by card ids, tags and swapped side, most overdue first, at most maxCount.
 */
public class QuerySetHelper {

    private final User user;
    private QuerySetCriteria criteria;

    public QuerySetHelper(User user, QuerySetCriteria criteria) {
        this.user = user;
        this.criteria = criteria;
    }

    public void setCriteria(QuerySetCriteria criteria) {
        this.criteria = criteria;
    }

    public QuerySet createQuerySet() {
        CardDaoImpl cardDao = CardDaoImpl.forUser(user);
        Calendar now = DateTimeUtils.now();
        criteria.setPhaseDurations(user.getPhases());

        List<DuenessContainer> candidates;
        if (criteria.getDueMode() == QuerySetCriteria.DueMode.DUE) {
            // ALL_SUBJECTS gives no subject condition
            Collection<Subject> subjects = Lists.newArrayList(new Subject(criteria.getSubjectId()));
            candidates = cardDao.getDueQuerySet(subjects, true, now).getCards();
        } else {
            candidates = new ArrayList<DuenessContainer>();
            for (Integer cardId : cardDao.getCardIdsBySubject(criteria.getSubjectId())) {
                DuenessContainer container = new DuenessContainer(cardId, 0.0);
                container.calculate(user, now.getTime());
                candidates.add(container);
            }
        }

        List<DuenessContainer> cards = new ArrayList<DuenessContainer>();
        for (DuenessContainer container : candidates) {
            if (matches(cardDao.getCard(container.getCardId()))) {
                cards.add(container);
            }
        }
        Collections.sort(cards);
        Integer maxCount = criteria.getMaxCount();
        if (maxCount != null && cards.size() > maxCount) {
            cards = cards.subList(0, maxCount);
        }

        QuerySet querySet = new QuerySet(cards);
        querySet.setCriteria(criteria);
        return querySet;
    }

    private boolean matches(Card card) {
        List<Integer> cardIds = criteria.getCardIds();
        if (cardIds != null && !cardIds.isEmpty() && !cardIds.contains(card.getId())) {
            return false;
        }
        // activation practices the cards not yet learned
        if (criteria.isActivation() && card.getPhaseNo() != 0) {
            return false;
        }
        return CardService.matchesPhaseCriteria(card, criteria) && CardService.matchesTags(card, criteria)
                && CardService.matchesFlipped(card, criteria);
    }
}
