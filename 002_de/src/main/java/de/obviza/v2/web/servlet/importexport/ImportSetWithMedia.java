package de.obviza.v2.web.servlet.importexport;

import de.obviza.v2.model.ImportSet;
import de.obviza.v2.model.media.AudioContainer;
import de.obviza.v2.model.media.ImageContainer;
import de.obviza.v2.model.media.VideoContainer;

/**
 * An import set that also gives the pictures, sounds and videos of its cards.
 */
public interface ImportSetWithMedia extends ImportSet {

    ImageContainer getImage(Integer cardId, Integer imageId);

    AudioContainer getAudio(Integer cardId, Integer audioId);

    VideoContainer getVideo(Integer cardId, Integer videoId);
}
