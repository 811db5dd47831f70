package de.obviza.v2.util;

import java.text.Normalizer;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Conversions of the HTML card texts.
 */
public final class TextConverter {

	private TextConverter() {
	}

	/** Composes the characters (NFC) and turns Windows and Mac line breaks into "\n". */
	public static String normalize(String text) {
		if (text == null) {
			return null;
		}
		return Normalizer.normalize(text, Normalizer.Form.NFC).replace("\r\n", "\n").replace('\r', '\n');
	}

	/**
	 * Turns HTML into plain text: line breaks, paragraphs, divs and list items become line breaks,
	 * the other tags are dropped, entities are decoded and non-breaking spaces become spaces.
	 */
	public static String toPlainText(String html) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>", "\n")
				.replaceAll("<[^>]*>", "");
		text = StringEscapeUtils.unescapeHtml(text).replace('\u00a0', ' ');
		return text.replaceAll("[ \\t]+\n", "\n").trim();
	}

	/** Converts a text of the old card format to plain text: "" for null, else normalized. */
	public static String convertText(String text) {
		return text == null ? "" : normalize(text);
	}

	/**
	 * Converts a card text of the old plain format to the HTML card format: special characters are
	 * escaped and line breaks become &lt;br /&gt;. Null stays null.
	 */
	public static String convertCardText(String text) {
		if (text == null) {
			return null;
		}
		return StringEscapeUtils.escapeHtml(normalize(text)).replace("\n", "<br />");
	}

	/** Puts the text on one line: each run of line breaks becomes a single space. */
	public static String inline(String text) {
		if (text == null) {
			return null;
		}
		return text.replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
	}
}
