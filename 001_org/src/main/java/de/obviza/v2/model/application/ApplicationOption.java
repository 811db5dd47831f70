package de.obviza.v2.model.application;

/**
 * Options that apply to the whole installation.
 */
public class ApplicationOption {

	private boolean allowSeeLibrary = true;

	/** Whether users may open the card library; true unless switched off. */
	public boolean isAllowSeeLibrary() {
		return allowSeeLibrary;
	}

	public void setAllowSeeLibrary(boolean allowSeeLibrary) {
		this.allowSeeLibrary = allowSeeLibrary;
	}
}
