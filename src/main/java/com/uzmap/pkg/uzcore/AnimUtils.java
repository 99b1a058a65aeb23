/*
 * Turns a window switch's type, sub type and duration into an AnimPair of Android view animations.
 * The sub type is split into a side, which becomes a unit offset in the view's own size, and a
 * reverse bit. Each type then builds translate, alpha or scale animations from that offset.
 * resolveSubType gives the sub type for a switch that replays a window's own animation backwards.
 */
package com.uzmap.pkg.uzcore;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the animation pair of a window switch. Types (UZConstant's words): none 0, push 1, fade 2,
 * movein 3, reveal 4, flip 5. Sub types give the side the new window comes from: from_right 0,
 * from_left 1, from_top 2, from_bottom 3. A sub type with the REVERSE bit plays the same
 * animation backwards, as a window closing back to the one it covered.
 */
public class AnimUtils {

	static final int NONE = 0;
	static final int PUSH = 1;
	static final int FADE = 2;
	static final int MOVEIN = 3;
	static final int REVEAL = 4;
	static final int FLIP = 5;

	static final int FROM_RIGHT = 0;
	static final int FROM_LEFT = 1;
	static final int FROM_TOP = 2;
	static final int FROM_BOTTOM = 3;

	static final int REVERSE = 0x10;

	private static final int SELF = Animation.RELATIVE_TO_SELF;

	/**
	 * A given sub type (not -1) is used as it is; -1 keeps the window's own sub type, played
	 * backwards.
	 */
	public static int resolveSubType(int ownSubType, int newSubType) {
		if (newSubType != -1) {
			return newSubType;
		}
		// A negative own sub type counts as from_right. The REVERSE bit is stripped first and then
		// set again, so own 0x11 (from_left reversed) gives 1 | 0x10 = 0x11, and own 2 gives 0x12.
		int side = ownSubType < 0 ? FROM_RIGHT : ownSubType & ~REVERSE;
		return side | REVERSE;
	}

	public static AnimPair createAnimPair(int type, int subType, long duration) {
		// A negative sub type, such as the unset -1, means no reverse and from_right. For example,
		// 0x13 gives reverse true and side 3, from_bottom.
		boolean reverse = subType >= 0 && (subType & REVERSE) != 0;
		int side = subType < 0 ? FROM_RIGHT : subType & ~REVERSE;
		// Animation durations may not be negative, so -1 or less becomes 0.
		if (duration < 0) {
			duration = 0;
		}
		// the offset, in own sizes, of the side the new window comes from
		float dx = 0f, dy = 0f;
		// Side values other than 1 to 3 fall to the default, from_right, where dx = 1 means the
		// new window starts one full width to the right.
		switch (side) {
		case FROM_LEFT:
			dx = -1f;
			break;
		case FROM_TOP:
			dy = -1f;
			break;
		case FROM_BOTTOM:
			dy = 1f;
			break;
		default:
			dx = 1f;
			break;
		}

		Animation show;
		Animation hide;
		boolean hideOnTop;
		switch (type) {
		// Both windows move the same way at once. From the right, the new window slides from x = 1
		// to 0 while the old one goes from 0 to -1; reversed, the new window comes from -1 and the
		// old one leaves to +1.
		case PUSH:
			if (!reverse) {
				show = move(dx, dy, 0f, 0f);
				hide = move(0f, 0f, -dx, -dy);
			} else {
				show = move(-dx, -dy, 0f, 0f);
				hide = move(0f, 0f, dx, dy);
			}
			hideOnTop = false;
			break;
		case FADE:
			show = new AlphaAnimation(0f, 1f);
			hide = new AlphaAnimation(1f, 0f);
			// The fading window stays above, so its fade uncovers the incoming window that fades
			// in beneath it.
			hideOnTop = true;
			break;
		case MOVEIN:
			// the new window moves in over the old one; backwards the top window moves out
			if (!reverse) {
				show = move(dx, dy, 0f, 0f);
				hide = still();
				hideOnTop = false;
			} else {
				show = still();
				hide = move(0f, 0f, dx, dy);
				// Backwards, the leaving window is on top, so its move out uncovers the still
				// window under it.
				hideOnTop = true;
			}
			break;
		case REVEAL:
			// the old window moves away and shows the new one under it; backwards it moves back
			if (!reverse) {
				show = still();
				hide = move(0f, 0f, -dx, -dy);
				hideOnTop = true;
			} else {
				show = move(-dx, -dy, 0f, 0f);
				hide = still();
				hideOnTop = false;
			}
			break;
		case FLIP:
			// the old window folds to its middle line during the first half, the new one unfolds
			boolean vertical = dy != 0f;
			hide = new ScaleAnimation(1f, vertical ? 1f : 0f, 1f, vertical ? 0f : 1f, SELF, 0.5f,
					SELF, 0.5f);
			show = new ScaleAnimation(vertical ? 1f : 0f, 1f, vertical ? 0f : 1f, 1f, SELF, 0.5f,
					SELF, 0.5f);
			// setFillAfter keeps the folded window at scale 0 once its half is over, so it does
			// not pop back while the new window unfolds.
			hide.setFillAfter(true);
			hide.setDuration(duration / 2);
			// The new window waits out the first half and takes the rest, so odd durations lose no
			// millisecond: 301 ms gives 150 then 151.
			show.setStartOffset(duration / 2);
			show.setDuration(duration - duration / 2);
			// Returning here skips the shared setup below, so these split durations and the start
			// offset are not overwritten and the flip keeps the animations' default interpolator.
			return new AnimPair(show, hide, true);
		default:
			// none: both end at the first frame
			show = still();
			hide = still();
			hideOnTop = false;
			// Any type outside 1 to 5 is handled like none and gets duration 0, whatever was
			// asked.
			duration = 0;
			break;
		}
		show.setDuration(duration);
		hide.setDuration(duration);
		show.setInterpolator(new DecelerateInterpolator());
		hide.setInterpolator(new DecelerateInterpolator());
		return new AnimPair(show, hide, hideOnTop);
	}

	/**
	 * Offsets are fractions of the view's own width and height, so 1 is one full view size on any
	 * screen.
	 */
	private static Animation move(float fromX, float fromY, float toX, float toY) {
		return new TranslateAnimation(SELF, fromX, SELF, toX, SELF, fromY, SELF, toY);
	}

	private static Animation still() {
		// An alpha animation from 1 to 1 changes nothing, which gives a still partner that lasts
		// as long as the moving one.
		return new AlphaAnimation(1f, 1f);
	}
}
