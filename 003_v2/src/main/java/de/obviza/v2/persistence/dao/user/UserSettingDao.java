package de.obviza.v2.persistence.dao.user;

import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.generic.GenericDao;

import java.util.Collection;

public interface UserSettingDao extends GenericDao<UserSetting, Integer> {

	/**
	 * @return UserSetting either determined by the user or a default UserSetting
	 *         if no specific UserSetting is present.
	 */
	UserSetting getOrCreate(User user);

	/**
	 * Writes only the three practice flags and returns the same collection.
	 */
	Collection<UserSetting> updateAll(Collection<UserSetting> settings);
	
	/**
	 * Sets the flags to false for all users.
	 */
	void resetFlags();
	

}
