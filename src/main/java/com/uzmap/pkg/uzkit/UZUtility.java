package com.uzmap.pkg.uzkit;

import android.text.TextUtils;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.net.URI;

/**
 * Path and URL helpers for widget pages.
 */
public class UZUtility {

	/**
	 * Resolves url against base as a page does: an absolute url (one with a scheme) or an empty
	 * base leaves url as it is.
	 */
	public static String makeAbsUrl(String base, String url) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(base) || url.contains("://")) {
			return url;
		}
		try {
			String abs = URI.create(base).resolve(url).toString();
			// URI drops the empty authority of "file:///", which pages need.
			if (base.startsWith("file:///") && !abs.startsWith("file:///")) {
				abs = "file://" + abs.substring("file:".length());
			}
			return abs;
		} catch (Exception e) {
			// Parsing fails on text that URI rejects, such as a space, and the url is then
			// returned unchanged.
			return url;
		}
	}

	/**
	 * Turns a "widget://" path into one under the widget's folder; other paths stay as they are.
	 */
	public static String makeRealPath(String path, UZWidgetInfo info) {
		if (path != null && path.startsWith("widget://") && info != null) {
			return info.getWidgetPath() + "/" + path.substring("widget://".length());
		}
		return path;
	}
}
