package de.obviza.v2.model;

/**
 * A publisher of card content, known by its key; the id is the one stored in content_provider.
 */
public class ContentProvider {

	private final String key;
	private Long id;

	public ContentProvider(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
