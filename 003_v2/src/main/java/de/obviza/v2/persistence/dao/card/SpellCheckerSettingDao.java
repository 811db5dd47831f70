package de.obviza.v2.persistence.dao.card;

/**
 * Access to the spell checker settings (table spellchecker_setting).
 */
public interface SpellCheckerSettingDao {
}
