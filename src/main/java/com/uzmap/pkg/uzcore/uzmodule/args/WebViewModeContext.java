/*
 * Maps the "name" option to a UZWebView.Event constant by its lower-cased name, using Event.empty
 * when no constant matches or the name is null.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public final class WebViewModeContext extends UZModuleContext {
	
	public String name;
	public UZWebView.Event mode;
	
	public WebViewModeContext(String json, UZWebView view) {
		super(json, view);
		parseOptions();
	}
	
	protected void parseOptions() {		
		if (!empty()) {
			name = optString("name");
			try {
				mode = UZWebView.Event.valueOf(name.toLowerCase());
			} catch (Exception e) {
				mode = UZWebView.Event.empty;
			}
		}
	}
	
	/**
	 * mode is set only for non-empty input, so this is true when options were given without a name
	 * and parsing fell back to Event.empty.
	 */
	public boolean isDefaultMode() {
		return TextUtils.isEmpty(name) && mode != null;
	}

}
