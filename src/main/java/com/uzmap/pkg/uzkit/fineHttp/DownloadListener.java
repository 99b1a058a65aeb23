package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzcore.annotation.UzOpenAPI;

import org.json.JSONObject;

/**
 * A request listener that also receives download state changes, each with a JSON info object.
 */
public interface DownloadListener extends RequestListener {
	@UzOpenAPI
	void onDownload(int state, JSONObject info);
}
