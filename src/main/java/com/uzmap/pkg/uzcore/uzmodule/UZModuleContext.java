/*
 * Parses one page call into its options and callback id, then turns success, error and interrupt
 * into a script evaluated in the calling web view. The synchronized callback keeps done final even
 * when calls come from several threads.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The options of one call a page makes, and the way back to that page's callback.
 * <p>
 * The JSON a call comes with is {"cbId": n, "arg": {options}}: the options object stands under
 * "arg", and "cbId" is the page's callback id (absent or negative: the call wants no answer).
 * Results reach the page as the script
 * <pre>window.uzcallback &amp;&amp; uzcallback(cbId, ret, err, done);</pre>
 * evaluated in the web view the call came from. done true ends the callback: the page drops it,
 * and this context sends nothing more.
 */
public class UZModuleContext extends ModuleContext {

	private UZWebView webView;

	private int callbackId;

	private boolean finished;

	public UZModuleContext(String json, UZWebView view) {
		// super(null) leaves options null; they are then set from "arg" only.
		super(null);
		JSONObject root = parse(json);
		if (root != null) {
			options = root.optJSONObject("arg");
			// -1 marks a call that wants no answer, as does malformed JSON.
			callbackId = root.optInt("cbId", -1);
		} else {
			callbackId = -1;
		}
		webView = view;
	}

	public void success(JSONObject ret, boolean done) {
		// A null ret reaches the page as JavaScript null.
		callback(ret != null ? ret.toString() : "null", "null", done);
	}

	/**
	 * With isJson, a ret that parses as a JSON object or array is handed on as that object or
	 * array, written out again; any other ret is handed on as a string.
	 */
	public void success(String ret, boolean isJson, boolean done) {
		// Without isJson, or when ret does not parse, it is quoted: "42" reaches the page as the
		// string "42", while with isJson "[1,2]" becomes the array [1,2].
		String value = JSONObject.quote(ret);
		if (isJson && !TextUtils.isEmpty(ret)) {
			try {
				Object json = new JSONTokener(ret).nextValue();
				if (json instanceof JSONObject || json instanceof JSONArray) {
					value = json.toString();
				}
			} catch (JSONException e) {
			}
		}
		callback(value, "null", done);
	}

	public void error(JSONObject ret, JSONObject err, boolean done) {
		callback(ret != null ? ret.toString() : "null", err != null ? err.toString() : "null", done);
	}

	/**
	 * Ends the callback without a result.
	 */
	public void interrupt() {
		callback("null", "null", true);
	}

	private synchronized void callback(String ret, String err, boolean done) {
		if (finished) {
			return;
		}
		if (done) {
			// Set before the checks below, so done also closes a context with no page to answer.
			finished = true;
		}
		if (webView == null || callbackId < 0) {
			return;
		}
		// Example: cbId 3, ret {"a":1} and done true give window.uzcallback && uzcallback(3,
		// {"a":1}, null, true);
		String script = "window.uzcallback && uzcallback(" + callbackId + ", " + ret + ", " + err
				+ ", " + done + ");";
		webView.evaluateScript(script);
	}
}
