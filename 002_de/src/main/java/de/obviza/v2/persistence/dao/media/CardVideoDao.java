package de.obviza.v2.persistence.dao.media;

import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.model.media.VideoContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;

/**
 * The video files of a user's cards; the file suffix keeps the subtype of the MIME type
 * ("mp4" for video/mp4).
 */
public class CardVideoDao extends BaseCardMediaDao {

	public CardVideoDao(CardDaoImpl cardDao, Integer userId, String databaseDirectory) {
		super(cardDao, userId, databaseDirectory, "video");
	}

	@Override
	protected MediaContainer getCachedContainer(Integer cardId, Integer id) {
		return cardDao.getVideo(cardId, id);
	}

	@Override
	protected MediaContainer createContainer(byte[] bytes, String suffix) {
		return new VideoContainer(bytes, suffix.length() == 0 ? null : "video/" + suffix);
	}

	@Override
	protected String getSuffix(MediaContainer container) {
		String mimeType = container.getMimeType();
		return mimeType == null || mimeType.indexOf('/') < 0 ? "" : mimeType.substring(mimeType.indexOf('/') + 1);
	}
}
