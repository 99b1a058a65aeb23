/*
 * A subclass that PushSocketClient routes to onPushMessage by its type.
 */
package com.uzmap.pkg.uzsocket.message;

import org.json.JSONObject;

/**
 * A push message, inner type 1.
 */
public class PushMessage extends BaseMessage {

	public PushMessage(JSONObject content) {
		super(content);
	}
}
