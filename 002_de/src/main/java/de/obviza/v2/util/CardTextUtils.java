package de.obviza.v2.util;

import de.obviza.v2.model.card.CardText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a card text stored in one piece, as CardText.getFullText writes it
 * ("text [transcription]&lt;br /&gt;&lt;br /&gt;example"), back into its parts.
 */
public final class CardTextUtils {

	private static final Pattern exampleSeparator = Pattern.compile("(?i)<br\\s*/?>\\s*<br\\s*/?>");
	private static final Pattern transcription = Pattern.compile("^(.*?)\\s*\\[([^\\[\\]]*)\\]\\s*$", Pattern.DOTALL);

	private CardTextUtils() {
	}

	/** Converts a card text of the old plain format to the HTML card format; null stays null. */
	public static String prepareText(String text) {
		return TextConverter.convertCardText(text);
	}

	public static CardText parse(String raw) {
		if (raw == null) {
			return new CardText();
		}
		String text = raw;
		String example = null;
		Matcher separator = exampleSeparator.matcher(text);
		if (separator.find()) {
			example = text.substring(separator.end()).trim();
			text = text.substring(0, separator.start());
		}
		String transcriptionText = null;
		Matcher m = transcription.matcher(text);
		if (m.matches()) {
			text = m.group(1);
			transcriptionText = m.group(2).trim();
		}
		return new CardText(text.trim(), transcriptionText, example);
	}
}
