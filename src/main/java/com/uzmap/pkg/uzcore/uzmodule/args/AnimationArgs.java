/*
 * Turns a page's animation options into an Android view animation. The constructor reads the type
 * and converts the translation offsets to pixels once. createAnimation builds the Animation that
 * matches the type and then applies the timing options shared by all types. isTranslate and
 * isFillAfter let the code that runs the animation handle its end, because this class never holds
 * a translation at its end state.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * A frame transition: "type" is translation, scale, rotation or alpha, with its values in the
 * object of the same name: translation {x, y} in CSS pixels, scale {x, y} factors, rotation
 * {degree}, alpha {from, to}. "duration" (ms, 300), "delay" (ms), "curve" (linear, ease_in,
 * ease_out, ease_in_out), "repeatCount" and "fillAfter" (keep the end state, true) apply to all.
 */
public class AnimationArgs extends UZModuleContext {

	/**
	 * Pixel offset from dipToPix of translation.x. It stays 0 when no "translation" object is
	 * given, and it is filled whatever the type.
	 */
	public int translateX;
	public int translateY;

	private String type;

	public AnimationArgs(String json, UZWebView view) {
		super(json, view);
		// The type word is not checked. Any word other than scale, rotation or alpha falls to the
		// translation branch in createAnimation.
		type = optString("type", "translation");
		JSONObject t = optJSONObject("translation");
		if (t != null) {
			translateX = UZCoreUtil.dipToPix(t.optInt("x"));
			translateY = UZCoreUtil.dipToPix(t.optInt("y"));
		}
	}

	public boolean isTranslate() {
		return "translation".equals(type);
	}

	public boolean isFillAfter() {
		return optBoolean("fillAfter", true);
	}

	public Animation createAnimation() {
		Animation anim;
		if ("scale".equals(type)) {
			JSONObject s = optJSONObject("scale");
			float x = s != null ? (float) s.optDouble("x", 1) : 1f;
			float y = s != null ? (float) s.optDouble("y", 1) : 1f;
			// Scales from 1 to the given factors about the view's centre, a pivot of 0.5 of its
			// own size. For example, {"x":2} gives x 2 and y 1, which doubles only the width.
			anim = new ScaleAnimation(1f, x, 1f, y, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else if ("rotation".equals(type)) {
			JSONObject r = optJSONObject("rotation");
			float degree = r != null ? (float) r.optDouble("degree", 0) : 0f;
			// Turns from 0 to the given degrees about the centre, so a missing degree gives a
			// rotation of 0.
			anim = new RotateAnimation(0f, degree, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
		} else if ("alpha".equals(type)) {
			JSONObject a = optJSONObject("alpha");
			float from = a != null ? (float) a.optDouble("from", 1) : 1f;
			float to = a != null ? (float) a.optDouble("to", 1) : 1f;
			anim = new AlphaAnimation(from, to);
		} else {
			// Moves the view from its own position by the offsets the constructor converted.
			anim = new TranslateAnimation(0, translateX, 0, translateY);
		}
		// These timing options apply to every type. For example, {"type":"alpha"} with no alpha
		// object plays from 1 to 1 for 300 ms, which changes nothing visible.
		anim.setDuration(optInt("duration", 300));
		anim.setStartOffset(optInt("delay"));
		anim.setRepeatCount(optInt("repeatCount"));
		anim.setInterpolator(interpolator(optString("curve")));
		// A translation is made lasting by moving the frame itself when it ends.
		anim.setFillAfter(isFillAfter() && !isTranslate());
		return anim;
	}

	/**
	 * Returns AccelerateDecelerateInterpolator for "ease_in_out", and also for a null, empty or
	 * unknown word.
	 */
	private static Interpolator interpolator(String curve) {
		if ("linear".equals(curve)) {
			return new LinearInterpolator();
		} else if ("ease_in".equals(curve)) {
			return new AccelerateInterpolator();
		} else if ("ease_out".equals(curve)) {
			return new DecelerateInterpolator();
		}
		return new AccelerateDecelerateInterpolator();
	}

}
