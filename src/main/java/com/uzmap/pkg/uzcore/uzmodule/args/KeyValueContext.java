/*
 * Reads one key string and one value string from the module's JSON argument; both stay null when
 * the argument is empty.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

public class KeyValueContext extends UZModuleContext {
	
	public String key;
	public String value;

	public KeyValueContext(String json, UZWebView view) {
		super(json, view);
		parseOptions();
	}
	
	protected void parseOptions() {
		if (!empty()) {
			key = optString("key");
			value = optString("value");
		}
	}

}
