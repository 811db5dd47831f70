package de.obviza.v2.logging;

/**
 * An audit logger that records nothing.
 */
public class NoopAuditLogger implements AuditLogger {
}
