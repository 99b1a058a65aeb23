/*
 * Reads a frame's open options and turns the optional rect's x, y, w and h strings into pixel ints
 * through UZCoreUtil.parseCssPixel. A missing x or y becomes "0" and a missing w or h becomes
 * "auto". The has* methods tell callers whether a rect value was really given or only defaulted.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

public class FrameContext extends FrameBaseContext {
	
	public int left;
	public int top;
	public int width;
	public int height;
	
	public JSONObject rect;
	
	public String from;
	public String to;
	public boolean hidden;

	public FrameContext(String json) {
		super(json, null, false);
		parseOptions();
	}
	
	public FrameContext(String json, UZWebView view) {
		super(json, view, false);
		parseOptions();
	}
	
	private void parseOptions() {
		if (!empty()) {
			from = optString("from");
			to = optString("to");
			// bounces is a field inherited from the base context and defaults to true here.
			bounces = optBoolean("bounces", true);
			
			// Without a rect, x and y stay null and are passed to parseCssPixel that way, while w
			// and h still become "auto" below.
			String x = null;
			String y = null;
			String w = null;
			String h = null;
			 
			hidden = optBoolean("hidden", false);
			rect = optJSONObject("rect");
			if (rect != null) {
				x = rect.optString("x");
				if (TextUtils.isEmpty(x)) {
					x = "0";
				}
				
				y = rect.optString("y");
				if (TextUtils.isEmpty(y)) {
					y = "0";
				}
				
				w = rect.optString("w");
				if (TextUtils.isEmpty(w)) {
					w = "auto";
				}
				
				h = rect.optString("h");
				if (TextUtils.isEmpty(h)) {
					h = "auto";
				}
			}
			
			if (TextUtils.isEmpty(w)) {
				w = "auto";
			}
			
			if (TextUtils.isEmpty(h)) {
				h = "auto";
			}
			
			left = UZCoreUtil.parseCssPixel(x);
			top = UZCoreUtil.parseCssPixel(y);
			width = UZCoreUtil.parseCssPixel(w);
			height = UZCoreUtil.parseCssPixel(h);
		}
	}
	
	/**
	 * True only when rect exists and its "x" key is present and not JSON null, which separates an
	 * explicit value from the default. The other three has* methods check "y", "w" and "h" the
	 * same way.
	 */
	public boolean hasX() {
		return rect != null && !rect.isNull("x");
	}
	
	public boolean hasY() {
		return rect != null && !rect.isNull("y");
	}
	
	public boolean hasWidth() {
		return rect != null && !rect.isNull("w");
	}
	
	public boolean hasHeight() {
		return rect != null && !rect.isNull("h");
	}

}
