/*
 * Reads the sliding window's own frame options and then each pane's options as a separate
 * FrameContext. Both panes therefore always exist, and resolveUrls fixes all three urls against
 * one base.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;

/**
 * Options of the two-pane sliding window: "firstPane" and "secondPane" hold the options of each
 * pane's frame (name, url ...), "overhangSize" how many pixels of the first pane stay in view
 * when the second is slid aside (60 unless given).
 */
public class SlideArgs extends FrameBaseContext {

	public FrameContext firstPane;
	public FrameContext secondPane;
	public int overhangSize;

	public SlideArgs(String json, UZWebView view) {
		// Passes isLeader true, so a missing animation type means push.
		super(json, view, true);
		firstPane = pane("firstPane");
		secondPane = pane("secondPane");
		overhangSize = optInt("overhangSize", 60);
	}

	/**
	 * Each pane is parsed as a frame of its own, wrapped as {"arg": pane} as FrameGroupContext
	 * does. A missing pane has no options and no url.
	 */
	private FrameContext pane(String key) {
		// The wrapper is always built. A missing pane, or one whose put fails, still yields a
		// FrameContext over {}.
		JSONObject o = new JSONObject();
		JSONObject pane = optJSONObject(key);
		try {
			if (pane != null) {
				o.put("arg", pane);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new FrameContext(o.toString());
	}

	@Override
	public void resolveUrls(String baseUrl) {
		super.resolveUrls(baseUrl);
		firstPane.resolveUrls(baseUrl);
		secondPane.resolveUrls(baseUrl);
	}

}
