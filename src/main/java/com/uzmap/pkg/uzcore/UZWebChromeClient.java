/*
 * Reports a page's console errors to the activity and turns a page's download into a system
 * download or a view intent. Both use the activity given by setActivity, and setDebug decides
 * whether errors show.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;

/**
 * The chrome client of a UZWebView. A page's download goes to the system: http(s) files to the
 * download manager (with the page's user agent and cookies, shown in the notifications), any other
 * URL to the app that views it. With the widget's debug preference on, a page's JavaScript errors
 * show in the error panel.
 */
public class UZWebChromeClient extends WebChromeClient {

	private UZAppActivity activity;
	/**
	 * Off by default, so no error shows until setDebug(true).
	 */
	private boolean debug;

	public void setActivity(UZAppActivity activity) {
		this.activity = activity;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage message) {
		// Only ERROR level messages show, formatted as message (source:line); super still runs, so
		// default console handling is kept.
		if (debug && activity != null
				&& message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
			activity.showJsError(message.message() + " (" + message.sourceId() + ":"
					+ message.lineNumber() + ")");
		}
		return super.onConsoleMessage(message);
	}

	public void startDownload(Activity context, String url, String userAgent,
			String contentDisposition, String mimetype, long contentLength) {
		// A null context falls back to the activity from setActivity; with neither, or with an
		// empty URL, nothing happens.
		if (context == null) {
			context = activity;
		}
		if (context == null || TextUtils.isEmpty(url)) {
			return;
		}
		if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
			// URLUtil guesses the name from the URL, the Content-Disposition header and the MIME
			// type.
			String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			if (!TextUtils.isEmpty(mimetype)) {
				request.setMimeType(mimetype);
			}
			if (!TextUtils.isEmpty(userAgent)) {
				request.addRequestHeader("User-Agent", userAgent);
			}
			// The URL's cookies go along so a download that needs the page's session reaches the
			// server with it.
			String cookie = UZCoreUtil.getCookie(url);
			if (!TextUtils.isEmpty(cookie)) {
				request.addRequestHeader("Cookie", cookie);
			}
			request.setTitle(fileName);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			manager.enqueue(request);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				UZCoreUtil.loge("no app for " + url);
			}
		}
	}
}
