/*
 * Carries a sliding-type change unparsed. Callers read "type", which UZConstant maps as all 0,
 * left 1 and right 2.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

/**
 * Options that change the sliding type of the two-pane window; "type" holds the word.
 */
public class SlideTypeArgs extends UZModuleContext {

	public SlideTypeArgs(String json, UZWebView view) {
		super(json, view);
	}

}
