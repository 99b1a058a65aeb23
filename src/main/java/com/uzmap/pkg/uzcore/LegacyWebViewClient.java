/*
 * Forwards page start, finish and load errors of a UZWebView to the view itself. It also decides,
 * from the guard switch and the widget's folder, which URLs a page may navigate to. The activity,
 * guard and smartUpdate fields are set from outside before use; this class reads only guard. Views
 * that are not a UZWebView are passed over by every callback.
 */
package com.uzmap.pkg.uzcore;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

/**
 * Hands a page's start and finish to its UZWebView. With guard on (the widget's "guard"
 * preference), a page may not leave for a local file outside the widget's folder: such a link
 * is not followed. Before API 11 a web view cannot answer single requests, so this is all the
 * guard can do there; ModernWebViewClient does more.
 */
public class LegacyWebViewClient extends WebViewClient {

	protected UZAppActivity activity;

	protected boolean guard;

	protected boolean smartUpdate;

	public void setActivity(UZAppActivity activity) {
		this.activity = activity;
	}

	public void setGuard(boolean guard) {
		this.guard = guard;
	}

	public void setSmartUpdate(boolean smartUpdate) {
		this.smartUpdate = smartUpdate;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		if (view instanceof UZWebView) {
			((UZWebView) view).dispatchPageStarted((UZWebView) view, url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (view instanceof UZWebView) {
			((UZWebView) view).dispatchPageFinished((UZWebView) view, url);
		}
	}

	/**
	 * A page that fails to load tells its listener of the "error" event.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (view instanceof UZWebView) {
			((UZWebView) view).dispatchNativeEventToJs(UZWebView.Event.error, null, description);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Returning true tells the web view the navigation is handled, so it is dropped; with
		// guard off every URL loads as usual.
		return guard && isOutsideWidget(view, url);
	}

	/**
	 * The widget's folder, e.g. "file:///android_asset/widget", or null when the view has no
	 * widget (any more).
	 */
	protected String widgetFolder(WebView view) {
		if (!(view instanceof UZWebView)) {
			return null;
		}
		UZWidgetInfo info = ((UZWebView) view).getWidgetInfo();
		// A missing info or path gives null, and isOutsideWidget then treats every URL as inside.
		return info != null && info.widgetPath != null ? info.getWidgetPath() : null;
	}

	/**
	 * A file URL that is not under the widget's folder.
	 */
	protected boolean isOutsideWidget(WebView view, String url) {
		String folder = widgetFolder(view);
		// The trailing slash keeps a sibling folder out: with folder ".../widget",
		// ".../widget2/a.html" counts as outside while ".../widget/a.html" is inside. Only file
		// URLs are checked, so http pages always pass.
		return url != null && url.startsWith("file:") && folder != null
				&& !url.startsWith(folder + "/");
	}
}
