package de.obviza.sync.serialization;

import de.obviza.sync.domain.Content;

/**
 * One operation of a {@link CommandDTO} on one content object.
 */
public class Command<T extends Content> {
	private final T content;
	private final OperationType operationType;

	public Command(T content, OperationType operationType) {
		this.content = content;
		this.operationType = operationType;
	}

	public T getContent() {
		return content;
	}

	public OperationType getOperationType() {
		return operationType;
	}
}
