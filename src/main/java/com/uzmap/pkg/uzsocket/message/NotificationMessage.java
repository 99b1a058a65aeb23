/*
 * Carries display fields beside the content. The constructor leaves title and route null and
 * ignoreId 0 until they are set.
 */
package com.uzmap.pkg.uzsocket.message;

import org.json.JSONObject;

/**
 * A message of any inner type with the record's display fields, for a notification.
 */
public class NotificationMessage extends BaseMessage {

	public String title;
	public String route;
	public long ignoreId;

	public NotificationMessage(JSONObject content) {
		super(content);
	}
}
