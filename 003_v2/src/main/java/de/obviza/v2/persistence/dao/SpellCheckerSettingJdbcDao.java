package de.obviza.v2.persistence.dao;

import de.obviza.v2.persistence.dao.card.SpellCheckerSettingDao;

import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * JDBC {@link SpellCheckerSettingDao}; the data source is set by the
 * {@link DatabaseContext}.
 */
public class SpellCheckerSettingJdbcDao extends JdbcDaoSupport implements
    SpellCheckerSettingDao {
}
