/*
 * Holds the media, notify and sensor services of one bound web view, making each lazily.
 * resetModules cleans them between pages, and detachWebView cleans and drops them when the view
 * ends. Every access is synchronized, so a service is made once even with calls from several
 * threads.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.webkit.WebView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.external.device.MediaService;
import com.uzmap.pkg.uzcore.external.device.NotifyService;
import com.uzmap.pkg.uzcore.external.device.SensorService;

/**
 * The native services one web view uses. Each service is made on first use; a new page (reset)
 * and the web view's end (detach) clean them, so nothing a page started outlives it.
 */
public class ModuleManager {

	private UZWebView webView;

	private MediaService mediaService;

	private NotifyService notifyService;

	private SensorService sensorService;

	public void attachWebView(UZWebView view) {
		webView = view;
	}

	public synchronized MediaService getMediaService() {
		if (mediaService == null) {
			mediaService = new MediaService();
		}
		return mediaService;
	}

	public synchronized NotifyService getNotifyService() {
		if (notifyService == null) {
			notifyService = new NotifyService();
		}
		return notifyService;
	}

	public synchronized SensorService getSensorService() {
		if (sensorService == null) {
			sensorService = new SensorService();
		}
		return sensorService;
	}

	/**
	 * A new page starts: what the old page left running is stopped.
	 */
	public synchronized void resetModules() {
		// Only services already made are cleaned; they stay for the next page.
		if (mediaService != null) {
			mediaService.onClean();
		}
		if (notifyService != null) {
			notifyService.onClean();
		}
		if (sensorService != null) {
			sensorService.onClean();
		}
	}

	/**
	 * Ends the binding to view (only the bound one) after cleaning its services.
	 */
	public synchronized void detachWebView(WebView view) {
		// A detach for another view is ignored, so a late call from an old view cannot drop the
		// current binding.
		if (view != webView) {
			return;
		}
		resetModules();
		// The next getter call after detach makes a new service.
		mediaService = null;
		notifyService = null;
		sensorService = null;
		webView = null;
	}
}
