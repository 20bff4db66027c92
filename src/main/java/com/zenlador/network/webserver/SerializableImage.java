package com.zenlador.network.webserver;

import java.io.Serializable;

/**
 * One encoded video frame with the name of its source and its number in the stream.
 */
public class SerializableImage implements Serializable {
	private static final long serialVersionUID = 1L;
	private final byte[] data;
	private final String tag;
	private final int index;

	public SerializableImage(byte[] data, String tag, int index) {
		this.data = data;
		this.tag = tag;
		this.index = index;
	}

	public byte[] getBytes() {
		return data;
	}
}
