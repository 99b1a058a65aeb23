/*
 * A one-method callback that UZHttpRequest.finish calls, skipped once the request has been
 * cancelled.
 */
package com.uzmap.pkg.uzkit.fineHttp;

/**
 * Receives the one Response of a request.
 */
public interface RequestListener {
	void onResult(Response result);
}
