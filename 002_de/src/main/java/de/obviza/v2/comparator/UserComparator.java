package de.obviza.v2.comparator;

import de.obviza.v2.model.user.User;

import java.text.Collator;
import java.util.Comparator;

/**
 * Sorts users by name in the order of the default locale; users without name come last.
 */
public class UserComparator implements Comparator<User> {

	private static final UserComparator instance = new UserComparator();

	private final Collator collator = Collator.getInstance();

	public static UserComparator getInstance() {
		return instance;
	}

	public int compare(User u1, User u2) {
		return Comparator.nullsLast(collator).compare(u1.getName(), u2.getName());
	}
}
