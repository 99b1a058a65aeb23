/*
 * Sends an HTTP PUT built from the request parameters and reports the outcome through finish as a
 * Response carrying the status code, the parsed headers and either content or error text.
 * doInBackground picks the url, builds a client for it, chooses a body from the entity builders by
 * which parameters are set, adds stored cookies and common headers, then executes the request.
 * Success codes decode the body, and 301, 302 and 307 re-enter doInBackground with mRedirectUrl
 * set, sharing mRedirectCount and mFromRedirects across hops. Other codes give either the error
 * body or "error:" plus the code.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.a.c;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class UZHttpPut extends UZHttpPost {

    public UZHttpPut(RequestParam param) {
        super(param);
    }

    @Override
    public String doInBackground() {
        String result = "";
        // The value -1 means no status line was received; it stays -1 for a missing url, a missing
        // client or an exception thrown by execute.
        int statusCode = -1;
        JSONObject respHeaders = null;
        // A cancelled task returns before finish, so no Response is delivered at all.
        if (mCancelled) {
            return result;
        }
        if (mParam.url == null) {
            Response res = new Response(statusCode).setError("url is empty!");
            finish(res);
            return result;
        }
        String url = mParam.url;
        // On a redirect hop the stored target is used and mParam.url itself is never rewritten.
        if (mFromRedirects && mRedirectUrl != null) {
            url = mRedirectUrl;
        }
        // The choice is a case-sensitive prefix test on the current url, so a redirect from http
        // to https builds the https client on that hop.
        if (url.startsWith("https")) {
            mHttpClient = c.createHttpsClient(mParam.timeout);
        } else {
            mHttpClient = c.createHttpClient(mParam.timeout);
        }
        if (mHttpClient == null) {
            Response res = new Response(statusCode).setError("client is empty!");
            finish(res);
            return result;
        }

        HttpEntity entity = null;
        // The checks run in order and the first match wins; if none matches, entity stays null and
        // the PUT is sent without a body.
        if (mParam.onlyFile()) {
            entity = createInputStreamEntity();
        } else if (mParam.onlyValue()) {
            entity = createFormEntity();
        } else if (mParam.onlyBody()) {
            entity = createStringEntity();
        } else if (mParam.multi()) {
            entity = createMultiEntity();
        }
        // The request is kept in a field so the finally block can abort it.
        mHttpRequestBase = new HttpPut(url);
        if (entity != null) {
            ((HttpPut) mHttpRequestBase).setEntity(entity);
        }
        // Cookies are looked up for the current url, so a redirect hop sends those stored for the
        // target.
        String cookies = UZCoreUtil.getCookie(url);
        if (cookies != null) {
            mHttpRequestBase.addHeader("Cookie", cookies);
        }
        addNecessaryHeaders();

        HttpResponse response = null;
        try {
            response = mHttpClient.execute(mHttpRequestBase);
            StatusLine statusLine = response.getStatusLine();
            statusCode = statusLine.getStatusCode();
            Header[] headers = response.getAllHeaders();
            respHeaders = parseHeaders(headers);
            switch (statusCode) {
                case HttpStatus.SC_OK:
                case HttpStatus.SC_CREATED:
                case HttpStatus.SC_ACCEPTED:
                case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
                case HttpStatus.SC_NO_CONTENT:
                case HttpStatus.SC_RESET_CONTENT:
                case HttpStatus.SC_PARTIAL_CONTENT:
                case HttpStatus.SC_MULTI_STATUS:
                    HttpEntity respEntity = response.getEntity();
                    // A 204 or any answer without a body gives empty content.
                    if (respEntity == null) {
                        break;
                    }
                    String charset = EntityUtils.getContentCharSet(respEntity);
                    if (charset == null) charset = "UTF-8";
                    // getContentLength gives -1 when the length is unknown; the value goes to
                    // toByteArray along with the gzip flag.
                    int contentLength = (int) respEntity.getContentLength();
                    Header header = respEntity.getContentEncoding();
                    boolean gzip = false;
                    if (header != null) {
                        // The flag is set only when Content-Encoding is the single token gzip in
                        // any case: "GZIP" matches, "gzip, br" does not.
                        gzip = "gzip".equalsIgnoreCase(header.getValue());
                    }
                    mInputStream = respEntity.getContent();
                    byte[] bts = toByteArray(mInputStream, contentLength, gzip);
                    result = new String(bts, charset);
                    respEntity.consumeContent();
                    break;
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                case HttpStatus.SC_TEMPORARY_REDIRECT:
                    String reUrl = response.getFirstHeader("Location").getValue();
                    // The post-increment compares the old count, so with a count of 0 the check is
                    // 0 < MAX_REDIRECTS and the count becomes 1; at most MAX_REDIRECTS hops are
                    // followed, and a failing check still increments it.
                    if (reUrl != null && reUrl.length() > 0 && mRedirectCount++ < MAX_REDIRECTS) {
                        // A relative Location is resolved against the url that answered.
                        mRedirectUrl = UZUtility.makeAbsUrl(url, reUrl);
                        mFromRedirects = true;
                        // Cookies from the redirecting answer are stored first so the nested
                        // call's getCookie can send them.
                        handleCookie(url, response);
                        // This hop's client is shut down here, as the nested call replaces
                        // mHttpClient.
                        mHttpClient.getConnectionManager().shutdown();
                        // the redirected request has already reported its response
                        return doInBackground();
                    }
                    // An empty Location, or one past MAX_REDIRECTS, falls through, so the 3xx code
                    // is reported as an error with an empty message.
                    break;
                default:
                    // The error body is decoded as UTF-8 whatever its declared charset, and is
                    // read with no length and no gzip.
                    if (mParam.needErrorInfo) {
                        mInputStream = response.getEntity().getContent();
                        byte[] btErrorResponse = toByteArray(mInputStream, 0, false);
                        result = new String(btErrorResponse, "UTF-8");
                    } else {
                        result = "error:" + statusCode;
                    }
                    break;
            }
            // Cookies are stored for every answered status, errors included.
            handleCookie(url, response);
        } catch (Exception e) {
            e.printStackTrace();
            // statusCode keeps whatever was read before the failure, so an exception while reading
            // a 200 body still reports 200 with this message.
            result = "error:net work error or timeout!";
        } finally {
            mHttpRequestBase.abort();
            mHttpClient.getConnectionManager().shutdown();
            // Closes a file body's stream that a failed connection never sent.
            EntityUtils.consumeQuietly(entity);
        }

        // Only the final hop reaches this point, because redirect hops return early from inside
        // the switch.
        Response res = new Response(statusCode);
        res.setHeaders(respHeaders);
        if (success(statusCode)) {
            res.setContent(result);
        } else {
            res.setError(result);
        }
        finish(res);
        return result;
    }
}
