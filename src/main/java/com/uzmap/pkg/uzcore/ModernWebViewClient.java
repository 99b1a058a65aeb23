/*
 * Answers a web view's resource requests in place of the usual load. Blocked files get an empty
 * response, updated widget files come from the app's private storage, and everything else is left
 * to the web view by returning null. Guard is checked before smartUpdate, so a blocked URL is
 * never served from an update.
 */
package com.uzmap.pkg.uzcore;

import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The client of API 11 and later, which can answer each request a page makes:
 * <ul>
 * <li>guard: a request for a local file outside the widget's folder gets an empty 403 answer, so
 * a page cannot read the app's other files.</li>
 * <li>smartUpdate: a widget file that has an updated copy under the app's files, at
 * "smartupdate/" plus its path inside the widget folder, is served from that copy; files without
 * one come from the widget as shipped.</li>
 * </ul>
 */
public class ModernWebViewClient extends LegacyWebViewClient {

	@Override
	@SuppressWarnings("deprecation")
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		if (guard && isOutsideWidget(view, url)) {
			return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null,
					new ByteArrayInputStream(new byte[0]));
		}
		if (smartUpdate && activity != null) {
			File updated = updatedFile(view, url);
			if (updated != null) {
				try {
					return new WebResourceResponse(mimeType(updated.getName()), "UTF-8",
							new FileInputStream(updated));
				} catch (IOException e) {
					// A copy that cannot be opened falls through to null, so the web view loads
					// the shipped file instead.
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private File updatedFile(WebView view, String url) {
		String folder = widgetFolder(view);
		if (url == null || folder == null || !url.startsWith(folder + "/")) {
			return null;
		}
		// This cuts off the folder and its slash, then any query or fragment, whichever comes
		// first. For example, "folder/css/a.css?v=2#top" gives "css/a.css", which is URL-decoded
		// and looked up under files/smartupdate.
		String path = url.substring(folder.length() + 1);
		int end = path.length();
		int query = path.indexOf('?');
		int fragment = path.indexOf('#');
		if (query >= 0) {
			end = query;
		}
		// A '#' counts only when it comes before the '?', since a '#' after it is already cut off
		// with the query.
		if (fragment >= 0 && fragment < end) {
			end = fragment;
		}
		File file = new File(new File(activity.getFilesDir(), "smartupdate"),
				Uri.decode(path.substring(0, end)));
		// Only an existing regular file counts, so folders and missing copies fall back to the
		// shipped widget.
		return file.isFile() ? file : null;
	}

	private static String mimeType(String name) {
		int dot = name.lastIndexOf('.');
		// The extension is lower-cased for the lookup; a name without a dot uses an empty
		// extension.
		String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		if (type == null) {
			// When the platform map knows no type, js and css get their types by hand and
			// everything else is served as text/html.
			type = "js".equals(ext) ? "application/javascript" : "css".equals(ext) ? "text/css"
					: "text/html";
		}
		return type;
	}
}
