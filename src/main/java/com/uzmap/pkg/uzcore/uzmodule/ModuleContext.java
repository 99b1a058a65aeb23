/*
 * Parses a JSON string once and answers typed reads from it; with no object parsed, each read
 * returns its default instead of throwing.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A set of options read from a JSON object, such as the parameters a page or a widget is opened
 * with. A null, empty or malformed string gives an empty set, in which every read returns its
 * default.
 */
public class ModuleContext {

	/**
	 * Null when parsing failed; a subclass may set it directly.
	 */
	protected JSONObject options;

	public ModuleContext(String json) {
		options = parse(json);
	}

	/**
	 * Shared with subclasses so they parse other shapes of JSON the same way.
	 */
	static JSONObject parse(String json) {
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * True when there are no options at all.
	 */
	public boolean empty() {
		return options == null || options.length() == 0;
	}

	public String optString(String key) {
		// A missing key gives "" here, not null.
		return options != null ? options.optString(key) : "";
	}

	public String optString(String key, String def) {
		return options != null ? options.optString(key, def) : def;
	}

	public boolean optBoolean(String key) {
		// JSONObject also reads the strings "true" and "false" as booleans.
		return options != null && options.optBoolean(key);
	}

	public boolean optBoolean(String key, boolean def) {
		return options != null ? options.optBoolean(key, def) : def;
	}

	public int optInt(String key) {
		return options != null ? options.optInt(key) : 0;
	}

	public int optInt(String key, int def) {
		return options != null ? options.optInt(key, def) : def;
	}

	public JSONObject optJSONObject(String key) {
		return options != null ? options.optJSONObject(key) : null;
	}

	public JSONArray optJSONArray(String key) {
		return options != null ? options.optJSONArray(key) : null;
	}

	/**
	 * True when the key is absent or holds JSON null.
	 */
	public boolean isNull(String key) {
		// With no options, every key counts as null.
		return options == null || options.isNull(key);
	}
}
