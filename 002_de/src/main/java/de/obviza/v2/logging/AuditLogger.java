package de.obviza.v2.logging;

/**
 * Records security-relevant actions.
 */
public interface AuditLogger {
}
