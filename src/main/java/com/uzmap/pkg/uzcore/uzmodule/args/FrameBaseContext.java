/*
 * Reads a frame's page options on top of the animation options that WindowBaseContext reads. It
 * folds five boolean switches into two bit masks and records whether the page set any of them.
 * resolveUrls later makes the url absolute against the calling page.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * Options of a window or frame: its name and url, how it is shown (see WindowBaseContext) and how
 * its page behaves.
 * <p>
 * behaviorOption bits: 1 bounces, 2 scaleEnabled, 4 showProgress. displayOption bits: 1
 * vScrollBarEnabled, 2 hScrollBarEnabled. optionEnabled is true when the page gave any of these
 * five, so they replace the widget's own settings.
 */
public class FrameBaseContext extends WindowBaseContext {

	public String name;
	public String url;
	public boolean slideBack;
	public int bgColor;
	public int behaviorOption;
	public int displayOption;
	public boolean optionEnabled;
	public boolean reload;
	public boolean bounces;

	public FrameBaseContext(String json, UZWebView view, boolean isLeader) {
		super(json, view, isLeader);
		name = optString("name");
		url = optString("url");
		slideBack = optBoolean("slideBack", true);
		// Transparent unless given.
		bgColor = isNull("bgColor") ? UZCompat.transparent : UZCoreUtil.parseColor(optString("bgColor"));
		reload = optBoolean("reload");
		bounces = optBoolean("bounces", true);

		// Bounces and both scroll bars are on by default, so a page that sets nothing gets
		// behaviorOption 1 and displayOption 3. {"scaleEnabled":true,"hScrollBarEnabled":false}
		// gives behaviorOption 3 and displayOption 1.
		if (bounces) {
			behaviorOption |= 1;
		}
		if (optBoolean("scaleEnabled")) {
			behaviorOption |= 2;
		}
		if (optBoolean("showProgress")) {
			behaviorOption |= 4;
		}
		if (optBoolean("vScrollBarEnabled", true)) {
			displayOption |= 1;
		}
		if (optBoolean("hScrollBarEnabled", true)) {
			displayOption |= 2;
		}
		// A switch counts as given even when it repeats its default. For example, {"bounces":true}
		// alone sets optionEnabled, so the widget's settings are replaced.
		optionEnabled = !isNull("bounces") || !isNull("scaleEnabled") || !isNull("showProgress")
				|| !isNull("vScrollBarEnabled") || !isNull("hScrollBarEnabled");
	}

	/**
	 * Makes url absolute against the page it was given from.
	 */
	public void resolveUrls(String baseUrl) {
		url = UZUtility.makeAbsUrl(baseUrl, url);
	}

}
