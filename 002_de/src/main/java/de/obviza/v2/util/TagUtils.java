package de.obviza.v2.util;

import de.obviza.v2.model.card.Subject;
import de.obviza.v2.model.card.Tag;
import de.obviza.v2.persistence.dao.TagDaoImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import org.apache.commons.lang.StringUtils;

/**
 * Converts between tags and their text forms: names separated by semicolons, or ids separated by
 * commas.
 */
public final class TagUtils {

	private TagUtils() {
	}

	/**
	 * Returns the subject's tags for the semicolon-separated names; names the subject does not
	 * know yet become new tags of the subject. Blank names are skipped.
	 */
	public static Collection<Tag> parseTags(String tagNames, Subject subject) {
		Collection<Tag> tags = new LinkedHashSet<Tag>();
		if (tagNames != null) {
			for (String name : tagNames.split(";")) {
				if (StringUtils.isNotBlank(name)) {
					tags.add(subject.addTag(new Tag(name.trim(), null, null, null)));
				}
			}
		}
		return tags;
	}

	public static Collection<Tag> createTags(String tagNames, Subject subject) {
		return parseTags(tagNames, subject);
	}

	/** Returns the stored tags for the comma-separated ids; unknown ids are skipped. */
	public static Collection<Tag> parseTags(TagDaoImpl tagDao, String tagIds) {
		Collection<Tag> tags = new ArrayList<Tag>();
		if (tagIds != null) {
			for (String id : tagIds.split(",")) {
				if (StringUtils.isNotBlank(id)) {
					Tag tag = tagDao.findById(Integer.valueOf(id.trim()));
					if (tag != null) {
						tags.add(tag);
					}
				}
			}
		}
		return tags;
	}

	public static Collection<Tag> parseTagIds(TagDaoImpl tagDao, String tagIds) {
		return parseTags(tagDao, tagIds);
	}

	public static Collection<Tag> loadTags(TagDaoImpl tagDao, String tagIds) {
		return parseTags(tagDao, tagIds);
	}

	/** Returns the names of the tags separated by "; ". */
	public static String toTagsString(Collection<Tag> tags) {
		Collection<String> names = new ArrayList<String>();
		if (tags != null) {
			for (Tag tag : tags) {
				names.add(tag.getName());
			}
		}
		return StringUtils.join(names, "; ");
	}
}
