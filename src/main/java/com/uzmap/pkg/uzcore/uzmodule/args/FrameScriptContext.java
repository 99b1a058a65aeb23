/*
 * Holds the name, frameName and script strings read from the module's JSON argument; all three
 * stay null when the argument is empty.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class FrameScriptContext extends UZModuleContext {
	
	public String name;
	public String frameName;
	public String script;
	
	public FrameScriptContext(String json, UZWebView view) {
		super(json, view);
		parseOptions();
	}
	
	protected void parseOptions() {	
		if (!empty()) {
			name = optString("name");
			frameName = optString("frameName");
			script = optString("script");
		}
	}

}
