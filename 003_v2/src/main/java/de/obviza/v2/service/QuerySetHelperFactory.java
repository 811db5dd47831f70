/*
 * Creates a new QuerySetHelper on every call; no instance is cached or shared.
 */
package de.obviza.v2.service;

import de.obviza.v2.model.QuerySetCriteria;
import de.obviza.v2.model.user.User;

public class QuerySetHelperFactory {

    public static QuerySetHelper create(User user, QuerySetCriteria criteria) {
        return new QuerySetHelper(user, criteria);
    }
}
