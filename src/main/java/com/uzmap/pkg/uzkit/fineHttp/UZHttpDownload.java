/*
 * Downloads a url to a cache file on the thread that runs it, and reports through whichever kind
 * of listener is set. download opens the connection, sends the cookie and the merged headers,
 * checks the status, streams the body to the file while checking the cancel flag, and then reports
 * completion. Every failure path goes through failed, which removes the partial file. cancel may
 * be called from another thread: it sets the flag and disconnects the current connection, so a
 * blocked read ends in an exception that failed turns into silence.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZCoreUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET that saves the body to a file under the app's cache dir ("download/" and the url's last
 * path segment). A DownloadListener is told the state while it runs (0), at the end (1) and on
 * failure (2); any other listener gets one Response whose content is the file's path.
 */
class UZHttpDownload extends UZHttpRequest {

	/**
	 * Volatile because cancel reads it from a thread other than the one downloading.
	 */
	private volatile HttpURLConnection mConnection;

	public UZHttpDownload(RequestParam param) {
		super(param);
		// The file is saved as the server sends it.
		mRqHeads.remove("Accept-Encoding");
	}

	@Override
	public String executeSync() {
		return download();
	}

	@Override
	public void run() {
		// A request cancelled while still queued never opens a connection.
		if (!mCancelled) {
			download();
		}
	}

	@Override
	public void cancel() {
		mCancelled = true;
		HttpURLConnection connection = mConnection;
		if (connection != null) {
			connection.disconnect();
		}
	}

	private String download() {
		File file = null;
		long total = -1;
		int statusCode = -1;
		try {
			String url = mParam.url;
			mConnection = (HttpURLConnection) new URL(url).openConnection();
			String cookie = UZCoreUtil.getCookie(url);
			if (cookie != null) {
				mConnection.setRequestProperty("Cookie", cookie);
			}
			if (mParam.heads != null) {
				// Param heads are merged over the defaults, so a caller can override them.
				mRqHeads.putAll(mParam.heads);
			}
			for (Map.Entry<String, String> head : mRqHeads.entrySet()) {
				mConnection.setRequestProperty(head.getKey(), head.getValue());
			}
			mConnection.setConnectTimeout(mParam.timeout);
			mConnection.setReadTimeout(mParam.timeout);
			statusCode = mConnection.getResponseCode();
			if (!success(statusCode)) {
				// No file exists yet, so failed has nothing to delete and reports a size of -1.
				return failed(statusCode, "error:" + statusCode, file, total);
			}
			total = mConnection.getContentLengthLong();
			// The URL is read after the response code, so when the connection followed a redirect
			// the name comes from the final url's path.
			file = saveFile(mConnection.getURL().getPath());
			InputStream in = mConnection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = -1;
				int n;
				while (!mCancelled && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					// When the length is unknown (-1) the percent stays 0. Example: with a total
					// of 50000, reading 8192 bytes gives 16. A value is reported only when it
					// changes and stays below 100, which leaves 100 to the completion report.
					int now = total > 0 ? (int) (done * 100 / total) : 0;
					if (now != percent && now < 100) {
						percent = now;
						report(0, total, percent, file);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// A cancel mid-stream leaves no partial file and sends no report.
			if (mCancelled) {
				file.delete();
				return "";
			}
			// The size reported at the end is the number of bytes written, not the header value.
			total = file.length();
			report(1, total, 100, file);
			if (!(mListener instanceof DownloadListener)) {
				Response res = new Response(statusCode);
				res.setContent(file.getAbsolutePath());
				finish(res);
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return failed(statusCode, "net work error or timeout!", file, total);
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
	}

	private String failed(int statusCode, String error, File file, long total) {
		if (file != null) {
			file.delete();
		}
		// A cancel also arrives here, as an exception from the disconnected read; it is swallowed
		// without a report.
		if (mCancelled) {
			return "";
		}
		if (mListener instanceof DownloadListener) {
			report(2, total, 0, file);
		} else {
			finish(new Response(statusCode).setError(error));
		}
		return "";
	}

	private void report(int state, long total, int percent, File file) {
		// Read once because mListener is volatile, so the type check and the call use the same
		// listener.
		RequestListener listener = mListener;
		if (mCancelled || !(listener instanceof DownloadListener)) {
			return;
		}
		JSONObject info = new JSONObject();
		try {
			info.put("fileSize", total);
			info.put("percent", percent);
			info.put("state", state);
			info.put("savePath", file == null || state == 2 ? "" : file.getAbsolutePath());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((DownloadListener) listener).onDownload(state, info);
	}

	/**
	 * The file the body is saved to, named after the last segment of the url's path.
	 */
	private static File saveFile(String path) {
		// Example: the path /files/a.zip gives a.zip, and a path ending in / gives the name
		// download. An existing file of that name is overwritten.
		String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
		if (name.length() == 0) {
			name = "download";
		}
		File dir = new File(UZApplication.get().getCacheDir(), "download");
		dir.mkdirs();
		return new File(dir, name);
	}
}
