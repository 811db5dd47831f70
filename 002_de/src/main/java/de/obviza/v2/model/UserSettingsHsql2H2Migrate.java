/*
 * All work happens in the constructor. It checks for the HSQL script, opens the old database
 * through DriverManager and the new one through the context's data source, then copies the
 * usersettings rows and then the userphases rows of the one user. A failure is logged, not thrown,
 * so creating the object never fails the caller.
 */
package de.obviza.v2.model;

import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.config.LocalConfig;
import de.obviza.v2.persistence.dao.DatabaseContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a user's settings and phases from the old HSQL common database (common.script in the
 * database directory) into the H2 database. Without the old database nothing is copied.
 */
public class UserSettingsHsql2H2Migrate {

	private static final Logger logger = LoggerFactory.getLogger(UserSettingsHsql2H2Migrate.class);

	public UserSettingsHsql2H2Migrate(DatabaseContext context, int userId) {
		File commonDb = new File(LocalConfig.getInstance().getActualDatabaseDirectory(), "common");
		// No script file means nothing to migrate, and then no connection is opened at all.
		if (!new File(commonDb.getPath() + ".script").exists()) {
			return;
		}
		Connection hsql = null;
		Connection h2 = null;
		try {
			// Loads the HSQL driver class so DriverManager finds it for the jdbc:hsqldb URL.
			Class.forName("org.hsqldb.jdbcDriver");
			hsql = DriverManager.getConnection("jdbc:hsqldb:file:" + commonDb.getPath(), "sa", "");
			h2 = context.getDataSource().getConnection();
			copy(hsql, h2, userId, "SELECT userid, lastsubjectused, timebudget, repeatanswer, logins, creationdate, autoloadnextcard FROM usersettings WHERE userid = ?",
					"INSERT INTO usersettings (userid, lastsubjectused, timebudget, repeatanswer, logins, creationdate, autoloadnextcard) VALUES (?, ?, ?, ?, ?, ?, ?)");
			copy(hsql, h2, userId, "SELECT phaseid, userid, duration FROM userphases WHERE userid = ?",
					"INSERT INTO userphases (phaseid, userid, duration) VALUES (?, ?, ?)");
		} catch (Exception e) {
			logger.error("Cannot migrate the settings of user " + userId, e);
		} finally {
			// Both connections are closed whatever happened. The quiet variant keeps a close
			// failure from replacing the logged error.
			JdbcUtils.closeQuietly(hsql);
			JdbcUtils.closeQuietly(h2);
		}
	}

	/** Inserts every row the query selects for the user, column by column in the same order. */
	private static void copy(Connection from, Connection to, int userId, String select, String insert) throws SQLException {
		PreparedStatement query = null;
		PreparedStatement update = null;
		ResultSet rs = null;
		try {
			query = from.prepareStatement(select);
			query.setInt(1, userId);
			rs = query.executeQuery();
			update = to.prepareStatement(insert);
			// The insert must list its columns in the same number and order as the select, because
			// values are matched by position only: column 3 of a row becomes parameter 3.
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= columns; i++) {
					update.setObject(i, rs.getObject(i));
				}
				// One insert per selected row. Any SQL error, a duplicate key included, ends the
				// copy and reaches the constructor's catch.
				update.executeUpdate();
			}
		} finally {
			JdbcUtils.closeQuietly(rs);
			JdbcUtils.closeQuietly(query);
			JdbcUtils.closeQuietly(update);
		}
	}
}
