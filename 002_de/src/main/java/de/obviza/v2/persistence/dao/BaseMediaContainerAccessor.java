package de.obviza.v2.persistence.dao;

import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.media.MediaContainer;

import java.util.List;

/**
 * Reads one kind of media of a card.
 */
public abstract class BaseMediaContainerAccessor {

	private final CardDaoImpl cardDao;

	private final Card card;

	public BaseMediaContainerAccessor(CardDaoImpl cardDao, Card card) {
		this.cardDao = cardDao;
		this.card = card;
	}

	public abstract MediaContainer fetchContainer(CardDaoImpl dao, Integer cardId, Integer id);

	/**
	 * @return the bytes the media are compared by
	 */
	public byte[] getBytes(MediaContainer container) {
		return container.getBytes();
	}

	/**
	 * @return true if every one of the ids has its media with data for the card
	 */
	public boolean matches(List<Integer> ids) {
		for (Integer id : ids) {
			MediaContainer container = fetchContainer(cardDao, card.getId(), id);
			if (container == null || getBytes(container) == null) {
				return false;
			}
		}
		return true;
	}
}
