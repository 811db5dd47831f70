package de.obviza.sync.domain;

/**
 * Tells the client to delete its cloud data and submit its local data again.
 */
@SuppressWarnings("serial")
public class ResubmitData implements Content {

	@Override
	public int getSize() {
		return 0;
	}

}
