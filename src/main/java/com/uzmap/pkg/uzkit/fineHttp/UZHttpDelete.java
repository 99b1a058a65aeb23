/*
 * Sends an HTTP DELETE with the Apache client and reports the outcome through finish() as a
 * Response carrying the status code, parsed headers and either the body or an error text.
 * doInBackground picks the target url (a stored redirect url, else the request's own), builds a
 * client and request for it, and attaches the stored cookie and common headers. It then sorts the
 * answer by status: success codes read the body, 301, 302 and 307 recurse into doInBackground with
 * the new url, and other codes give an error text. Client, request and stream sit in inherited
 * fields, so a nested redirect call replaces them.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.a.c;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class UZHttpDelete extends UZHttpHead {

	/**
	 * The HTTP method DELETE.
	 * @param param the RequestParam obj
	 */
	public UZHttpDelete(RequestParam param) {
		super(param);
	}

	@Override
	public String doInBackground() {
		String result = "";
		int statusCode = -1;
		Response res = null;
		JSONObject returnHeader = null;
		// A request cancelled before it starts returns empty without calling finish(), so no
		// Response is delivered.
		if (mCancelled) {
			return result;
		}
		if (mParam.url == null) {
			res = new Response(statusCode).setError("url is empty!");
			finish(res);
			return result;
		}
		String url = null;
		// After a redirect hop the stored redirect url is used; the null check above only tests
		// the original url.
		if (mFromRedirects && mRedirectUrl != null) {
			url = mRedirectUrl;
		} else {
			url = mParam.url;
		}
		// The prefix test is case sensitive, so only a lowercase "https" takes the
		// createHttpsClient branch.
		if (url.startsWith("https")) {
			mHttpClient = c.createHttpsClient(mParam.timeout);
		} else {
			mHttpClient = c.createHttpClient(mParam.timeout);
		}
		if (mHttpClient == null) {
			res = new Response(statusCode).setError("Exception");
			finish(res);
			return result;
		}
		mHttpRequestBase = new HttpDelete(url);
		String cookie = UZCoreUtil.getCookie(url);
		if (cookie != null) {
			mHttpRequestBase.addHeader("Cookie", cookie);
		}

		/*Add headers. */
		addNecessaryHeaders();

		try {
			HttpResponse response = mHttpClient.execute(mHttpRequestBase);
			StatusLine status = response.getStatusLine();
			statusCode = status.getStatusCode();
			Header[] headers = response.getAllHeaders();
			returnHeader = parseHeaders(headers);
			switch (statusCode) {
			case HttpStatus.SC_OK:
			case HttpStatus.SC_CREATED:
			case HttpStatus.SC_ACCEPTED:
			case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
			case HttpStatus.SC_NO_CONTENT:
			case HttpStatus.SC_RESET_CONTENT:
			case HttpStatus.SC_PARTIAL_CONTENT:
			case HttpStatus.SC_MULTI_STATUS: {
				HttpEntity entity = response.getEntity();
				// A 204 or any answer without a body gives empty content.
				if (entity == null) {
					break;
				}
				String charset = EntityUtils.getContentCharSet(entity);
				if (charset == null) {
					charset = HTTP.UTF_8;
				}
				// getContentLength gives -1 when the length is unknown, and that value is passed
				// on to toByteArray as is.
				int contentLen = (int) entity.getContentLength();
				Header gzipHeader = entity.getContentEncoding();
				boolean gzip = false;
				if (gzipHeader != null) {
					String value = gzipHeader.getValue();
					gzip = "gzip".equalsIgnoreCase(value);
				}
				mInputStream = entity.getContent();
				byte[] response_byte = toByteArray(mInputStream, contentLen, gzip);
				result = new String(response_byte, charset);
				entity.consumeContent();

				break;
			}
			case HttpStatus.SC_MOVED_PERMANENTLY:
			case HttpStatus.SC_MOVED_TEMPORARILY:
			case HttpStatus.SC_TEMPORARY_REDIRECT: {
				Header locationHeader = response.getFirstHeader("Location");
				String redirectUrl = locationHeader.getValue();
				// mRedirectCount is post-incremented, so it grows on every redirect checked here;
				// once it reaches MAX_REDIRECTS the case breaks and the 3xx code is reported with
				// an empty result.
				if (redirectUrl != null && redirectUrl.length() > 0 && mRedirectCount++ < MAX_REDIRECTS) {
					// A relative Location is resolved against the url that answered.
					mRedirectUrl = UZUtility.makeAbsUrl(url, redirectUrl);
					mFromRedirects = true;

					handleCookie(url, response);

					// The nested call builds its own client and request and calls finish() itself.
					// This frame returns its result without building a second Response. This hop's
					// client is shut down here, as the nested call replaces mHttpClient.
					mHttpClient.getConnectionManager().shutdown();
					return doInBackground();
				}
				break;
			}
			default: {
				if (mParam.needErrorInfo) {
					HttpEntity entity = response.getEntity();
					mInputStream = entity.getContent();
					byte[] response_byte = toByteArray(mInputStream, 0, false);
					result = new String(response_byte, HTTP.UTF_8);
				} else {
					result = "error:" + statusCode;
				}
				break;
			}
			}
			// Cookies from a final answer are stored here; a redirect hop stored its own before
			// recursing.
			handleCookie(url, response);
		} catch (Exception e) {
			e.printStackTrace();
			result = "net work error or timeout!";
		} finally {
			// This block also runs after a nested redirect call returns, and then closes, aborts
			// and shuts down the objects that call left in the fields.
			if (mInputStream != null) {
				try {
					mInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mHttpRequestBase.abort();
			mHttpClient.getConnectionManager().shutdown();
		}
		res = new Response(statusCode);
		res.setHeaders(returnHeader);
		// success() on the status code alone picks content or error, so a failure after the status
		// line was read keeps that code with the network error text.
		if (success(statusCode)) {
			res.setContent(result);
		} else {
			res.setError(result);
		}
		finish(res);
		return result;
	}
}
