/*
 * Reads widget-launch options on top of the window base context: a widget id, a nested parameter
 * context, return data and a silent flag.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleContext;

public class WidgetContext extends WindowBaseContext {
	
	public String id;
	public ModuleContext widgetParam;
	public String retData;
	public boolean silent;

	public WidgetContext(String json, UZWebView view, boolean isLeader) {
		super(json, view, isLeader);
		parseOptions();
	}

	protected void parseOptions() {
		if (!empty()) {
			id = optString("id", null);
			// wgtParam is read as a string and parsed into a separate ModuleContext of its own.
			String param = optString("wgtParam");
			widgetParam = new ModuleContext(param);
			retData = optString("retData", null);
			silent = optBoolean("silent");
		}
	}

}
