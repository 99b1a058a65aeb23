/*
 * Receives download progress and HTTP results for a request call and reports them to the page
 * through success and error callbacks. The dataType and returnAll options from the JSON argument
 * decide two things: whether the body is treated as JSON, and whether headers and status code come
 * back with it.
 */
package com.uzmap.pkg.uzcore.uzmodule.args;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.fineHttp.DownloadListener;
import com.uzmap.pkg.uzkit.fineHttp.Response;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestContext extends UZModuleContext implements DownloadListener {

	public RequestContext(String json, UZWebView view) {
		super(json, view);
	}
	
	@Override
	public void onDownload(int state, JSONObject result) {
		// State 0 passes false as the final flag and any other state passes true.
		if (state == 0)
			success(result, false);
		else
			success(result, true);
	}

	@Override
	public void onResult(Response result) {
		if (!result.success()) {
			// The error object carries msg, statusCode and a code of "auth" for a 401 status or
			// "fail" for any other failure.
			JSONObject o = new JSONObject();
			try {
				o.put("msg", result.error);
				o.put("statusCode", result.statusCode);
				o.put("code", result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ? "auth" : "fail");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			error(null, o, true);
		} else {
			if (!isReturnAll()) {
				success(result.content, isJsonType(), true);
			} else {
				JSONObject o = new JSONObject();
				Object body = result.content;
				// If a JSON body does not parse, the raw string is kept as body instead.
				if (isJsonType()) {
					try {
						body = new JSONObject(result.content);
					} catch (Exception e) {
					}
				}
				try {
					o.put("body", body);
					o.put("headers", result.headers);
					o.put("statusCode", result.statusCode);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				success(o, true);
			}
		}
	}
	
	/**
	 * A missing or empty dataType counts as JSON, so only an explicit other value turns JSON
	 * handling off.
	 */
	private boolean isJsonType() {
		String type = optString("dataType");
		return TextUtils.isEmpty(type) || "json".equals(type);
	}
	
	private boolean isReturnAll() {
		return optBoolean("returnAll");
	}
}
