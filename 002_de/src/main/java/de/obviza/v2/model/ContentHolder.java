/*
 * Holds four header values of a content file without changing them. A field is null when its
 * header line was missing, as SignedFormatReader passes the map lookups straight in.
 */
package de.obviza.v2.model;

/**
 * The licensee a signed content file was issued to.
 */
public class ContentHolder {

	private final String name;
	private final String address;
	private final String email;
	private final String ip;

	public ContentHolder(String name, String address, String email, String ip) {
		this.name = name;
		this.address = address;
		this.email = email;
		this.ip = ip;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public String getEmail() {
		return email;
	}

	public String getIp() {
		return ip;
	}
}
