/*
 * Sends an HTTP HEAD request for the url in mParam and reports the outcome through finish as a
 * Response that holds the status code, the response headers on the listed success codes, and an
 * error text otherwise. executeSync runs doInBackground on the caller's thread, while run does so
 * only if the request was not cancelled first. Each hop builds a fresh client and request, adds
 * the stored cookie and the merged headers, executes, saves cookie headers for the url, and
 * follows 301, 302 and 307 by calling itself. The client, request and stream fields are shared
 * with cancel, which may close them from another thread.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.a.c;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

class UZHttpHead extends UZHttpRequest {

	public UZHttpHead(RequestParam param) {
		super(param);

	}

	@Override
	public String executeSync() {
		// Returns the same string the Response is finished with, which is empty after a listed
		// success code.
		return doInBackground();
	}

	@Override
	public void run() {
		if (!mCancelled) {
			doInBackground();
		}
	}

	protected String doInBackground() {
		String result = "";
		// Stays -1 when execute throws, so the Response then carries -1 with the network error
		// text.
		int statusCode = -1;
		JSONObject heads = null;
		if (mCancelled) {
			return result;
		}
		if (mParam.url == null) {
			finish(new Response(statusCode).setError("url is empty!"));
		} else {
			String url = null;
			// Only the redirect target replaces the url; mParam.url is never changed, so the null
			// check above always tests the caller's url.
			if (mFromRedirects && mRedirectUrl != null) {
				url = mRedirectUrl;
			} else {
				url = mParam.url;
			}
			if (url.startsWith("https")) {

				mHttpClient = c.createHttpsClient(mParam.timeout);

			} else {

				mHttpClient = c.createHttpClient(mParam.timeout);

			}
			if (mHttpClient == null) {
				finish(new Response(statusCode).setError("client is empty!"));
			} else {
				mHttpRequestBase = new HttpHead(url);
                String cookie = UZCoreUtil.getCookie(url);
                if (cookie != null) {
                    mHttpRequestBase.addHeader("Cookie", cookie);
                }
				// The stored cookie is added first, so a Cookie entry in the caller's headers
				// becomes a second Cookie header rather than replacing it.
				addNecessaryHeaders();
				try {
					HttpResponse response = mHttpClient.execute(mHttpRequestBase
							);
					statusCode = response.getStatusLine().getStatusCode();
					switch (statusCode) {
					case HttpStatus.SC_OK:
					case HttpStatus.SC_CREATED:
					case HttpStatus.SC_ACCEPTED:
					case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
					case HttpStatus.SC_NO_CONTENT:
					case HttpStatus.SC_RESET_CONTENT:
					case HttpStatus.SC_PARTIAL_CONTENT:
					case HttpStatus.SC_MULTI_STATUS:
						// Headers are parsed only for these codes; an error response or an
						// unfollowed redirect finishes with null headers.
						heads = parseHeaders(response.getAllHeaders());
						break;
					case HttpStatus.SC_MOVED_PERMANENTLY:
					case HttpStatus.SC_MOVED_TEMPORARILY:
					case HttpStatus.SC_TEMPORARY_REDIRECT:
						String reUrl = response.getFirstHeader("Location")
								.getValue();
						// The count is compared before it is incremented: with a limit of 3, hops
						// are followed while it reads 0, 1 and 2, and the fourth redirect falls to
						// break and is finished as a 3xx response.
						if (reUrl != null && reUrl.length() > 0 && mRedirectCount++ < MAX_REDIRECTS) {
							// A relative Location is resolved against the url that answered.
							mRedirectUrl = UZUtility.makeAbsUrl(url, reUrl);
							mFromRedirects = true;
							handleCookie(url, response);
							// This hop's client is shut down here, as the nested call replaces
							// mHttpClient.
							mHttpClient.getConnectionManager().shutdown();
							// The nested call builds and finishes its own Response and this return
							// skips the one below, but this hop's finally block still runs
							// afterwards on the fields the nested call set.
							return doInBackground();
						}
						break;
					default:
						if (mParam.needErrorInfo) {
							mInputStream = response.getEntity().getContent();
							byte[] data = toByteArray(mInputStream, 0, false);
							result = new String(data, "UTF-8");
						} else {
							// For example a 404 gives the error text "error:404".
							result = "error:" + statusCode;
						}
						break;
					}
					handleCookie(url, response);
				} catch (Exception e) {
					e.printStackTrace();
					result = "net work error or timeout!";
				} finally {
					if (mInputStream != null) {
						try {
							mInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Runs on every path, so the connection is released after success, error and
					// exception alike.
					mHttpRequestBase.abort();
					mHttpClient.getConnectionManager().shutdown();
					
				}
				Response response = new Response(statusCode);
				response.setHeaders(heads);
				// A successful HEAD finishes with headers only and never sets content.
				if (!success(statusCode)) {
					response.setError(result);
				}
				finish(response);
			}
		}
		
		return result;
	}

	/**
	 * Saves cookie header values for the url in a fixed order of names: Set-Cookie, then
	 * set-cookie, then Cookie or cookie, then Cookie2; the first name that yields headers stores
	 * each of its values and usually stops the search.
	 */
	protected void handleCookie(String url, HttpResponse response) {
		Header[] cookies = response.getHeaders("Set-Cookie");
		Header header;
		if (cookies != null && cookies.length > 0) {
			for (int i = 0, len = cookies.length; i < len; i++) {
				header = cookies[i];
				String cookie = header.getValue();
				UZCoreUtil.setCookie(url, cookie);
			}
			return;
		}
		cookies = response.getHeaders("set-cookie");
		if (cookies != null && cookies.length > 0) {
			for (int i = 0, len = cookies.length; i < len; i++) {
				header = cookies[i];
				String cookie = header.getValue();
				UZCoreUtil.setCookie(url, cookie);
			}
			return;
		}
		// Found Cookie headers have no return after them, so any Cookie2 values are stored as
		// well; a lower-case cookie match returns before Cookie2.
		cookies = response.getHeaders("Cookie");
		if (cookies != null && cookies.length > 0) {
			for (int i = 0, len = cookies.length; i < len; i++) {
				header = cookies[i];
				String cookie = header.getValue();
				UZCoreUtil.setCookie(url, cookie);
			}
		} else {
			cookies = response.getHeaders("cookie");
			if (cookies != null && cookies.length > 0) {
				for (int i = 0, len = cookies.length; i < len; i++) {
					header = cookies[i];
					String cookie = header.getValue();
					UZCoreUtil.setCookie(url, cookie);
				}
				return;
			}
		}
		cookies = response.getHeaders("Cookie2");
		if (cookies != null && cookies.length > 0) {
			for (int i = 0, len = cookies.length; i < len; i++) {
				header = cookies[i];
				String cookie = header.getValue();
				UZCoreUtil.setCookie(url, cookie);
			}
			return;
		}
	}

    @Override
    public void cancel() {
        // The flag is set first so a run or doInBackground that has not started yet returns at
        // once; each resource is null-checked because cancel can arrive before doInBackground has
        // created it.
        mCancelled = true;
        if (mHttpClient != null) {
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mHttpRequestBase != null) {
                mHttpRequestBase.abort();
            }
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
            }

        }

    }
	/**
	 * putAll lets mParam.heads override a same-named entry already in mRqHeads; the merged map is
	 * kept, so each redirect hop adds the same headers again.
	 */
	protected void addNecessaryHeaders() {

		if (mHttpRequestBase != null) {
            if (mParam.heads != null) {
                mRqHeads.putAll(mParam.heads);
            }
            for (String key : mRqHeads.keySet()) {
                String val = mRqHeads.get(key);
                mHttpRequestBase.addHeader(key, val);
            }
        }
	}

    /**
     * Replaced on each hop by doInBackground and read by cancel, which closes, aborts and shuts
     * them down.
     */
    protected HttpClient mHttpClient;
    protected HttpRequestBase mHttpRequestBase;
    protected InputStream mInputStream;

}
