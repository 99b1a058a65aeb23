/*
 * Builds Apache HttpClient instances with one timeout for connecting, for reading and for waiting
 * for a connection. Each client has a single-connection manager, and every automatic behaviour is
 * switched off, so callers see raw responses, redirects included. The two factories differ only in
 * the url schemes they register.
 */
package com.uzmap.pkg.uzkit.a;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/**
 * HTTP clients for the request classes. Redirects, cookies, gzip and retries are left to the
 * callers, which handle them themselves; a client is shut down after one request.
 */
public class c {

	/**
	 * A client for https (and http) urls, with the given connect and read timeout in ms.
	 */
	public static HttpClient createHttpsClient(int timeout) {
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("https", SSLConnectionSocketFactory.getSocketFactory())
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		return build(registry, timeout);
	}

	/**
	 * A client for http urls, with the given connect and read timeout in ms.
	 */
	public static HttpClient createHttpClient(int timeout) {
		// Only http is registered, so this client cannot open an https url.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		return build(registry, timeout);
	}

	private static HttpClient build(Registry<ConnectionSocketFactory> registry, int timeout) {
		// The same timeout in ms goes to all three limits, and in this library 0 means no limit.
		// Redirects are off both here and in the builder, so a 3xx response comes back as it
		// arrived.
		RequestConfig config = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setSocketTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setRedirectsEnabled(false)
				.build();
		// BasicHttpClientConnectionManager keeps one connection, so a client serves one request at
		// a time.
		return HttpClientBuilder.create()
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.setDefaultRequestConfig(config)
				.disableRedirectHandling()
				.disableCookieManagement()
				.disableContentCompression()
				.disableAutomaticRetries()
				.build();
	}
}
