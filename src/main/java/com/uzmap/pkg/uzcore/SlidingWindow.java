/*
 * Holds two UZHybridWindow panes, both set up and loaded through this one window, and moves the
 * second by its horizontal translation. paneMode is the shared switch: dragging, slideTo and
 * setPaneMode set it, and back handling, key routing and getCurrentUrl read it to pick the pane in
 * front. Touches are taken from the panes only once a mostly horizontal move passes the touch
 * slop. The pane then follows the finger and on release snaps open or shut, while lifecycle,
 * network and option calls go to both panes.
 */
package com.uzmap.pkg.uzcore;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameScriptContext;
import com.uzmap.pkg.uzcore.uzmodule.args.SlideArgs;

/**
 * The two-pane window, named "slidingWindow": the first pane lies under the second, and dragging
 * the second aside shows the first. Pane mode 1 is closed (the second pane covers the first), 0
 * open. The sliding type (UZConstant: all 0, left 1, right 2) tells which way the second pane may
 * be dragged open: left lets it go right and show the first pane at the left, right the other
 * way, all both.
 */
public class SlidingWindow extends HybridWindowBase {

	static final String NAME = "slidingWindow";
	private static final long SLIDE_DURATION = 250;

	private final SlideArgs slideArgs;
	private final UZHybridWindow firstPane;
	private final UZHybridWindow secondPane;

	/**
	 * Starts closed, with the second pane at translation 0 over the first.
	 */
	private int paneMode = 1;
	private int slidingType;
	/**
	 * Overhang in dip; openDistance turns it into pixels.
	 */
	private int overhangSize;

	private int touchSlop;
	/**
	 * Raw screen coordinates and the pane's translation at touch down, so a drag adds the finger's
	 * travel to where the pane already was.
	 */
	private float downX, downY, downTranslation;
	private boolean dragging;

	public SlidingWindow(UZAppActivity activity, UZHybridWidget widget, SlideArgs args) {
		super(activity, widget);
		slideArgs = args;
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		firstPane = new UZHybridWindow(activity, widget);
		firstPane.setWindowType(0);
		secondPane = new UZHybridWindow(activity, widget);
		secondPane.setWindowType(0);
		// The second pane is added last, so it is drawn above the first.
		addView(firstPane, UZCompat.RLP(UZCompat.FILL, UZCompat.FILL));
		addView(secondPane, UZCompat.RLP(UZCompat.FILL, UZCompat.FILL));
	}

	@Override
	protected void onSetup(FrameBaseContext args) {
		name = NAME;
		// slideArgs holds each pane's own args, so the window's own args are not passed on.
		firstPane.setup(engine, slideArgs.firstPane);
		secondPane.setup(engine, slideArgs.secondPane);
	}

	@Override
	public String getWindowName() {
		return NAME;
	}

	/**
	 * 1 closes the panes at once; 0 opens them at once, to the side the sliding type allows
	 * (right for all and left).
	 */
	public void setPaneMode(int mode) {
		// A running slide is cancelled first; otherwise it would carry on and overwrite the new
		// translation.
		secondPane.animate().cancel();
		paneMode = mode;
		// Type 2 opens to the left, so the pane moves by minus the distance. For example, width
		// 1080 with overhang 60 at density 3 gives 900 px, or -900 for type 2.
		secondPane.setTranslationX(mode == 1 ? 0f : (slidingType == 2 ? -openDistance() : openDistance()));
	}

	/**
	 * How many pixels (at 1x) of the second pane stay in view when it is slid aside.
	 */
	public void setOverhangSize(int size) {
		overhangSize = size;
	}

	public void setSlidingType(int type) {
		slidingType = type;
	}

	/**
	 * Slides the second pane back over the first.
	 */
	public void closePane() {
		slideTo(0f);
	}

	private float openDistance() {
		// Before layout the width is 0, so the screen width from the boot config is used instead;
		// the result never goes below 0.
		int width = getWidth() > 0 ? getWidth() : UZBootConfig.get().widthPixels;
		return Math.max(0, width - UZCoreUtil.dipToPix(overhangSize));
	}

	private void slideTo(float translation) {
		// paneMode is set when the slide starts, not when it ends, so back handling and
		// getCurrentUrl already treat the pane as where it is going.
		paneMode = translation == 0f ? 1 : 0;
		secondPane.animate().cancel();
		secondPane.animate().translationX(translation).setDuration(SLIDE_DURATION).start();
	}

