/*
 * Reads the "animation" object into a type, a sub type and a duration. The defaults depend on
 * whether the options open something new or change something already shown.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.internalmodule.UZConstant;

import org.json.JSONObject;

/**
 * The animation a window or widget is shown or closed with, read from the "animation" object:
 * {"type": word, "subType": word, "duration": ms}. The words are those of UZConstant.
 */
public class WindowBaseContext extends UZModuleContext {

	public int animType;
	public int animSubType;
	public long animDuration;

	/**
	 * @param isLeader true when the options open something new: a missing type then means push
	 *        from the right. Otherwise a missing type or sub type is -1, which keeps the one the
	 *        window already has. Duration defaults to 300 ms.
	 */
	public WindowBaseContext(String json, UZWebView view, boolean isLeader) {
		super(json, view);
		int defType = isLeader ? 1 : -1;
		int defSubType = isLeader ? 0 : -1;
		JSONObject anim = optJSONObject("animation");
		if (anim != null) {
			// An unknown or empty word also falls back to the default. For example, with isLeader
			// false, {"type":"fade"} gives type 2, sub type -1 and duration 300.
			animType = UZConstant.mapInt(anim.optString("type"), defType);
			animSubType = UZConstant.mapInt(anim.optString("subType"), defSubType);
			animDuration = anim.optLong("duration", 300);
		} else {
			animType = defType;
			animSubType = defSubType;
			animDuration = 300;
		}
	}

}
