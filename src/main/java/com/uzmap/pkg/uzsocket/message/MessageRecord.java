/*
 * Parses one raw JSON envelope into its fields and turns its nested "c" object into a message.
 * createMessage picks a subclass by the content's type, while createNotificationMessage always
 * builds a notification message. Both copy the envelope's id and creation time onto the result.
 */
package com.uzmap.pkg.uzsocket.message;

import org.json.JSONObject;

public class MessageRecord {
	public long messageId;
	public int type;
	public long createTime;
	
	public long groupId;
	public String displayName;
	
	
	public String title;
	public String route;
	public long ignoreId;
	public String sender;
	
	public int protocol;
	
	public JSONObject content;

	private String rawJson;

	public MessageRecord(String rawJson) {
		this.rawJson = rawJson;
		
		parse();
	}

	private void parse() {
		if (rawJson == null) {
			return;
		}

		JSONObject json = null;

		try {
			json = new JSONObject(rawJson);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If the string isn't valid JSON, every field keeps its default and content stays null.
		if (json != null) {
			messageId = json.optLong("id");
			type = json.optInt("t");
			createTime = json.optLong("ct");
			protocol = json.optInt("j");
			content = json.optJSONObject("c");
			
			// Sender, route, title, group, ignore id and display name are read only for envelopes
			// whose type is non-zero.
			if (type != 0) {
				sender = json.optString("a");
				route = json.optString("r");
				title = json.optString("s");
				groupId = json.optLong("g");
				ignoreId = json.optLong("ig");
				displayName = json.optString("dn");
			}
		}
	}
	
	public boolean hasContent() {
		return content != null;
	}

	public BaseMessage createMessage() {
		BaseMessage m = null;
		
		// content must be non-null here, as hasContent reports. A content type outside the cases
		// below yields null, e.g. type 104 returns null.
		int contentType = content.optInt("t");
		
		switch(contentType) {
		case 1:
			m = new PushMessage(content);
			break;
			
		case 2:
			m = new NoticeMessage(content);
			break;
			
		case 101:
		case 102:
		case 103:
		case 107:
			m = new MsmMessage(content);
			break;
		}
		
		if (m != null) {
			m.createTime = createTime;
			m.messageId = messageId;
		}
		
		return m;
	}

	public NotificationMessage createNotificationMessage() {
		NotificationMessage m = new NotificationMessage(content);
		m.createTime = createTime;
		m.messageId = messageId;
		m.title = title;
		m.route = route;
		m.ignoreId = ignoreId;
		return m;
	}

	@Override
	public String toString() {
		return rawJson;
	}
}
