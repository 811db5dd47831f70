/*
 * Holds one user's account data, phase map and settings for the rest of the program. The
 * constructors fill the fields directly, and the phases constructor delegates to the plain one
 * first. Equality and hashing both rest only on the inherited id.
 */
package de.obviza.v2.model.user;

import de.obviza.util.EncodingUtils;
import de.obviza.v2.model.AbstractPersistentEntity;
import de.obviza.v2.model.Phase;

import java.util.Map;

/**
 * A user of the application with its phases and settings. Users are equal when their ids are.
 */
public class User extends AbstractPersistentEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private String password;
	private boolean admin;
	private boolean passwordChanged;
	private Map<Integer, Phase> phases;
	private UserSetting setting;

	public User() {
	}

	public User(Integer id, String name, String password, boolean admin, boolean passwordChanged) {
		this.id = id;
		this.name = name;
		this.password = password;
		this.admin = admin;
		this.passwordChanged = passwordChanged;
	}

	public User(Integer id, String name, String password, Map<Integer, Phase> phases, boolean admin,
			boolean passwordChanged) {
		// Sets the five common fields first, so the phases map is the only thing this constructor
		// adds.
		this(id, name, password, admin, passwordChanged);
		this.phases = phases;
	}

	public String getName() {
		return name;
	}

	/** The name, as the pages read it (authUser.userName). */
	public String getUserName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** False when the stored password is the hash of the empty password. */
	public boolean isWithPassword() {
		// A null password also counts as no password. The comparison ignores case, so a stored
		// hash that differs only in letter case still counts as empty.
		return password != null && !password.equalsIgnoreCase(EncodingUtils.hashPassword(""));
	}

	public boolean isAdmin() {
		return admin;
	}

	public boolean isPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged(boolean passwordChanged) {
		this.passwordChanged = passwordChanged;
	}

	public Map<Integer, Phase> getPhases() {
		return phases;
	}

	public void setPhases(Map<Integer, Phase> phases) {
		this.phases = phases;
	}

	public UserSetting getSetting() {
		return setting;
	}

	public void setSetting(UserSetting setting) {
		this.setting = setting;
	}

	@Override
	public boolean equals(Object obj) {
		// A user whose id is null equals only itself, so two unsaved users are never equal.
		return obj == this || obj instanceof User && id != null && id.equals(((User) obj).id);
	}

	@Override
	public int hashCode() {
		// Returns 0 for a null id. The hash changes once an id is set, so don't set it while the
		// user sits in a hash-based collection.
		return id != null ? id.hashCode() : 0;
	}
}
