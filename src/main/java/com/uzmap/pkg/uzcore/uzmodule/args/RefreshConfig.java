/*
 * Reads the pull-to-refresh header options once, in the constructor, into public fields, filling
 * each absent value with its default.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Pull-to-refresh header options. The texts default to the header's own, the text colour to its
 * grey, the background to transparent; the time line shows unless turned off. The callback is
 * told of each refresh pull and stays open.
 */
public class RefreshConfig extends UZModuleContext {

	public boolean showHeader;
	public int textColor;
	public int bgColor;
	public boolean showTime;
	public String textDown;
	public String textUp;
	public String imagePath;

	public RefreshConfig(String json, UZWebView view) {
		super(json, view);
		showHeader = optBoolean("showHeader", true);
		// The default is opaque grey 0xff717171. A given colour string goes through
		// UZCoreUtil.parseColor.
		textColor = isNull("textColor") ? 0xff717171 : UZCoreUtil.parseColor(optString("textColor"));
		bgColor = isNull("bgColor") ? UZCompat.transparent : UZCoreUtil.parseColor(optString("bgColor"));
		showTime = optBoolean("showTime", true);
		textDown = optString("textDown", "拖动刷新");
		textUp = optString("textUp", "释放刷新");
		// Null when absent, unlike the texts, so a caller can tell that no image was set.
		imagePath = optString("imagePath", null);
	}

}
