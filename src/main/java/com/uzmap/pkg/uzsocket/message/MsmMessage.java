/*
 * A subclass with no fields of its own; PushSocketClient routes it to onMsmMessage by its type.
 */
package com.uzmap.pkg.uzsocket.message;

import org.json.JSONObject;

/**
 * A short message, inner types 101-103 and 107.
 */
public class MsmMessage extends BaseMessage {

	public MsmMessage(JSONObject content) {
		super(content);
	}
}
