package de.obviza.v2.service;

import de.obviza.util.sql.JdbcUtils;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.QuietResultSet;
import de.obviza.v2.persistence.dao.SimpleJdbcTemplate;

import java.util.ArrayList;
import java.util.List;

/**
 * The practice log of one user (table practice_log_&lt;userId&gt;), sent to the sync server as CSV.
 * Every row in the table is still to be sent: the rows of the last CSV are deleted once it is sent.
 */
public class PracticeLogService extends SimpleJdbcTemplate {

	private static final String[] COLUMNS = {"uuid", "card_uuid", "parent_uuid", "question", "answer", "phase",
			"query_time", "show_time", "user_answer", "answer_time", "error", "answer_correct", "phase_change"};

	private final String table;

	private final List<String> csvUuids = new ArrayList<String>();

	public PracticeLogService(CardDaoImpl cardDao) {
		super(cardDao.getDatabaseContext().getDataSource());
		this.table = "practice_log_" + cardDao.getUser().getId();
	}

	public int getItemsToSyncCount() {
		QuietResultSet rs = null;
		try {
			rs = query("SELECT COUNT(*) AS cnt FROM " + table, null);
			return rs.next() ? rs.getInt("cnt") : 0;
		} finally {
			JdbcUtils.close(rs);
		}
	}

	/**
	 * @return a header line with the column names, then one line per log item; every value is quoted
	 */
	public StringBuffer getCsv() {
		StringBuffer csv = new StringBuffer(String.join(",", COLUMNS)).append("\r\n");
		QuietResultSet rs = null;
		csvUuids.clear();
		try {
			rs = query("SELECT " + String.join(", ", COLUMNS) + " FROM " + table + " ORDER BY query_time", null);
			while (rs.next()) {
				csvUuids.add(rs.getString("uuid"));
				for (int i = 0; i < COLUMNS.length; i++) {
					String value = rs.getString(COLUMNS[i]);
					csv.append(i > 0 ? "," : "").append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
				}
				csv.append("\r\n");
			}
		} finally {
			JdbcUtils.close(rs);
		}
		return csv;
	}

	public void markAllSynced() {
		for (String uuid : csvUuids) {
			update("DELETE FROM " + table + " WHERE uuid = ?", new Object[] {uuid});
		}
	}
}
