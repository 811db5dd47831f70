/*
 * Stores and reads per-user settings rows in the usersettings table, keyed by userId. Each method
 * gets its own connection from the inherited data source and runs one statement. It logs any
 * SQLException instead of throwing it, and closes resources through JdbcUtils in finally.
 * getOrCreate reads a user's row through loadByUser and, when none is found, inserts a row holding
 * only the userId and reads it again. findAll, updateAll and resetFlags touch just the three
 * practice flags.
 */
package de.obviza.v2.persistence.dao.jdbc.user;

import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.model.user.User;
import de.obviza.v2.model.user.UserSetting;
import de.obviza.v2.persistence.dao.jdbc.generic.GenericJdbcDao;
import de.obviza.v2.persistence.dao.user.UserSettingDao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserSettingJdbcDao extends GenericJdbcDao<UserSetting, Integer> implements
		UserSettingDao {

	public UserSettingJdbcDao() {
		super(UserSetting.class);
	}

	@Override
	public List<UserSetting> findAll() {
		// Only userId and the three flags are selected, so each returned UserSetting has no id and
		// leaves the other settings unset.
		String query = "SELECT userId, "
				+ "require_equal_answers, "
				+ "allow_move_to_higher_phase, "
				+ "allow_edit_during_practice "
				+ "FROM usersettings";
		UserSetting userSetting = null;
		List<UserSetting> userSettings = new ArrayList<UserSetting>();
		
		// Database objects
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			// newly obtain connection each time
			con = getDataSource().getConnection();
			
			pstmt = con.prepareStatement(query);
			rs = pstmt.executeQuery();
			
			while (rs.next()) {
				userSetting = new UserSetting();	
				// A throwaway User carries the column value on to setUserId.
				User dummyUser = new User();
				dummyUser.setId(rs.getInt("userId"));
				userSetting.setUserId(dummyUser.getId());				
				userSetting.setRequireEqualAnswers(rs.getBoolean("require_equal_answers"));
				userSetting.setAllowMoveToHigherPhase(rs.getBoolean("allow_move_to_higher_phase"));
				userSetting.setAllowEditDuringPractice(rs.getBoolean("allow_edit_during_practice"));
				userSettings.add(userSetting);
			}
			
		} catch (SQLException e) {
			// On failure the list built so far is returned, so an error mid-read yields a partial
			// or empty list rather than an exception.
			logger.error(e.getMessage(), e);
		} finally {
			JdbcUtils.close(con, pstmt, rs);
		}
		
		return userSettings;
	}

	public UserSetting getOrCreate(User user) {
		UserSetting userSetting = loadByUser(user);
		
		// loadByUser sets the id only when a row was found, so null means no row, or a failed
		// read, since errors are only logged.
		if (userSetting.getId() == null) {
			// does not exist yet -> insert
			String query = "INSERT INTO usersettings (userId) VALUES (?)";

			// Database objects
			Connection con = null;
			PreparedStatement pstmt = null;

			try {
				// newly obtain connection each time
				con = getDataSource().getConnection();
				
				pstmt = con.prepareStatement(query);
				pstmt.setLong(1, user.getId());
				pstmt.execute();
				
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			} finally {
				JdbcUtils.close(con, pstmt);
			}
			// Reloading picks up whatever values the table gave the new row. If the insert failed,
			// this load again finds nothing and the result has a null id and only userId set.
			userSetting = loadByUser(user);
		}
		
		return userSetting;
	}

	private UserSetting loadByUser(User user) {
		// userId is set before querying so that even the not-found result names its user.
		UserSetting setting = new UserSetting();
		setting.setUserId(user.getId());
		String query = "SELECT * FROM usersettings WHERE userId = ?";
		
		// Database objects
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			// newly obtain connection each time
			con = getDataSource().getConnection();
			
			pstmt = con.prepareStatement(query);
			pstmt.setLong(1, user.getId());
			rs = pstmt.executeQuery();
			
			if (rs.next()) {
				String displayLanguage = rs.getString("display_language");
				setting.setDisplayLanguage(displayLanguage);
				setting.setLibraryColumns(rs.getString("library_columns"));
				setting.setLibraryFontSize(rs.getInt("library_font_size"));
				setting.setLibraryLineHeight(rs.getInt("library_line_height"));
				setting.setRequireEqualAnswers(rs.getBoolean("require_equal_answers"));
				setting.setRepeatCorrectAnswerMode(rs.getInt("repeat_correct_answer_mode"));
				setting.setAcceleratePractice(rs.getBoolean("accelerate_practice"));
				setting.setBackToInitialPhase(rs.getBoolean("back_to_initial_phase"));
				setting.setBackupReminderEnabled(rs.getBoolean("backup_reminder_enabled"));
				setting.setAllowMoveToHigherPhase(rs.getBoolean("allow_move_to_higher_phase"));
				setting.setAllowEditDuringPractice(rs.getBoolean("allow_edit_during_practice"));
				// getInt returns 0 for SQL NULL, so wasNull tells a missing value apart: NULL
				// becomes -1, while a stored 7 stays 7.
				int lastSubjectUsed = rs.getInt("lastsubjectused");
				setting.setLastUsedSubjectId(rs.wasNull() ? -1 : lastSubjectUsed);
				// Using the user's id as the setting's id marks the row as found, which
				// getOrCreate relies on.
				setting.setId(user.getId());
				
				// A null, empty or literal "null" language falls back to the language of the
				// configured locale, e.g. a locale of de_DE gives "de".
				if (displayLanguage == null || displayLanguage.equals("") || displayLanguage.equals("null")) {
					setting.setDisplayLanguage(LocalConfig.getInstance().getLocale().getLanguage()); 
				}
				
				
				if (setting.getLastUsedSubjectId() == null) {
					setting.setLastUsedSubjectId(-1);
				}
			}

			
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			JdbcUtils.close(con, pstmt, rs);
		}
		
		return setting;
	}

	@Override
	public UserSetting update(UserSetting setting) {
		// Writes all eleven columns and matches the row by userId, not by id. If no row matches,
		// nothing changes and the setting is still returned as passed in.
		String query = "UPDATE usersettings SET display_language = ?, library_columns = ?, library_font_size = ?, "
				+ "library_line_height = ?, require_equal_answers = ?, repeat_correct_answer_mode = ?, "
				+ "accelerate_practice = ?, back_to_initial_phase = ?, backup_reminder_enabled = ?, "
				+ "allow_move_to_higher_phase = ?, allow_edit_during_practice = ? "
				+ " WHERE userId = ?";

		// Database objects
		Connection con = null;
		PreparedStatement pstmt = null;
		
		try {
			// newly obtain connection each time
			con = getDataSource().getConnection();
			
			pstmt = con.prepareStatement(query);
			pstmt.setString(1, setting.getDisplayLanguage());
			pstmt.setString(2, setting.getLibraryColumns());
			pstmt.setInt(3, setting.getLibraryFontSize());
			pstmt.setInt(4, setting.getLibraryLineHeight());
			pstmt.setBoolean(5, setting.isRequireEqualAnswers());
			pstmt.setInt(6, setting.getRepeatCorrectAnswerMode());
			pstmt.setBoolean(7, setting.isAcceleratePractice());
			pstmt.setBoolean(8, setting.isBackToInitialPhase());
			pstmt.setBoolean(9, setting.isBackupReminderEnabled());
			pstmt.setBoolean(10, setting.isAllowMoveToHigherPhase());
			pstmt.setBoolean(11, setting.isAllowEditDuringPractice());
			pstmt.setLong(12, setting.getUserId());
			pstmt.executeUpdate();
			
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			JdbcUtils.close(con, pstmt);
		}
		
		return setting;
	}

	/**
	 * Queues one UPDATE per setting on a single statement and sends them as one batch, changing
	 * only the three flags. An empty collection sends an empty batch. The same collection is
	 * returned.
	 */
	public Collection<UserSetting> updateAll(Collection<UserSetting> userSetting) {
		String query = "UPDATE usersettings SET require_equal_answers = ?, allow_move_to_higher_phase = ?, "
				+ "allow_edit_during_practice = ? "
				+ "WHERE userId = ?";
		
		// Database objects
		Connection con = null;
		PreparedStatement pstmt = null;
		
		try {
			// newly obtain connection each time
			con = getDataSource().getConnection();
			
			pstmt = con.prepareStatement(query);
			
			for (UserSetting setting : userSetting) {
				pstmt.setBoolean(1, setting.isRequireEqualAnswers());
				pstmt.setBoolean(2, setting.isAllowMoveToHigherPhase());
				pstmt.setBoolean(3, setting.isAllowEditDuringPractice());
				pstmt.setLong(4, setting.getUserId());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			JdbcUtils.close(con, pstmt);
		}
		
		return userSetting;
	}

	public void resetFlags() {
		// With no WHERE clause, this sets all three flags to false on every row in the table.
		String query = "UPDATE usersettings SET require_equal_answers = ?, allow_move_to_higher_phase = ?, allow_edit_during_practice = ?";

		// Database objects
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			// newly obtain connection each time
			con = getDataSource().getConnection();

			pstmt = con.prepareStatement(query);
			pstmt.setBoolean(1, false);
			pstmt.setBoolean(2, false);
			pstmt.setBoolean(3, false);
			pstmt.execute();

		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
		} finally {
			JdbcUtils.close(con, pstmt);
		}
	}
}
