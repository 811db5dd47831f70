package de.obviza.sync.serialization;

/**
 * What a command does with its content. toString gives the numeric code stored in the sync queue.
 */
public enum OperationType {
	UPDATE_CREATE(1),
	DELETE(2);

	private final int code;

	OperationType(int code) {
		this.code = code;
	}

	/**
	 * @return the type with this code, or null for an unknown code
	 */
	public static OperationType forValue(int code) {
		for (OperationType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return Integer.toString(code);
	}
}
