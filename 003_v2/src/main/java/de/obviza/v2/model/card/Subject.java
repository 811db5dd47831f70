package de.obviza.v2.model.card;

import de.obviza.v2.model.AbstractPersistentEntity;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A subject groups a user's cards. It keeps the tags used by its cards, one per name.
 * Subjects are equal when their ids are.
 */
public class Subject extends AbstractPersistentEntity {
	private static final long serialVersionUID = 1L;

	private String name;
	private String virtualKeyboardLanguageCode;
	private String uuid;
	private Timestamp modifiedOn;
	private final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();

	public Subject() {
	}

	public Subject(Integer id) {
		this.id = id;
	}

	public Subject(Integer id, String name) {
		this(id);
		this.name = name;
	}

	public Subject(Integer id, String name, String virtualKeyboardLanguageCode, String uuid, Timestamp modifiedOn) {
		this(id, name);
		this.virtualKeyboardLanguageCode = virtualKeyboardLanguageCode;
		this.uuid = uuid;
		this.modifiedOn = modifiedOn;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVirtualKeyboardLanguageCode() {
		return virtualKeyboardLanguageCode;
	}

	public void setVirtualKeyboardLanguageCode(String virtualKeyboardLanguageCode) {
		this.virtualKeyboardLanguageCode = virtualKeyboardLanguageCode;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Timestamp getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(Timestamp modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	/**
	 * Adds the tag unless this subject already has one with the same name (ignoring case), and
	 * returns the tag the subject keeps.
	 */
	public synchronized Tag addTag(Tag tag) {
		String key = tag.getName() != null ? tag.getName().toLowerCase() : null;
		Tag existing = tags.get(key);
		if (existing != null) {
			return existing;
		}
		tags.put(key, tag);
		return tag;
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this || obj instanceof Subject && id != null && id.equals(((Subject) obj).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}
}
