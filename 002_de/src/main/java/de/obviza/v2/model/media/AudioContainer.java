package de.obviza.v2.model.media;

/**
 * An audio medium; its MIME type is taken from the data, MP3 included.
 */
public class AudioContainer extends MediaContainer {
	private static final long serialVersionUID = 1L;

	public AudioContainer(byte[] bytes) {
		super(bytes, null);
	}

	/** MP3 data (an ID3 tag or an MPEG frame header first) gives audio/mpeg. */
	@Override
	public String getMimeType() {
		String mimeType = super.getMimeType();
		byte[] b = getBytes();
		if (mimeType == null && b != null && b.length >= 3
				&& (b[0] == 'I' && b[1] == 'D' && b[2] == '3' || (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0)) {
			return "audio/mpeg";
		}
		return mimeType;
	}
}
