package de.obviza.sync.domain;

import com.google.gson.annotations.SerializedName;

/**
 * Position of a response in a download split into chunks: chunk curentChunk of lastChunkNum of download id.
 */
@SuppressWarnings("serial")
public class ChunkInfo implements Content {
	@SerializedName("id")
	private String id;
	@SerializedName("curentChunk")
	private int curentChunk;
	@SerializedName("lastChunkNum")
	private int lastChunkNum;

	public String getId() {
		return id;
	}

	public int getCurentChunk() {
		return curentChunk;
	}

	public int getLastChunkNum() {
		return lastChunkNum;
	}

	@Override
	public int getSize() {
		return 0;
	}

}
