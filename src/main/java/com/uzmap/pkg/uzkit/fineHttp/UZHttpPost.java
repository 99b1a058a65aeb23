/*
 * Sends an HTTP POST request, reusing the client, request and stream fields, cancel, cookie saving
 * and header merging of UZHttpHead, and adds a request body plus reading of the response body. The
 * body kind follows the parameters: one file streamed raw, url-encoded values, a plain string, or
 * a multipart mix of values and files. On a listed 2xx code the decoded body becomes the Response
 * content; on codes outside the success and redirect cases the error body becomes its error. 301,
 * 302 and 307 are followed by a recursive call, as in the parent, and the returned string is the
 * text the Response carries.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.a.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class UZHttpPost extends UZHttpHead implements ProgressListener {

	public UZHttpPost(RequestParam param) {
		super(param);
	}

	@Override
	public String doInBackground() {
		String result = "";
		int statusCode = -1;
		JSONObject heads = null;
		if (mCancelled) {
			return result;
		}
		if (mParam.url == null) {
			finish(new Response(statusCode).setError("url is empty!"));
		} else {
            String url = null;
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
                HttpEntity entity = null;
                // Checks run in this order and the first match wins; when none matches, or a
                // builder returns null after a failure, the POST is sent without a body.
                if (mParam.onlyFile()) {
                    entity = createInputStreamEntity();
                } else if (mParam.onlyValue()) {
                    entity = createFormEntity();
                } else if (mParam.onlyBody()) {
                    entity = createStringEntity();
                } else if (mParam.multi()) {
                    entity = createMultiEntity();
                }
                // Each hop builds a new request, so a followed redirect resends the body with
                // POST, using an entity rebuilt from the same parameters.
                mHttpRequestBase = new HttpPost(url);
                if (entity != null) {
                    ((HttpPost) mHttpRequestBase).setEntity(entity);
                }
                String cookie = UZCoreUtil.getCookie(url);
                if (cookie != null) {
                    mHttpRequestBase.addHeader("Cookie", cookie);
                }
                addNecessaryHeaders();

                try {
                    HttpResponse hResponse = mHttpClient.execute(mHttpRequestBase);
                    statusCode = hResponse.getStatusLine().getStatusCode();
                    // Unlike HEAD, headers are parsed for every status, so error and redirect
                    // responses carry them too.
                    heads = parseHeaders(hResponse.getAllHeaders());
                    switch (statusCode) {
                        case HttpStatus.SC_OK:
                        case HttpStatus.SC_CREATED:
                        case HttpStatus.SC_ACCEPTED:
                        case HttpStatus.SC_NON_AUTHORITATIVE_INFORMATION:
                        case HttpStatus.SC_NO_CONTENT:
                        case HttpStatus.SC_RESET_CONTENT:
                        case HttpStatus.SC_PARTIAL_CONTENT:
                        case HttpStatus.SC_MULTI_STATUS:
                            HttpEntity resEntity = hResponse.getEntity();
                            // A 204 or any answer without a body gives empty content.
                            if (resEntity == null) {
                                break;
                            }
                            // For example "text/html; charset=GBK" decodes as GBK, while a
                            // Content-Type with no charset parameter falls back to UTF-8.
                            String charSet = EntityUtils.getContentCharSet(resEntity);
                            if (charSet == null) {
                                charSet = "UTF-8";
                            }
                            // The entity gives -1 when the length is unknown, as with chunked
                            // bodies, and that value is passed on as the size.
                            int contentSize = (int) resEntity.getContentLength();
                            Header contentEncoding = resEntity.getContentEncoding();
                            boolean isCompress = false;
                            if (contentEncoding != null) {
                                // Only the value gzip, in any letter case, sets the flag; any
                                // other encoding such as deflate leaves it false.
                                isCompress = "gzip".equalsIgnoreCase(contentEncoding.getValue());
                            }
                            mInputStream = resEntity.getContent();
                            byte[] data = toByteArray(mInputStream, contentSize, isCompress);
                            result = new String(data, charSet);
                            // Called after the stream has been read to the end, releasing the
                            // entity before the finally block closes the stream again.
                            resEntity.consumeContent();
                            break;
                        case HttpStatus.SC_MOVED_PERMANENTLY:
                        case HttpStatus.SC_MOVED_TEMPORARILY:
                        case HttpStatus.SC_TEMPORARY_REDIRECT:

                            String reUrl = hResponse.getFirstHeader("Location").getValue();

                            // Same limit as in UZHttpHead: the count is compared before it is
                            // incremented, so an over-limit redirect falls to break and is
                            // finished with an empty error text.
                            if (reUrl != null && reUrl.length() > 0 && mRedirectCount++ < MAX_REDIRECTS) {
                                // A relative Location is resolved against the url that answered.
                                mRedirectUrl = UZUtility.makeAbsUrl(url, reUrl);
                                mFromRedirects = true;
                                handleCookie(url, hResponse);
                                // This hop's client is shut down here, as the nested call
                                // replaces mHttpClient.
                                mHttpClient.getConnectionManager().shutdown();
                                // The nested call finishes its own Response; this return skips the
                                // one below, while this hop's finally block still runs.
                                return doInBackground();
                            }
                            break;
                        default:
                            // the error body is always read for POST requests
                            mParam.needErrorInfo = true;
                            if (mParam.needErrorInfo) {
                                mInputStream = hResponse.getEntity().getContent();
                                byte[] error = toByteArray(mInputStream, 0, false);
                                result = new String(error, "UTF-8");
                            } else {
                                result = "error:" + statusCode;
                            }
                            break;
                    }


                    // Cookies are saved for the url that answered, whatever the status.
                    handleCookie(url, hResponse);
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

                    mHttpRequestBase.abort();

                    mHttpClient.getConnectionManager().shutdown();
                    // Closes a file body's stream that a failed connection never sent.
                    EntityUtils.consumeQuietly(entity);
                }
                // statusCode is -1 here when execute threw, and then result holds the network
                // error text.
                Response response = new Response(statusCode);
                response.setHeaders(heads);
                // Success text goes to the content and anything else to the error, so a caller
                // reads exactly one of them.
                if (success(statusCode)) {
                    response.setContent(result);
                } else {
                    response.setError(result);
                }
                finish(response);
            }
        }
		return result;
	}


	/**
	 * Turns each value pair into a form field, keeping list order and duplicate keys; a failure
	 * leaves the result null, which sends the POST without a body.
	 */
	protected HttpEntity createFormEntity() {
		HttpEntity entity = null;
		List<KeyValuePair> vals = mParam.values;
		List<BasicNameValuePair> nameValues = new ArrayList<BasicNameValuePair>();
		for (KeyValuePair val : vals) {
			nameValues.add(new BasicNameValuePair(val.getKey(), val.getValue()));
		}
		try {
			// For example pairs a=1 and b="x y" encode as a=1&b=x+y.
			entity = new UrlEncodedFormEntity(nameValues, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/**
	 * Streams one file as the whole raw body; a missing or empty path, a file that does not exist,
	 * an empty list or a failure to open the file all return null.
	 */
	protected HttpEntity createInputStreamEntity() {
		HttpEntity entity = null;
		try {
			 List<KeyValuePair> fileVal = mParam.files;
			 // Only the first file entry is used; any later entries are ignored here.
			 KeyValuePair vPair = fileVal.get(0);
			 String fileFullName = vPair.getValue();
			 if (!TextUtils.isEmpty(fileFullName)) {
			 File uploadFile = new File(fileFullName);
			 if (uploadFile.exists()) {
			 FileInputStream instream = new FileInputStream(uploadFile);
			// The file length is given up front so the request can declare a Content-Length
			// instead of chunking.
			entity = new InputStreamEntity(instream, uploadFile.length());
			 }
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * Builds a multipart body with every value part first, in list order, then every file part;
	 * either list may be null.
	 */
	protected HttpEntity createMultiEntity() {
		MultipartEntity entity;
		try {
			entity = new MultipartEntity();
			// Registers this object to receive upload progress from the multipart entity.
			entity.setProgressListener(this);
			List<KeyValuePair> vals = mParam.values;
			if (vals != null) {
				for (KeyValuePair val : vals) {
					BodyString body = new BodyString(val.getKey(), val.getValue());
					entity.addBody(body);
				}
			}
			List<KeyValuePair> fileVals = mParam.files;
			if (fileVals != null) {
				BodyFile bodyFile;
				for (KeyValuePair fileVal : fileVals) {
					String key = fileVal.getKey();
					String fileFullName = fileVal.getValue();
					// A file entry whose path is empty or whose file does not exist is skipped
					// without error, and the remaining parts are still sent.
					if (!TextUtils.isEmpty(fileFullName)) {
						File file = new File(fileFullName);
						if (file.exists()) {
							bodyFile = new BodyFile(key, file);
							entity.addBody(bodyFile);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building discards every part already added, so the POST goes out
			// with no body.
			entity = null;
		}
		return entity;
	}
	
	protected HttpEntity createStringEntity() {
		HttpEntity entity = null;
		try {
			// Sends mParam.body as-is, encoded as UTF-8; a failure returns null and the POST has
			// no body.
			entity = new StringEntity(mParam.body, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Override
	public void onProgressChanged(float progress) {
	}

}
