/*
 * Holds what every request class shares, and the helpers those classes use to shape a Response. A
 * subclass runs its request in run or executeSync and checks the status with success. It can turn
 * response headers into JSON with parseHeaders and read the body with toByteArray. It delivers the
 * result through finish. cancel only sets the flag, which finish and the subclasses check.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the request classes: the param, the redirect state, the cancel flag, the default
 * headers and the listener that gets the one Response.
 */
public abstract class UZHttpRequest implements Runnable {

	protected RequestParam mParam;

	/** The Location target of the last redirect. */
	protected String mRedirectUrl;

	protected boolean mFromRedirects;

	/** Redirects followed so far; past MAX_REDIRECTS a 3xx answer is reported as it is. */
	protected int mRedirectCount;

	protected static final int MAX_REDIRECTS = 20;

	/**
	 * Volatile so a cancel from another thread is seen by the thread running the request.
	 */
	protected volatile boolean mCancelled;

	/** Headers sent with every request; the param's heads are merged over them. */
	protected Map<String, String> mRqHeads = new HashMap<String, String>();

	/**
	 * Volatile so the running thread sees the listener set by the thread that submitted the
	 * request.
	 */
	protected volatile RequestListener mListener;

	public UZHttpRequest(RequestParam param) {
		mParam = param;
		// Bodies are decompressed here (toByteArray), so gzip is asked for.
		mRqHeads.put("Accept-Encoding", "gzip");
	}

	/**
	 * Runs the request on the calling thread; the listener still gets the Response.
	 */
	public abstract String executeSync();

	public void cancel() {
		mCancelled = true;
	}

	/**
	 * The pools cancel and look up requests by this tag: the request's url.
	 */
	public Object getTag() {
		return mParam.url;
	}

	/**
	 * Hands the Response to the listener, unless the request was cancelled.
	 */
	protected void finish(Response response) {
		// Copied to a local so the null check and the call use the same listener.
		RequestListener listener = mListener;
		if (!mCancelled && listener != null) {
			listener.onResult(response);
		}
	}

	/**
	 * The 2xx statuses the request classes read a body for (200 to 207).
	 */
	protected boolean success(int statusCode) {
		// Example: 204 counts as a success; 208 and every 3xx do not.
		return statusCode >= 200 && statusCode <= 207;
	}

	/**
	 * Header name to value; a name given more than once has its values joined by ", ".
	 */
	protected JSONObject parseHeaders(Header[] headers) {
		JSONObject result = new JSONObject();
		if (headers != null) {
			for (Header header : headers) {
				putHeader(result, header.getName(), header.getValue());
			}
		}
		return result;
	}

	/**
	 * As parseHeaders(Header[]); the status line, which has no name, is left out.
	 */
	protected JSONObject parseHeaders(Map<String, List<String>> headers) {
		JSONObject result = new JSONObject();
		if (headers != null) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getKey() == null || entry.getValue() == null) {
					continue;
				}
				for (String value : entry.getValue()) {
					putHeader(result, entry.getKey(), value);
				}
			}
		}
		return result;
	}

	private static void putHeader(JSONObject result, String name, String value) {
		try {
			// optString with a null fallback tells a new name from one already seen. Example:
			// Set-Cookie a=1 followed by b=2 gives "a=1, b=2".
			String old = result.optString(name, null);
			result.put(name, old == null ? value : old + ", " + value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream to its end, ungzipping it when gzip is set. length is a size hint (0 or -1
	 * when unknown); a null stream gives no bytes.
	 */
	protected byte[] toByteArray(InputStream in, int length, boolean gzip) throws IOException {
		// The hint only sizes the initial buffer. A hint of zero or less starts at 4096 bytes, and
		// the buffer grows as needed.
		ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 4096);
		if (in == null) {
			return out.toByteArray();
		}
		// Neither stream is closed here; the caller keeps ownership of in.
		InputStream src = gzip ? new GZIPInputStream(in) : in;
		byte[] buffer = new byte[4096];
		int n;
		while ((n = src.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
