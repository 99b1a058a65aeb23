/*
 * Applies the fixed web view settings every widget page runs with; applySettings sets them all,
 * and setSupportZoom can change zoom later.
 */
package com.uzmap.pkg.uzcore;

import android.webkit.WebSettings;

/**
 * The settings a widget page needs from its web view: script, storage, access to the widget's
 * local files (its pages are file URLs that load each other), UTF-8 text, no zoom unless asked.
 */
public class WebSettingsHelper {

	private final WebSettings settings;

	public WebSettingsHelper(UZWebView view) {
		settings = view.getSettings();
	}

	public void applySettings() {
		settings.setJavaScriptEnabled(true);
		// Scripts cannot open windows on their own.
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setAllowFileAccessFromFileURLs(true);
		settings.setAllowUniversalAccessFromFileURLs(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		// Media can start playing without a user gesture.
		settings.setMediaPlaybackRequiresUserGesture(false);
		// Zoom goes through setSupportZoom so its three settings stay consistent.
		setSupportZoom(false);
	}

	/**
	 * Pinch zoom on or off; the on-screen zoom buttons never show.
	 */
	public void setSupportZoom(boolean support) {
		settings.setSupportZoom(support);
		settings.setBuiltInZoomControls(support);
		settings.setDisplayZoomControls(false);
	}
}
