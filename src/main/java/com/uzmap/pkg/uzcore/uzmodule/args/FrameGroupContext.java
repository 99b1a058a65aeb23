/*
 * Adds group settings to frame options and builds each entry of the "frames" array into its own
 * FrameContext. resolveUrls makes the group's url and each child's url absolute against one base
 * URL.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameGroupContext extends FrameContext {
	
	public String name;
	public boolean scroll;
	public int index;
	public boolean scrollEnabled;
	public String background;
	public List<FrameContext> frames;

	public FrameGroupContext(String json, UZWebView view) {
		super(json, view);
		parseOptions();
	}
	
	/**
	 * FrameContext's private parsing has already run in the super constructor, so this method only
	 * adds the group fields.
	 */
	private void parseOptions() {
		if (!empty()) {
			name = optString("name");
			scroll = optBoolean("scroll");
			index = optInt("index");
			scrollEnabled = optBoolean("scrollEnabled", true);
			background = optString("background");
			
			int len = 0;
			JSONArray frameArray = optJSONArray("frames");
			if (frameArray != null) {
				len = frameArray.length();
			}
			
			if (len > 0) {
				// frames stays null when "frames" is missing or empty, and resolveUrls checks for
				// that.
				frames = new ArrayList<FrameContext>(len);
				for (int i = 0; i < len; i++) {
					JSONObject frameJson = frameArray.optJSONObject(i);
					if (frameJson != null) {
						// Each child object is wrapped under an "arg" key before it goes to the
						// FrameContext constructor. Non-object entries are skipped, and an
						// exception drops only that one child.
						JSONObject o = new JSONObject();
						try {
							o.put("arg", frameJson);
							FrameContext fc = new FrameContext(o.toString());
							frames.add(fc);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
	
	@Override
	public void resolveUrls(String baseUrl) {
		url = UZUtility.makeAbsUrl(baseUrl, url);
		if (frames != null) {
			for (FrameContext fra : frames) {
				fra.resolveUrls(baseUrl);
			}
		}
	}

}
