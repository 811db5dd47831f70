package de.obviza.v2.service;

import de.obviza.v2.comparator.card.CardSortContainer;
import de.obviza.v2.model.DisplayableCard;
import de.obviza.v2.model.card.Card;

import java.text.DateFormat;

/**
 * Formats the card list as TAB separated lines: a header line naming the columns, then one line
 * per card. Each line starts with the card id, followed by the shown columns and, when sorted,
 * the card's position in the sort order of each shown column.
 */
public class CardHelper {

	private static final String[] COLUMNS = {
		"subject", "question", "answer", "swapped", "tags", "createDate", "dueDate", "phase" };

	public static String formatHeader(boolean[] columns, boolean sorted) {
		StringBuilder sb = new StringBuilder("id");
		for (int i = 0; i < COLUMNS.length; i++) {
			if (columns[i]) {
				sb.append('\t').append(COLUMNS[i]);
			}
		}
		if (sorted) {
			for (int i = 0; i < COLUMNS.length; i++) {
				if (columns[i]) {
					sb.append('\t').append(COLUMNS[i]).append("Order");
				}
			}
		}
		return sb.append('\n').toString();
	}

	public static String buildHeader(boolean[] columns, boolean sorted) {
		return formatHeader(columns, sorted);
	}

	public static String formatCard(DisplayableCard item) {
		Card card = item.getCard();
		boolean[] columns = item.getColumns();
		String[] values = {
			item.getSubjectName(),
			item.getQuestion(),
			item.getAnswer(),
			String.valueOf(card.isFlipped()),
			card.getTagsString(),
			card.getCreateDate() != null ? DateFormat.getDateInstance().format(card.getCreateDate()) : null,
			item.getDueDate(),
			String.valueOf(card.getPhaseNo()) };
		StringBuilder sb = new StringBuilder().append(card.getId());
		for (int i = 0; i < values.length; i++) {
			if (columns[i]) {
				sb.append('\t').append(values[i] != null ? values[i].replaceAll("[\t\r\n]", " ") : "");
			}
		}
		CardSortContainer orders = item.getSortContainer();
		if (orders != null) {
			int[] positions = {
				orders.getSubjectOrder(), orders.getQuestionOrder(), orders.getAnswerOrder(),
				orders.getFlippedOrder(), orders.getTagsOrder(), orders.getCreateDateOrder(),
				orders.getDueDateOrder(), orders.getPhaseOrder() };
			for (int i = 0; i < positions.length; i++) {
				if (columns[i]) {
					sb.append('\t').append(positions[i]);
				}
			}
		}
		return sb.append('\n').toString();
	}

	public static String buildRow(DisplayableCard item) {
		return formatCard(item);
	}
}
