/*
 * Wraps a JSON content object as a typed message. Subclasses read fields through getters that
 * tolerate null content. The envelope id and creation time are set from outside after
 * construction.
 */
package com.uzmap.pkg.uzsocket.message;

import org.json.JSONObject;

public abstract class BaseMessage {
	
	private JSONObject content;
	
	public int type;
	public long messageId;
	public long createTime;

	public BaseMessage() {

	}

	public BaseMessage(JSONObject content) {
		this.content = content;
		// The message type comes from the content's own "t" key.
		type = getInt("t");
	}

	/**
	 * With no content, the getters return 0, the empty string or NaN.
	 */
	public final int getInt(String name) {
		return content != null ? content.optInt(name) : 0;
	}

	public final String getString(String name) {
		return content != null ? content.optString(name) : "";
	}

	public final double getDouble(String name) {
		return content != null ? content.optDouble(name) : Double.NaN;
	}

	/**
	 * Builds the acknowledgement, e.g. {"id":42,"j":2} for messageId 42.
	 */
	public String toAckJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("id", messageId);
			json.put("j", 2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return json.toString();
	}

	@Override
	public String toString() {
		return content != null ? content.toString() : super.toString();
	}
}
