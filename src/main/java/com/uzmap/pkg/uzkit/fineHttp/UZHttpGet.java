/*
 * Sends an HTTP GET through HttpURLConnection and hands the outcome to finish() as a Response with
 * the status code, parsed headers and either the body or an error text. Both executeSync and run
 * go through doInBackground, which opens a connection for the current url, applies the stored
 * cookie and request headers, and turns off automatic redirects so 301, 302 and 307 are followed
 * by a recursive call with the resolved Location. handleCookie writes cookies from each answer
 * back through UZCoreUtil.setCookie. The url, connection and stream are kept in fields so cancel()
 * can close them mid-request.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

class UZHttpGet extends UZHttpRequest {

	/**
	 * Set once doInBackground builds the URL; cancel() treats a non-null value as the sign that a
	 * connection may be open.
	 */
	protected URL mUrl;

	protected HttpURLConnection mConnection;

	protected InputStream mInputStream;

	public UZHttpGet(RequestParam param) {
		super(param);
	}

	@Override
	public String executeSync() {
		return doInBackground();
	}

	/**
	 * Unlike executeSync, returns nothing and skips the work when already cancelled;
	 * doInBackground checks the flag again.
	 */
	public void run() {
		if (mCancelled) {
			return;
		}
		doInBackground();
	}

	public String doInBackground() {
		String result = "";
		int statusCode = -1;
		Response res = null;
		JSONObject returnHeader = null;
		if (mCancelled) {
			return result;
		}
		if (mParam.url == null) {
			res = new Response(statusCode).setError("url is empty!");
			finish(res);
			return result;
		}
		boolean fromHttps = false;
		String url = null;
		if (mFromRedirects && mRedirectUrl != null) {
			url = mRedirectUrl;
		} else {
			url = mParam.url;
		}
		// Also decides the failure text below: an IOException on an https url is reported as
		// unauthorized.
		fromHttps = url.startsWith("https");

		try {
			mUrl = new URL(url);

			if (!fromHttps) {
				mConnection = (HttpURLConnection) mUrl.openConnection();
			} else {
				mConnection = (HttpsURLConnection) mUrl.openConnection();
			}
			mConnection.setRequestMethod("GET");
			// Set before setHeaderProperty, so a Cookie entry in the request headers replaces this
			// stored cookie, as setRequestProperty overwrites by key.
			String cookie = UZCoreUtil.getCookie(url);
			if (cookie != null) {
				mConnection.setRequestProperty("Cookie", cookie);
			}

			/*Add headers. */
			setHeaderProperty();

			mConnection.setUseCaches(false);
			mConnection.setReadTimeout(mParam.timeout);
			mConnection.setConnectTimeout(mParam.timeout);
			// Redirects are handled by hand below so each hop's cookies are stored and the number
			// of hops is limited.
			mConnection.setInstanceFollowRedirects(false);
			mConnection.connect();

			statusCode = mConnection.getResponseCode();

			Map<String, List<String>> heads = mConnection.getHeaderFields();
			returnHeader = parseHeaders(heads);

			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
			case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
			case HttpStatus.SC_NO_CONTENT:
			case HttpStatus.SC_RESET_CONTENT:
			case HttpStatus.SC_PARTIAL_CONTENT:
			case HttpStatus.SC_MULTI_STATUS: {
				int contentLen = mConnection.getContentLength();
				String contentEncoding = mConnection.getContentEncoding();
				boolean isGzip = false;
				if (contentEncoding != null) {
					isGzip = "gzip".equalsIgnoreCase(contentEncoding);
				}
				mInputStream = mConnection.getInputStream();
				byte[] response_byte = toByteArray(mInputStream, contentLen, isGzip);
				// Decoded as UTF-8 whatever charset the response declares.
				result = new String(response_byte, HTTP.UTF_8);
				break;
			}
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_TEMPORARY_REDIRECT: {
				// The lookup uses the exact key "Location"; an absent header or a reached limit
				// falls through to break and reports the 3xx code with an empty result.
				List<String> locationHeader = heads.get("Location");
				if (locationHeader != null && locationHeader.size() > 0 && mRedirectCount++ < MAX_REDIRECTS) {
					// A relative Location is resolved against the url that answered.
					String redirectUrl = UZUtility.makeAbsUrl(url, locationHeader.get(0));
					mRedirectUrl = redirectUrl;
					mFromRedirects = true;

					handleCookie(url, heads);

					// The nested call calls finish() itself; this frame skips the second Response.
					// This hop's connection is closed here, as the nested call replaces mConnection.
					mConnection.disconnect();
					return doInBackground();
				}
				break;
			}
			default: {
				if (mParam.needErrorInfo) {
					mInputStream = mConnection.getErrorStream();
					byte[] error_byte = toByteArray(mInputStream, 0, false);
					result = new String(error_byte, HTTP.UTF_8);
				} else {
					result = "error:" + statusCode;
				}
				break;
			}
			}
			handleCookie(url, heads);

		} catch (Exception e) {
			e.printStackTrace();
			// Timeouts are IOExceptions too, so over https they also give "unauthorized!".
			if (e instanceof IOException && fromHttps) {
				result = "unauthorized!";
			} else {
				result = "net work error or timeout!";
			}
		} finally {
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Also runs after a nested redirect call returns, closing the stream and connection
			// that call left in the fields.
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		res = new Response(statusCode);
		res.setHeaders(returnHeader);
		if (success(statusCode)) {
			res.setContent(result);
		} else {
			res.setError(result);
		}
		finish(res);
		return result;
	}

	/**
	 * Header names are tried in a fixed order: Set-Cookie, set-cookie, Cookie, cookie, Cookie2,
	 * cookie2. Only the first name with a non-empty list is stored; with both Set-Cookie and
	 * Cookie present, only the Set-Cookie values reach setCookie.
	 */
	protected void handleCookie(String url, Map<String, List<String>> heads) {
		if (heads != null) {
			List<String> cookies = heads.get("Set-Cookie");
			if (cookies != null && cookies.size() > 0) {
				for (String ck : cookies) {
					UZCoreUtil.setCookie(url, ck);
				}
			} else {
				cookies = heads.get("set-cookie");
				if (cookies != null && cookies.size() > 0) {
					for (String ck : cookies) {
						UZCoreUtil.setCookie(url, ck);
					}
				} else {
					cookies = heads.get("Cookie");
					if (cookies != null && cookies.size() > 0) {
						for (String ck : cookies) {
							UZCoreUtil.setCookie(url, ck);
						}
					} else {
						cookies = heads.get("cookie");
						if (cookies != null && cookies.size() > 0) {
							for (String ck : cookies) {
								UZCoreUtil.setCookie(url, ck);
							}
						} else {
							cookies = heads.get("Cookie2");
							if (cookies != null && cookies.size() > 0) {
								for (String ck : cookies) {
									UZCoreUtil.setCookie(url, ck);
								}
							} else {
								cookies = heads.get("cookie2");
								if (cookies != null) {
									for (String ck : cookies) {
										UZCoreUtil.setCookie(url, ck);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The flag is set first so run and doInBackground stop if they have not started; the stream
	 * and connection are closed only once mUrl was set, and then the fields and listener are
	 * cleared.
	 */
	public void cancel() {
		mCancelled = true;
		if (mUrl != null) {
			try {
				if (mInputStream != null) {
					mInputStream.close();
				}
				if (mConnection != null) {
					mConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mConnection = null;
			mUrl = null;
			mListener = null;
		}
	}

	protected void setHeaderProperty() {
		if (mConnection == null) {
			return;
		}
		// The request's own headers are merged into mRqHeads, overwriting entries with the same
		// key, and every entry is then applied with setRequestProperty.
		if (mParam.heads != null) {
			mRqHeads.putAll(mParam.heads);
		}
		for (String key : mRqHeads.keySet()) {
			String value = mRqHeads.get(key);
			mConnection.setRequestProperty(key, value);
		}
	}
}
