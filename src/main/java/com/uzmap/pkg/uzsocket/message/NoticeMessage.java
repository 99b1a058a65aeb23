/*
 * A subclass that PushSocketClient routes to onNoticeMessage by its type.
 */
package com.uzmap.pkg.uzsocket.message;

import org.json.JSONObject;

/**
 * A notice, inner type 2.
 */
public class NoticeMessage extends BaseMessage {

	public NoticeMessage(JSONObject content) {
		super(content);
	}
}
