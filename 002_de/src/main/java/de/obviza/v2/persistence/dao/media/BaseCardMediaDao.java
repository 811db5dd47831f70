package de.obviza.v2.persistence.dao.media;

import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DataAccessException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Keeps one kind of card media as files: &lt;database directory&gt;/media/&lt;kind&gt;/&lt;user
 * id&gt;/&lt;card id&gt;/&lt;media id&gt;[.suffix].
 */
public abstract class BaseCardMediaDao {

	protected final CardDaoImpl cardDao;

	private final File directory;

	protected BaseCardMediaDao(CardDaoImpl cardDao, Integer userId, String databaseDirectory, String kind) {
		this.cardDao = cardDao;
		this.directory = new File(databaseDirectory, "media" + File.separator + kind + File.separator + userId);
	}

	/**
	 * @return the media with this id, as the card DAO holds it (e.g. just uploaded), or null
	 */
	protected abstract MediaContainer getCachedContainer(Integer cardId, Integer id);

	protected abstract MediaContainer createContainer(byte[] bytes, String suffix);

	/**
	 * @return the file name suffix that keeps what the bytes do not tell, or ""
	 */
	protected String getSuffix(MediaContainer container) {
		return "";
	}

	protected File getCardDirectory(Integer cardId) {
		return new File(directory, String.valueOf(cardId));
	}

	private File findFile(Integer cardId, Integer id) {
		File[] files = getCardDirectory(cardId).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().equals(String.valueOf(id)) || file.getName().startsWith(id + ".")) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * @return the stored media of the card, or null if there is none with this id
	 */
	public MediaContainer getContainer(Integer cardId, Integer id) {
		File file = findFile(cardId, id);
		if (file == null) {
			return null;
		}
		try {
			String name = file.getName();
			MediaContainer container = createContainer(FileUtils.readFileToByteArray(file),
					name.indexOf('.') < 0 ? "" : name.substring(name.indexOf('.') + 1));
			container.setId(id);
			return container;
		} catch (IOException e) {
			throw new DataAccessException("Couldn't read media " + file, e);
		}
	}

	/**
	 * @return the media with this id stored for any card (media ids are unique per user), or null
	 */
	private MediaContainer getStoredContainer(Integer id) {
		File[] cardDirectories = directory.listFiles();
		if (cardDirectories != null) {
			for (File cardDirectory : cardDirectories) {
				MediaContainer container = getContainer(Integer.valueOf(cardDirectory.getName()), id);
				if (container != null) {
					return container;
				}
			}
		}
		return null;
	}

	/**
	 * Stores the media of the card with these ids that are not stored yet, from memory or from the
	 * card that holds them, and deletes the card's other media.
	 */
	public void saveMediaIds(Integer cardId, List<Integer> ids) {
		for (Integer id : ids) {
			if (findFile(cardId, id) == null) {
				MediaContainer container = getCachedContainer(cardId, id);
				if (container == null || container.getBytes() == null) {
					container = getStoredContainer(id);
				}
				if (container == null || container.getBytes() == null) {
					throw new DataAccessException("No media with id " + id);
				}
				String suffix = getSuffix(container);
				File file = new File(getCardDirectory(cardId), id + (suffix.length() == 0 ? "" : "." + suffix));
				try {
					FileUtils.writeByteArrayToFile(file, container.getBytes());
				} catch (IOException e) {
					throw new DataAccessException("Couldn't write media " + file, e);
				}
			}
		}
		File[] files = getCardDirectory(cardId).listFiles();
		if (files != null) {
			for (File file : files) {
				String name = file.getName();
				if (!ids.contains(Integer.valueOf(name.indexOf('.') < 0 ? name : name.substring(0, name.indexOf('.'))))) {
					file.delete();
				}
			}
		}
	}

	public void deleteForCard(Integer cardId) {
		FileUtils.deleteQuietly(getCardDirectory(cardId));
	}

	public void deleteAll() {
		FileUtils.deleteQuietly(directory);
	}
}
