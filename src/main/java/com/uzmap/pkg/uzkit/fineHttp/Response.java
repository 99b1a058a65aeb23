/*
 * Holds one request result. success looks only at whether error is null, so a response with a
 * non-2xx status and no error still counts as succeeded. setError returns this, so a failure can
 * be built in one expression.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import org.json.JSONObject;

/**
 * The outcome of a request: the status code (-1 when no answer came), the response headers, and
 * either the body as content or an error text.
 */
public class Response {

	public int statusCode;

	public String content;

	public String error;

	public JSONObject headers;

	public Response(int statusCode) {
		this.statusCode = statusCode;
	}

	public Response setError(String error) {
		this.error = error;
		return this;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setHeaders(JSONObject headers) {
		this.headers = headers;
	}

	/**
	 * A response succeeded when no error was set on it.
	 */
	public boolean success() {
		return error == null;
	}

	@Override
	public String toString() {
		return "statusCode: " + statusCode + (success() ? ", content: " + content : ", error: " + error);
	}
}
