/*
 * Encodes text once into UTF-8 bytes for one form part.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A text part, sent as UTF-8.
 */
public class BodyString extends Body {

	private final byte[] mData;

	public BodyString(String name, String value) {
		super(name);
		// A null value sends an empty part. Encoding once makes getLength equal the bytes written;
		// for example, "é" counts as 2.
		mData = (value == null ? "" : value).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public long getLength() {
		return mData.length;
	}

	@Override
	public InputStream createInputStream() {
		return new ByteArrayInputStream(mData);
	}

	/** A text part has no file name. */
	@Override
	public String getFileName() {
		return null;
	}
}
