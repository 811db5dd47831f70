package de.obviza.v2.model.media;

/**
 * A video medium with its MIME type.
 */
public class VideoContainer extends MediaContainer {
	private static final long serialVersionUID = 1L;

	public VideoContainer(byte[] bytes, String mimeType) {
		super(bytes, mimeType);
	}
}
