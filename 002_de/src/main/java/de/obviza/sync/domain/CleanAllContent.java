package de.obviza.sync.domain;

/**
 * Tells the receiver to delete all synced content.
 */
@SuppressWarnings("serial")
public class CleanAllContent implements Content {

	@Override
	public int getSize() {
		return 0;
	}

}
