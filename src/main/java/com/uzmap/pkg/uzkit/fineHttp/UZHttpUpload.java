/*
 * Sends a POST carrying either one raw file or a multipart mix of form values and files, and
 * reports the result through finish as a Response. doInBackground takes the same path as the other
 * request classes: it resolves the url or redirect target, builds a client, picks an entity, adds
 * cookies and headers, executes, reads the body or the error, stores cookies, cleans up and builds
 * the Response. It overrides createInputStreamEntity and createMultiEntity for the upload bodies.
 * The multipart builder registers this object as the entity's ProgressListener, which links the
 * upload to onProgressChanged.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.a.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class UZHttpUpload extends UZHttpHead implements ProgressListener {

    public UZHttpUpload(RequestParam param) {
        super(param);
    }

    @Override
    public String doInBackground() {
        String result = "";
        int statusCode = -1;
        JSONObject respHeaders = null;
        // A cancelled task returns before finish, so no Response is delivered.
        if (mCancelled) {
            return result;
        }
        if (mParam.url == null) {
            Response res = new Response(statusCode).setError("url is empty!");
            finish(res);
            return result;
        }
        String url = mParam.url;
        // On a redirect hop the stored target replaces mParam.url for this request only.
        if (mFromRedirects && mRedirectUrl != null) {
            url = mRedirectUrl;
        }
        // The case-sensitive prefix test is made on the current url, so each redirect hop picks
        // its own client kind.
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

        // Only a lone file or a multipart mix gets a body here; plain values or a string body
        // alone leave entity null and post nothing.
        HttpEntity entity = null;
        if (mParam.onlyFile()) {
            entity = createInputStreamEntity();
        } else if (mParam.multi()) {
            entity = createMultiEntity();
        }

        mHttpRequestBase = new HttpPost(url);
        if (entity != null) {
            ((HttpPost) mHttpRequestBase).setEntity(entity);
        }
        // Cookies stored for the current url are sent, so a redirect hop uses those of its target.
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
                    // getContentLength gives -1 when the length is unknown, and the value is
                    // passed on to toByteArray.
                    int contentLength = (int) respEntity.getContentLength();
                    Header header = respEntity.getContentEncoding();
                    boolean gzip = false;
                    if (header != null) {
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
                    // The old count is compared before it is incremented, so at most MAX_REDIRECTS
                    // hops are followed; a refused hop still increments it.
                    if (reUrl != null && reUrl.length() > 0 && mRedirectCount++ < MAX_REDIRECTS) {
                        // A relative Location is resolved against the url that answered.
                        mRedirectUrl = UZUtility.makeAbsUrl(url, reUrl);
                        mFromRedirects = true;
                        // Cookies from the redirecting answer are stored before the nested call
                        // reads them for the new url.
                        handleCookie(url, response);
                        // This hop's client is shut down here, as the nested call replaces
                        // mHttpClient.
                        mHttpClient.getConnectionManager().shutdown();
                        // the redirected request has already reported its response
                        return doInBackground();
                    }
                    break;
                default:
                    mParam.needErrorInfo = true;
                    if (mParam.needErrorInfo) {
                        // Every status outside the success and redirect cases returns the server's
                        // error body, decoded as UTF-8 and read with no length and no gzip.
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
            // This message lacks the "error:" prefix used in the status-code branch, and
            // statusCode keeps any value read before the failure.
            result = "net work error or timeout!";
        } finally {
            try {
                // mInputStream holds the response body stream, which is closed here before the
                // request is aborted and the client shut down.
                if (mInputStream != null) {
                    mInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            mHttpRequestBase.abort();
            mHttpClient.getConnectionManager().shutdown();
            // Closes a file body's stream that a failed connection never sent.
            EntityUtils.consumeQuietly(entity);
        }
        Response res = new Response(statusCode);
        res.setHeaders(respHeaders);
        // success(statusCode) decides whether result is delivered as content or as error text.
        if (success(statusCode)) {
            res.setContent(result);
        } else {
            res.setError(result);
        }
        finish(res);
        return result;
    }

    protected HttpEntity createInputStreamEntity() {
        HttpEntity entity = null;
        try {
            // Only the first file entry is sent. A null or empty files list throws here, the catch
            // swallows it, and null is returned.
            KeyValuePair pair = mParam.files.get(0);
            String filePath = pair.getValue();
            // An empty path or a missing file leaves entity null, so the POST carries no body.
            if(!TextUtils.isEmpty(filePath)){
                File file = new File(filePath);
                if(file.exists()){
                    // This stream is handed to the entity unclosed, because the entity reads it
                    // while the request is sent; doInBackground closes it at the end.
                    FileInputStream instream = new FileInputStream(file);
                    // file.length() is given as the entity length, so the body is sized from the
                    // file on disk when the entity is built.
                    entity = new InputStreamEntity(instream,file.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    protected HttpEntity createMultiEntity() {
        MultipartEntity entity = null;
        try {
            // The listener is attached before any part is added, so progress covers every part.
            entity = new MultipartEntity();
            entity.setProgressListener(this);
            Body body = null;
            // Form values are added before files, and each group keeps its list order.
            List<KeyValuePair> temps = mParam.values;
            if (temps != null) {
                for (KeyValuePair keyValuePair : temps) {
                    String key = keyValuePair.getKey();
                    String value = keyValuePair.getValue();
                    body = new BodyString(key, value);
                    entity.addBody(body);
                }
            }
            temps = mParam.files;
            if (temps != null) {
                for (KeyValuePair keyValuePair : temps) {
                    String key = keyValuePair.getKey();
                    String filePath = keyValuePair.getValue();
                    // Files with an empty path or no file on disk are skipped, and the other parts
                    // are still sent.
                    if(!TextUtils.isEmpty(filePath)){
                        File file = new File(filePath);
                        if(file.exists()){
                            body = new BodyFile(key, file);
                            entity.addBody(body);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure discards the whole entity, so the request goes without a body rather
            // than with some of its parts.
            e.printStackTrace();
            entity = null;
        }
        return entity;
    }

    @Override
    public void onProgressChanged(float progress) {
        if(mParam.postReport){
            // progress is not reported to the listener
        }
    }
}
