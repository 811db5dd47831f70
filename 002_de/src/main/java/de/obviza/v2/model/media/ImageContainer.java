package de.obviza.v2.model.media;

/**
 * An image: the original data with its size and a small icon, or only the path of an image file
 * not loaded yet (see {@link ImageContainerFactory}).
 */
public class ImageContainer extends MediaContainer {
	private static final long serialVersionUID = 1L;

	private byte[] smallBytes;
	private int width;
	private int height;
	private String path;

	public ImageContainer(byte[] originalBytes, int width, int height, byte[] smallBytes) {
		super(originalBytes, null);
		this.width = width;
		this.height = height;
		this.smallBytes = smallBytes;
	}

	public ImageContainer(String path) {
		this.path = path;
	}

	public byte[] getOriginalBytes() {
		return getBytes();
	}

	public void setOriginalBytes(byte[] originalBytes) {
		setBytes(originalBytes);
	}

	public byte[] getSmallBytes() {
		return smallBytes;
	}

	public void setSmallBytes(byte[] smallBytes) {
		this.smallBytes = smallBytes;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The suffix of the image files. They are stored without one, as they are read back by card
	 * and picture id only; the type is found from the data.
	 */
	public String getSuffix() {
		return "";
	}

	public String getPath() {
		return path;
	}
}
