/*
 * Passes the activity's lifecycle, network, key, back and window calls on to the one
 * UZHybridWidget it holds, and keeps that widget's info for the activity to read. The widget and
 * the info are replaced by two separate calls, onWidgetAttached and onWidgetChanged.
 */
package com.uzmap.pkg.uzcore;

import android.graphics.Bitmap;

import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.WidgetContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

/**
 * Drives the widget the activity shows: the engine hands it lifecycle, network, key and window
 * requests.
 */
public class UZHybridController {

	private final UZAppActivity activity;
	/**
	 * Replaced by onWidgetAttached; every later call goes to the new widget.
	 */
	private UZHybridWidget widget;
	private UZWidgetInfo widgetInfo;

	public UZHybridController(UZAppActivity activity, UZHybridWidget widget) {
		this.activity = activity;
		this.widget = widget;
		this.widgetInfo = widget.getWidgetInfo();
	}

	public UZWidgetInfo getWidgetInfo() {
		return widgetInfo;
	}

	public void onResume() {
		widget.resumeAll();
	}

	public void onPause() {
		widget.pauseAll();
	}

	public Bitmap getSnapshot() {
		return widget.snapshot();
	}

	public void onStart() {
		widget.setDisplayed(true);
	}

	public void onStop() {
		widget.setDisplayed(false);
	}

	public void onDestroy() {
		widget.clearWindows();
	}

	public void setConnected(boolean connected) {
		widget.setNetworkConnected(connected);
	}

	/**
	 * Opens, or brings back, the window the args name.
	 */
	public void execute(FrameBaseContext args) {
		widget.resetWindow(args);
	}

	public void onKeyDown(int keyCode) {
		widget.onKeyDown(keyCode);
	}

	public boolean onBackPressed() {
		return widget.onBackPressed();
	}

	/**
	 * Only the cached info changes; the widget in use stays the same.
	 */
	public void onWidgetChanged(UZWidgetInfo info) {
		widgetInfo = info;
	}

	/**
	 * The widget is closed: the activity shows only this one widget, so closing it ends the app.
	 */
	public void callback(WidgetContext args) {
		activity.finish();
	}

	/**
	 * widgetInfo is not read again here, so getWidgetInfo keeps the old info until onWidgetChanged
	 * runs. Attaching also marks the new widget displayed, as onStart would.
	 */
	public void onWidgetAttached(UZHybridWidget attached) {
		widget = attached;
		attached.setDisplayed(true);
	}
}
