/*
 * Wraps a page's option JSON for methods that read their values on demand through the inherited
 * accessors.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Options read as they come, with no fields parsed ahead: callers read what they need.
 */
public class JsonArgs extends UZModuleContext {

	public JsonArgs(String json, UZWebView view) {
		super(json, view);
	}

}
