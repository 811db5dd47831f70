package de.obviza.v2.persistence.dao.media;

import de.obviza.v2.persistence.dao.CardDaoImpl;
import de.obviza.v2.persistence.dao.DataAccessException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The image files of a user's cards, the original and the small image of each picture:
 * &lt;database directory&gt;/media/images/&lt;user id&gt;/&lt;card id&gt;/&lt;prefix&gt;&lt;picture
 * id&gt;&lt;suffix&gt;.
 */
public class CardImageDao {

	private final File directory;

	public CardImageDao(CardDaoImpl cardDao, Integer userId, String databaseDirectory) {
		this.directory = new File(databaseDirectory, "media" + File.separator + "images" + File.separator + userId);
	}

	public String getPrefix() {
		return "image_";
	}

	public String getPrefixSmall() {
		return "small_";
	}

	public File getFile(Integer cardId, Integer pictureId, String prefix, String suffix) {
		return new File(new File(directory, String.valueOf(cardId)), prefix + pictureId + suffix);
	}

	public void writeFile(Integer cardId, Integer pictureId, byte[] bytes, String prefix, String suffix) throws IOException {
		FileUtils.writeByteArrayToFile(getFile(cardId, pictureId, prefix, suffix), bytes);
	}

	/**
	 * Moves both files of the picture to another card.
	 */
	public void moveFile(Integer fromCardId, Integer toCardId, Integer pictureId) {
		for (String prefix : new String[] { getPrefix(), getPrefixSmall() }) {
			File from = getFile(fromCardId, pictureId, prefix, "");
			File to = getFile(toCardId, pictureId, prefix, "");
			to.getParentFile().mkdirs();
			if (from.exists() && !from.renameTo(to)) {
				throw new DataAccessException("Couldn't move " + from + " to " + to);
			}
		}
	}

	public void deleteFile(Integer cardId, Integer pictureId) {
		getFile(cardId, pictureId, getPrefix(), "").delete();
		getFile(cardId, pictureId, getPrefixSmall(), "").delete();
		// the card's folder goes once it is empty
		getFile(cardId, pictureId, getPrefix(), "").getParentFile().delete();
	}
}
