package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Server time of a response; the client keeps it as its last sync date.
 */
@SuppressWarnings("serial")
public class ServerInfo implements Content {
	@SerializedName("serverTime")
	private Date serverTime;

	public Date getServerTime() {
		return serverTime;
	}

	@Override
	public int getSize() {
		return 0;
	}

}
