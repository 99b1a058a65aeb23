/*
 * Reads options for a progress indicator, with defaults for title and text, modal true and
 * animationType 2; style stays 0 when it is not given.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.internalmodule.UZConstant;

public class ProgressContext extends UZModuleContext {

	public int style;
	public int animationType;
	public String title;
	public String text;
	public boolean modal;

	public ProgressContext(String json, UZWebView view) {
		super(json, view);
		parseOptions();
	}

	protected void parseOptions() {
		if (empty()) {
			title = "加载中";
			text = "请稍后...";
			modal = true;
			animationType = 2;
		} else {
			style = optInt("style");
			title = optString("title", "加载中");
			text = optString("text", "请稍后...");
			modal = optBoolean("modal", true);
			// The animationType name goes to UZConstant.mapInt with 2 as the fallback argument,
			// matching the default used for empty input.
			animationType = UZConstant.mapInt(optString("animationType"), 2);
		}
	}

}
