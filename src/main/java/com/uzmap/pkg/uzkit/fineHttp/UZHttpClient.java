/*
 * Maps each RequestParam to a request object and hands it to one of two pools owned by a lazily
 * created singleton. execute first percent-escapes the url when asked, then switches on the method
 * code. A download is checked against the download pool by url and submitted there; every other
 * method goes to the ajax pool. The listener is attached before submission, so the request can
 * report as soon as it runs.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.nio.charset.StandardCharsets;

/**
 * Entry point of requests: runs the request class the param's method names on the ajax pool, and
 * downloads on the download pool.
 */
public class UZHttpClient {

	private static UZHttpClient instance;

	private final UZExecutorPoolAjax mAjaxPool = new UZExecutorPoolAjax();

	private final UZExecutorPoolDownload mDownloadPool = new UZExecutorPoolDownload();

	private UZHttpClient() {
	}

	/**
	 * Synchronized so that two first callers cannot create two instances.
	 */
	public static synchronized UZHttpClient get() {
		if (instance == null) {
			instance = new UZHttpClient();
		}
		return instance;
	}

	/**
	 * The listener gets one Response; a download reports to onDownload instead when the listener
	 * is a DownloadListener. A download of a url already being downloaded is dropped.
	 */
	public synchronized void execute(RequestParam param, RequestListener listener) {
		if (param.escape && param.url != null) {
			// The param's url is replaced in place, so the escaped url is what the pool lookup and
			// the request both see.
			param.url = escape(param.url);
		}
		UZHttpRequest request;
		switch (param.method) {
		case RequestParam.POST:
			request = new UZHttpPost(param);
			break;
		case RequestParam.PUT:
			request = new UZHttpPut(param);
			break;
		case RequestParam.DELETE:
			request = new UZHttpDelete(param);
			break;
		case RequestParam.HEAD:
			request = new UZHttpHead(param);
			break;
		case RequestParam.UPLOAD:
			request = new UZHttpUpload(param);
			break;
		case RequestParam.DOWNLOAD:
			if (mDownloadPool.contains(param.url)) {
				return;
			}
			request = new UZHttpDownload(param);
			request.mListener = listener;
			mDownloadPool.execute(request);
			return;
		default:
			request = new UZHttpGet(param);
			break;
		}
		request.mListener = listener;
		mAjaxPool.execute(request);
	}

	/**
	 * Percent-encodes, as UTF-8, every character that may not stand in a url as it is.
	 */
	private static String escape(String url) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char ch = url.charAt(i);
			// Printable ASCII other than these nine characters passes through unchanged, including
			// % itself, so an already encoded %20 is kept. Example: a space becomes %20 and é
			// (U+00E9) becomes %C3%A9.
			if (ch > ' ' && ch < 127 && "\"<>\\^`{|}".indexOf(ch) < 0) {
				sb.append(ch);
				continue;
			}
			// A high surrogate is encoded together with the next char, so the pair yields one
			// four-byte UTF-8 sequence; i then skips past both chars.
			int end = Character.isHighSurrogate(ch) && i + 1 < url.length() ? i + 2 : i + 1;
			for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
			i = end - 1;
		}
		return sb.toString();
	}
}
