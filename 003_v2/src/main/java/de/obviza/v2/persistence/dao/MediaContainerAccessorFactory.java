/*
 * Builds media-container accessors for a card whose load step reads the container straight from
 * the card DAO by card ID and facet.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.v2.model.card.Card;
import de.obviza.v2.model.media.MediaContainer;

public final class MediaContainerAccessorFactory {

  private MediaContainerAccessorFactory() {
  }

  public static BaseMediaContainerAccessor createAccessor(
      CardDaoImpl cardDao, Card card) {

    return new BaseMediaContainerAccessor(cardDao, card) {
      @Override
      public MediaContainer loadMediaContainer(CardDaoImpl cardDao,
          Integer cardID, Integer facet) {
        return cardDao.getMediaContainer(cardID, facet);
      }
    };
  }

}
