/*
 * Every public method ends in the private close(AutoCloseable, boolean), which skips null and
 * catches any Exception, so one failing close never stops the next one. The flag only decides
 * whether the failure is logged. closeAll and closeConnection just forward to close.
 */
package de.obviza.util.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null-safe closing of JDBC resources. The close methods log a failure as a warning, the
 * closeQuietly methods ignore it. Several resources are closed result set first, connection last.
 */
public final class JdbcUtils {

	private static final Logger logger = LoggerFactory.getLogger(JdbcUtils.class);

	private JdbcUtils() {
	}

	public static void close(ResultSet rs) {
		close(rs, false);
	}

	public static void close(Statement stmt) {
		close(stmt, false);
	}

	public static void close(Connection con) {
		close(con, false);
	}

	public static void close(Statement stmt, ResultSet rs) {
		close(rs);
		close(stmt);
	}

	public static void close(Connection con, Statement stmt) {
		close(stmt);
		close(con);
	}

	public static void close(Connection con, Statement stmt, ResultSet rs) {
		// Each resource closes before the one it came from. A failure in one step is caught inside
		// close, so the later steps still run.
		close(rs);
		close(stmt);
		close(con);
	}

	public static void closeQuietly(ResultSet rs) {
		close(rs, true);
	}

	public static void closeQuietly(Statement stmt) {
		close(stmt, true);
	}

	public static void closeQuietly(Connection con) {
		close(con, true);
	}

	public static void closeQuietly(Statement stmt, ResultSet rs) {
		closeQuietly(rs);
		closeQuietly(stmt);
	}

	public static void closeQuietly(Connection con, Statement stmt) {
		closeQuietly(stmt);
		closeQuietly(con);
	}

	public static void closeQuietly(Connection con, Statement stmt, ResultSet rs) {
		closeQuietly(rs);
		closeQuietly(stmt);
		closeQuietly(con);
	}

	public static void closeAll(Connection con, Statement stmt) {
		close(con, stmt);
	}

	public static void closeAll(Connection con, Statement stmt, ResultSet rs) {
		close(con, stmt, rs);
	}

	public static void closeConnection(Connection con) {
		close(con);
	}

	/**
	 * Taking AutoCloseable lets result sets, statements and connections share one path. Catching
	 * Exception covers everything AutoCloseable.close declares.
	 */
	private static void close(AutoCloseable resource, boolean quietly) {
		if (resource == null) {
			return;
		}
		try {
			resource.close();
		} catch (Exception e) {
			if (!quietly) {
				logger.warn("Cannot close " + resource.getClass().getSimpleName(), e);
			}
		}
	}
}
