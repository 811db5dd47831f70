package de.obviza.v2.model.media;

import de.obviza.v2.model.AbstractPersistentEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;

/**
 * The data of a card's medium (image, audio or video) with its MIME type.
 */
public class MediaContainer extends AbstractPersistentEntity {
	private static final long serialVersionUID = 1L;

	private byte[] bytes;
	private String mimeType;

	protected MediaContainer() {
	}

	public MediaContainer(byte[] bytes, String mimeType) {
		this.bytes = bytes;
		this.mimeType = mimeType;
	}

	public byte[] getBytes() {
		return bytes;
	}

	protected void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The given MIME type, else the one the data start with, else null. */
	public String getMimeType() {
		if (mimeType == null && getBytes() != null) {
			try {
				mimeType = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(getBytes()));
			} catch (IOException e) {
				// stays unknown
			}
		}
		return mimeType;
	}

	/** The size of the data in bytes. */
	public int getByteSize() {
		return getBytes() != null ? getBytes().length : 0;
	}
}