	private UZHybridWindow activePane() {
		return paneMode == 0 ? firstPane : secondPane;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			// dragging is reset on every down, so each new gesture starts untaken.
			downTranslation = secondPane.getTranslationX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getRawX() - downX;
			float dy = ev.getRawY() - downY;
			// The move must pass the slop and be more sideways than vertical, so vertical
			// scrolling stays with the pages. For example, closed with type 1, a move of +40 px is
			// taken but -40 px is not.
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
				// open panes may always be dragged back; closed ones only the allowed way
				dragging = paneMode == 0 || (dx > 0 ? slidingType != 2 : slidingType != 1);
			}
			break;
		default:
			break;
		}
		// Returning true takes the rest of the gesture from the pane under the finger, and the
		// gesture then arrives in onTouchEvent.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		float max = openDistance();
		float translation = downTranslation + ev.getRawX() - downX;
		// Type 1 clamps to 0..max, type 2 to -max..0, and type 0 to -max..max. For example, with
		// max 900 and start 0, a finger travel of +1000 under type 1 gives 900.
		translation = Math.max(slidingType == 1 ? 0f : -max, Math.min(slidingType == 2 ? 0f : max, translation));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			secondPane.setTranslationX(translation);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// A release past half the open distance snaps fully open on that side; anything less
			// closes. For example, with max 900, 500 opens to 900 and 400 closes.
			if (Math.abs(translation) > max / 2) {
				slideTo(translation > 0 ? max : -max);
			} else {
				closePane();
			}
			break;
		default:
			break;
		}
		// Every event of a drag is consumed here, so the panes never see its moves or its release.
		return true;
	}

	/**
	 * urls[0] goes to the first pane, urls[1] to the second.
	 */
	@Override
	public void loadUrls(String[] urls) {
		if (urls == null) {
			return;
		}
		if (urls.length > 0) {
			// Each pane gets a one-element array, and URLs past the second are not used.
			firstPane.loadUrls(new String[] { urls[0] });
		}
		if (urls.length > 1) {
			secondPane.loadUrls(new String[] { urls[1] });
		}
	}

	@Override
	public String getCurrentUrl() {
		return activePane().getCurrentUrl();
	}

	/**
	 * Back closes open panes first, then walks the second pane's history.
	 */
	@Override
	public boolean canGoBack() {
		// The first pane's own page history takes no part in back.
		return paneMode == 0 || secondPane.canGoBack();
	}

	@Override
	public void goBack() {
		if (paneMode == 0) {
			closePane();
		} else {
			secondPane.goBack();
		}
	}

	@Override
	public void handleKeyDown(int keyCode) {
		// With the panes open, the back key reaches neither pane; closing them is left to goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK && paneMode == 0) {
			return;
		}
		activePane().handleKeyDown(keyCode);
	}

	@Override
	public boolean isLoading() {
		return firstPane.isLoading() || secondPane.isLoading();
	}

	/**
	 * The frame name picks the pane (or a frame in it); an empty one means the second pane.
	 */
	@Override
	public void execScript(WebView view, FrameScriptContext args) {
		// The first pane is searched first. An empty frame name, or one the first pane does not
		// have, sends the search to the second.
		UZWebView target = firstPane.findWebView(args.frameName);
		if (target == null || TextUtils.isEmpty(args.frameName)) {
			target = secondPane.findWebView(args.frameName);
		}
		if (target != null && !TextUtils.isEmpty(args.script)) {
			target.evaluateScript(args.script);
		}
	}

	@Override
	public void onBecomeCurrent() {
		firstPane.onBecomeCurrent();
		secondPane.onBecomeCurrent();
	}

	@Override
	public void onCovered() {
		firstPane.onCovered();
		secondPane.onCovered();
	}

	@Override
	void onPause() {
		firstPane.onPause();
		secondPane.onPause();
	}

	@Override
	void onResume() {
		firstPane.onResume();
		secondPane.onResume();
	}

	@Override
	protected void applyNetwork(boolean notify) {
		// The notify flag is not used here: each pane gets setNetworkConnected and works out for
		// itself whether anything changed.
		firstPane.setNetworkConnected(connected);
		secondPane.setNetworkConnected(connected);
	}

	@Override
	protected void applyOptions() {
		for (UZHybridWindow pane : new UZHybridWindow[] { firstPane, secondPane }) {
			pane.setBehaviorOption(behaviorOption);
			pane.setDisplayOption(displayOption);
			// Enabled is passed last, after both options are already in place on the pane.
			pane.setOptionEnabled(optionEnabled);
		}
	}

	@Override
	public void release() {
		// The slide is cancelled before the panes' pages are freed, so no animation runs on a
		// released pane.
		secondPane.animate().cancel();
		firstPane.release();
		secondPane.release();
	}
}
