package de.obviza.v2.model.card;

/**
 * A piece of a card text used when comparing answers: either text or a markup tag.
 */
class Fragment {

	private final String text;
	private final boolean isText;

	Fragment(String text, boolean isText) {
		this.text = text;
		this.isText = isText;
	}

	String getText() {
		return text;
	}

	boolean isText() {
		return isText;
	}

	boolean isMarkup() {
		return !isText;
	}
}
