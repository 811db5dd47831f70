package de.obviza.v2.web.servlet.importexport.importer;

import de.obviza.v2.web.bean.SessionBean;

/**
 * Reads cards from a foreign source into the program.
 */
public interface Importer
{
	void prepare(SessionBean session);
}
