package de.obviza.v2.model;

import de.obviza.v2.model.card.Card;

import java.util.List;

/**
 * A content file of a provider: its subject, its cards and, for signed files, the holder it was
 * issued to and the issue date.
 */
public class Content {

	private final boolean signed;
	private final String subject;
	private final ContentHolder holder;
	private final String issueDate;
	private final String provider;
	private final List<Card> cards;

	public Content(boolean signed, String subject, ContentHolder holder, String issueDate, String provider, List<Card> cards) {
		this.signed = signed;
		this.subject = subject;
		this.holder = holder;
		this.issueDate = issueDate;
		this.provider = provider;
		this.cards = cards;
	}

	public boolean isSigned() {
		return signed;
	}

	public String getSubject() {
		return subject;
	}

	public ContentHolder getHolder() {
		return holder;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public String getProvider() {
		return provider;
	}

	public List<Card> getCards() {
		return cards;
	}
}
