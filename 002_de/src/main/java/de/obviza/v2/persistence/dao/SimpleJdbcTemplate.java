package de.obviza.v2.persistence.dao;

import de.obviza.util.sql.JdbcUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Runs SQL on a data source: each call takes its own connection, and a query hands its
 * connection to the returned result set, which closes it.
 */
public class SimpleJdbcTemplate {

	protected DataSource dataSource;

	public SimpleJdbcTemplate(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @param args the values of the "?" parameters, or null
	 */
	protected QuietResultSet query(String sql, Object[] args) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(sql);
			setParameters(statement, args);
			return new QuietResultSet(connection, statement, statement.executeQuery());
		} catch (SQLException e) {
			JdbcUtils.closeQuietly(connection, statement);
			throw new DataAccessException("DATABASE ERROR: " + sql, e);
		}
	}

	/**
	 * @return the number of rows changed
	 */
	protected int update(String sql, Object[] args) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = dataSource.getConnection();
			statement = connection.prepareStatement(sql);
			setParameters(statement, args);
			return statement.executeUpdate();
		} catch (SQLException e) {
			throw new DataAccessException("DATABASE ERROR: " + sql, e);
		} finally {
			JdbcUtils.closeQuietly(connection, statement);
		}
	}

	protected void execute(String sql) {
		Connection connection = null;
		Statement statement = null;
		try {
			connection = dataSource.getConnection();
			statement = connection.createStatement();
			statement.execute(sql);
		} catch (SQLException e) {
			throw new DataAccessException("DATABASE ERROR: " + sql, e);
		} finally {
			JdbcUtils.closeQuietly(connection, statement);
		}
	}

	/**
	 * Inserts one row.
	 *
	 * @param columns comma separated column names, one for each value
	 * @return the number of rows inserted
	 */
	protected int insert(String table, String columns, Object[] values) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(columns).append(") VALUES (");
		for (int i = 0; i < values.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		return update(sql.append(")").toString(), values);
	}

	private static void setParameters(PreparedStatement statement, Object[] args) throws SQLException {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				statement.setObject(i + 1, args[i]);
			}
		}
	}
}
