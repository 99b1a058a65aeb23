/*
 * Parses notification options: an optional notify object that supplies the title and content, a
 * sound, a light flag and a vibration pattern. getTitle and getContent return empty strings when
 * no notify object was given.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationContext extends UZModuleContext {
	
	public JSONObject notify;
	public long[] vibratePattern;
	public String sound;
	public boolean light;

	public NotificationContext(String json, UZWebView view) {
		super(json, view);
		parseOptions();
	}
	
	protected void parseOptions() {
		if (!empty()) {
			notify = optJSONObject("notify");
			sound = optString("sound", null);
			light = optBoolean("light");
			
			JSONArray vibrate = optJSONArray("vibrate");
			int len = 0;
			if (vibrate != null) {
				len = vibrate.length();
			}
			
			// A non-empty "vibrate" array is copied entry by entry. Any other non-null value, such
			// as true or [], gives the default {500, 500}, and a missing or null key leaves
			// vibratePattern null.
			if (len > 0) {
				vibratePattern = new long[len];
				for (int i = 0; i < len; i++) {
					vibratePattern[i] = vibrate.optLong(i);
				}
			} else if (!isNull("vibrate")) {
				vibratePattern = new long[] {500, 500};
			}
		}
	}
	
	public boolean hasNotify() {
		return notify != null;	
	}
	
	public String getTitle() {
		return notify != null ? notify.optString("title") : "";
	}
	
	public String getContent() {
		return notify != null ? notify.optString("content") : "";
	}

}
