/*
 * Collects everything a request needs in public fields and setters. UZHttpClient reads method and
 * escape to pick the request class and rewrite the url, and the request classes read url, heads,
 * timeout and the body. The body-shape tests (onlyFile, onlyValue, onlyBody, multi) classify the
 * body only by the counts of values and files and by whether body is non-empty, so a null list and
 * an empty list count alike.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a request sends: url, method, timeout, headers, and a body made of form values, files
 * (key and file path) or one string.
 */
public class RequestParam {

	/**
	 * Method codes; setMethod stores the raw int, and UZHttpClient's switch sends any code it
	 * doesn't know to GET.
	 */
	static final int GET = 0;
	static final int POST = 1;
	static final int PUT = 2;
	static final int DELETE = 3;
	static final int HEAD = 4;
	static final int UPLOAD = 5;
	/** Saves the body to a file; UZHttpClient runs it on the download pool. */
	static final int DOWNLOAD = 6;

	public String url;

	/** Connect and read timeout, in milliseconds. */
	public int timeout = 30 * 1000;

	public Map<String, String> heads;

	/** When set, a failed request reports the server's error body instead of "error:<code>". */
	public boolean needErrorInfo;

	public List<KeyValuePair> values;

	public List<KeyValuePair> files;

	public String body;

	/** When set, upload progress is reported. */
	public boolean postReport;

	/**
	 * Defaults to GET, so a param that never calls setMethod is sent as a GET.
	 */
	int method = GET;

	/**
	 * Read once in UZHttpClient.execute, which rewrites url in place when this is set.
	 */
	boolean escape;

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * 0 GET, 1 POST, 2 PUT, 3 DELETE, 4 HEAD, 5 upload (POST of files), 6 download.
	 */
	public void setMethod(int method) {
		this.method = method;
	}

	/**
	 * 0 asks the server for JSON, any other type for text; sent as the Accept header.
	 */
	public void setResultDataType(int type) {
		putHead("Accept", type == 0 ? "application/json, text/javascript, */*" : "text/plain, */*");
	}

	/**
	 * When set, characters that may not stand in a url (spaces, non-ASCII, quotes...) are
	 * percent-encoded before the request is sent.
	 */
	public void setEscape(boolean escape) {
		this.escape = escape;
	}

	/**
	 * Names the widget the request is made for, sent as the X-AppId header.
	 */
	public void setInSecure(String appId) {
		putHead("X-AppId", appId);
	}

	/**
	 * Adds a form value; values keep the order they were added in.
	 */
	public void setRqValue(String key, String value) {
		if (values == null) {
			values = new ArrayList<KeyValuePair>();
		}
		values.add(new KeyValuePair(key, value));
	}

	/** Exactly one file, and no values or body. */
	public boolean onlyFile() {
		return count(files) == 1 && count(values) == 0 && !hasBody();
	}

	public boolean onlyValue() {
		return count(values) > 0 && count(files) == 0 && !hasBody();
	}

	public boolean onlyBody() {
		return hasBody() && count(values) == 0 && count(files) == 0;
	}

	/** Files together with values, or several files: sent as multipart/form-data. */
	public boolean multi() {
		// Example: one file plus a non-empty body makes onlyFile false, so multi is true; with no
		// files at all multi is false whatever else is set.
		return count(files) > 0 && !onlyFile();
	}

	private boolean hasBody() {
		// An empty string counts as no body, the same as null.
		return body != null && body.length() > 0;
	}

	private static int count(List<KeyValuePair> list) {
		return list == null ? 0 : list.size();
	}

	/**
	 * A null value leaves heads untouched, so setInSecure(null) adds no header; a key already
	 * present is overwritten.
	 */
	private void putHead(String key, String value) {
		if (value == null) {
			return;
		}
		if (heads == null) {
			heads = new HashMap<String, String>();
		}
		heads.put(key, value);
	}
}
