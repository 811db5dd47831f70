package de.obviza.v2.web.servlet.importexport.importer;

/**
 * Reads cards from a foreign source into the program.
 */
public interface Importer
{
}
