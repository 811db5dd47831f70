/*
 * Plugs audio into the shared file store: its files sit under the "audio" folder and are named by
 * media id alone, and sounds not yet written come from the card DAO.
 */
package de.obviza.v2.persistence.dao.media;

import de.obviza.v2.model.media.AudioContainer;
import de.obviza.v2.model.media.MediaContainer;
import de.obviza.v2.persistence.dao.CardDaoImpl;

/**
 * The audio files of a user's cards.
 */
public class CardAudioDao extends BaseCardMediaDao {

	public CardAudioDao(CardDaoImpl cardDao, Integer userId, String databaseDirectory) {
		super(cardDao, userId, databaseDirectory, "audio");
	}

	@Override
	protected MediaContainer getCachedContainer(Integer cardId, Integer id) {
		return cardDao.getAudio(cardId, id);
	}

	@Override
	protected MediaContainer createContainer(byte[] bytes, String suffix) {
		// The suffix is always empty for audio, since getSuffix is not overridden, so it is
		// ignored here.
		return new AudioContainer(bytes);
	}
}
