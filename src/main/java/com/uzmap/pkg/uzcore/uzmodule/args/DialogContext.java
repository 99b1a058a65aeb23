/*
 * Parses dialog options from the module's JSON argument into a title, a message and button labels,
 * and falls back to built-in defaults for anything missing. The style given to the constructor
 * decides how many button labels are kept and which defaults apply.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;

public class DialogContext extends UZModuleContext {
	
	public String title;
	public String subtitle;
	public String message;
	public String[] buttons;
	public int style;

	public DialogContext(String json, UZWebView view, int style) {
		super(json, view);
		// style must be set before parseOptions runs, because both parseOptions and
		// setDefaultButtons branch on it.
		this.style = style;
		parseOptions();
	}
	
	protected void parseOptions() {	
		if (empty()) {
			title = "提示消息";
			message = " ";
			setDefaultButtons();
		} else {
			title = optString("title", "提示消息");
			message = optString("msg", " ");
			JSONArray btns = optJSONArray("buttons");
			if (btns != null) {				
				int btnLen = btns.length();
				if (btnLen == 0) {
					setDefaultButtons();
				} else if (this.style == 0) {
					buttons = new String[1];
					buttons[0] = btns.optString(0);
				} else if (btnLen < 2) {
					setDefaultButtons();
				} else {
					buttons = new String[btnLen];
					for (int i = 0; i < btnLen; i++) {
						buttons[i] = btns.optString(i);
					}
				}
			} else {
				setDefaultButtons();
			}
		}
	}
	
	/**
	 * Style 0 gets one default label and styles 1 and 2 get two; any other style leaves buttons
	 * null.
	 */
	private void setDefaultButtons() {
		if (this.style == 0) {
			buttons = new String[] {"确定"};
		} else if (this.style == 1) {
			buttons = new String[] {"取消", "确定"};
		} else if (this.style == 2) {
			buttons = new String[] {"取消", "确定"};
		}
	}

}
