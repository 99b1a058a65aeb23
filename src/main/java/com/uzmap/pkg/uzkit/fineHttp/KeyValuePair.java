/*
 * Pairs a key with a text value or a file path, keeping both as given, nulls included.
 */
package com.uzmap.pkg.uzkit.fineHttp;

/**
 * A form value (key, text) or a file (key, file path) of a request.
 */
public class KeyValuePair {

	private final String mKey;

	private final String mValue;

	public KeyValuePair(String key, String value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}
}
