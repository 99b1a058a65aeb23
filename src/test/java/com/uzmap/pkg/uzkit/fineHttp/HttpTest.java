/*
 * Runs UZHttpClient and its request classes against a JDK HttpServer on a loopback port picked by
 * the system, with one handler for each case. call() passes a listener that puts each Response
 * into a blocking queue and then polls it, so every request yields at most one queued result. The
 * arrived and gate latches let /slow and /file/ stop partway until the test releases them, and
 * hits counts requests on the server side. The page tests start EntranceActivity, find its
 * UZWebView and read the JavaScript evaluated through Robolectric's shadow.
 */
package com.uzmap.pkg.uzkit.fineHttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.args.RequestContext;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Requests through UZHttpClient against a JDK HTTP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {

	HttpServer server;
	String base;
	/**
	 * The queue is filled from client threads, and the test thread reads it with a timeout.
	 */
	final BlockingQueue<Response> results = new LinkedBlockingQueue<Response>();
	final RequestListener listener = results::add;
	/**
	 * JUnit creates a new test object for each test, so these one-shot latches and the counter
	 * start fresh every time.
	 */
	final CountDownLatch arrived = new CountDownLatch(1);
	final CountDownLatch gate = new CountDownLatch(1);
	final AtomicInteger hits = new AtomicInteger();
	/**
	 * DATA is shared by all tests and filled in startServer; the handler writes it in two halves.
	 */
	static final byte[] DATA = new byte[64 * 1024];

	@Before
	public void startServer() throws Exception {
		Arrays.fill(DATA, (byte) 'd');
		// Port 0 lets the system pick a free port; a backlog of 0 uses the default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A thread pool keeps a handler that waits on gate from blocking the other handlers.
		server.setExecutor(Executors.newCachedThreadPool());
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/gzip", ex -> {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
				// The body is sent gzip-compressed, and the tests expect the client to return it
				// decompressed.
				gz.write("{\"a\":1}".getBytes());
			}
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			// The JDK server writes header names with the first letter capital and the rest lower
			// case, so this goes out as "X-test", the key the tests look up.
			ex.getResponseHeaders().add("X-Test", "yes");
			send(ex, 200, bytes.toByteArray());
		});
		server.createContext("/missing", ex -> send(ex, 404, "not here".getBytes()));
		server.createContext("/auth", ex -> send(ex, 401, "who".getBytes()));
		server.createContext("/cookie", ex -> send(ex, 200, "HEAD".equals(ex.getRequestMethod()) ? null
				: ex.getRequestHeaders().getFirst("Cookie").getBytes()));
		server.createContext("/empty", ex -> send(ex, 204, null));
		server.createContext("/rel", ex -> {
			ex.getResponseHeaders().add("Location", "/echo");
			send(ex, 302, null);
		});
		server.createContext("/loop", ex -> {
			hits.incrementAndGet();
			// The handler redirects to itself, so the client keeps following until its own limit;
			// hits counts every request.
			ex.getResponseHeaders().add("Location", "/loop");
			send(ex, 302, null);
		});
		server.createContext("/echo", ex -> {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// The reply has the form method|Content-Type|body, and tests split it on "|" into at
			// most three pieces.
			String out = ex.getRequestMethod() + "|" + type + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			ex.getResponseHeaders().add("X-Head", "h");
			send(ex, 200, "HEAD".equals(ex.getRequestMethod()) ? null : out.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/slow", ex -> {
			arrived.countDown();
			await(gate);
			send(ex, 200, "late".getBytes());
		});
		// The context matches any path under /file/. The handler declares the full 64 KB length,
		// writes and flushes only the first half, then waits for gate, so the download stays in
		// progress until the test releases it.
		server.createContext("/file/", ex -> {
			hits.incrementAndGet();
			ex.sendResponseHeaders(200, DATA.length);
			OutputStream out = ex.getResponseBody();
			out.write(DATA, 0, DATA.length / 2);
			out.flush();
			await(gate);
			out.write(DATA, DATA.length / 2, DATA.length / 2);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		gate.countDown();
		server.stop(0);
	}

	static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
		// For the JDK server, -1 means no body, while 0 would mean a chunked body, so a null or
		// empty body maps to -1.
		ex.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	static void await(CountDownLatch latch) {
		try {
			// The 10 s cap stops a handler from hanging forever if the test never counts the latch
			// down; an interrupt is passed on through the thread's flag.
			latch.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	RequestParam param(String path, int method) {
		RequestParam p = new RequestParam();
		// Absolute URLs are kept as they are, which lets tests target the raw socket server.
		p.setUrl(path.startsWith("http") ? path : base + path);
		p.setMethod(method);
		return p;
	}

	Response call(RequestParam p) throws Exception {
		UZHttpClient.get().execute(p, listener);
		// A null after 10 s means the listener was never called, and the test fails here.
		Response r = results.poll(10, TimeUnit.SECONDS);
		assertNotNull(r);
		return r;
	}

	File file(String name, String text) throws Exception {
		// A new temp directory keeps the file name exactly as given, since the multipart filename=
		// field is checked against it.
		File f = new File(Files.createTempDirectory("up").toFile(), name);
		Files.write(f.toPath(), text.getBytes());
		return f;
	}

	/**
	 * This builds one multipart part in the layout the client must produce, ending with CRLF
	 * before the next boundary.
	 */
	static String part(String boundary, String disposition, String type, String data) {
		return "--" + boundary + "\r\nContent-Disposition: form-data; " + disposition + "\r\nContent-Type: " + type
				+ "\r\n\r\n" + data + "\r\n";
	}

	@Test
	public void getReturnsBodyHeadersAndErrors() throws Exception {
		Response r = call(param("/gzip", RequestParam.GET));
		assertEquals(200, r.statusCode);
		assertEquals("{\"a\":1}", r.content);
		assertEquals("yes", r.headers.getString("X-test"));

		r = call(param("/missing", RequestParam.GET));
		assertEquals(404, r.statusCode);
		// Without needErrorInfo, the error is "error:" plus the status code; with it, the error is
		// the server's body.
		assertEquals("error:404", r.error);
		RequestParam p = param("/missing", RequestParam.GET);
		p.needErrorInfo = true;
		assertEquals("not here", call(p).error);
	}

	/**
	 * Answers each of three requests with a 302 and a cookie, then counts the hops whose client
	 * closes the connection. A raw socket: the JDK server would send the header as "Set-cookie",
	 * which the JDK's header map (unlike Android's) tells apart.
	 */
	String redirector(CountDownLatch closedHops) throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (ServerSocket s = ss) {
				for (int i = 0; i < 3; i++) {
					try (Socket c = s.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
						for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
							// Only request lines count, so hits counts requests that reached this
							// socket, not header lines.
							hits.addAndGet(line.matches("(POST|GET|HEAD) .*") ? 1 : 0);
						}
						c.getOutputStream().write(("HTTP/1.1 302 Found\r\nSet-Cookie: sid=abc; Path=/\r\nLocation: " + base
								+ "/cookie\r\nContent-Length: 5\r\n\r\nmoved").getBytes());
						// The 3 s timeout applies to the read below, which waits for the client to
						// close after the 302 is written.
						c.setSoTimeout(3000);
						try {
							// The end of the stream, or a reset for the unread body: closed.
							in.read();
						} catch (SocketTimeoutException e) {
							// A timeout means the client kept the connection open, so this hop is
							// not counted as closed.
							continue;
						} catch (IOException e) {
							// closed with a reset
						}
						closedHops.countDown();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The listener ignores the path; only the port matters.
		return "http://127.0.0.1:" + ss.getLocalPort() + "/redir";
	}

	@Test
	public void redirectIsFollowedOnceWithItsCookie() throws Exception {
		CountDownLatch closedHops = new CountDownLatch(3);
		String url = redirector(closedHops);
		for (int method : new int[] { RequestParam.GET, RequestParam.POST, RequestParam.HEAD }) {
			Response r = call(param(url, method));
			assertEquals(200, r.statusCode);
			// /cookie echoes the Cookie header, so "sid=abc" proves the cookie from the 302 was
			// sent on the second hop; HEAD gets no body.
			assertEquals(method == RequestParam.HEAD ? null : "sid=abc", r.content);
		}
		// No extra result within 300 ms means each request reported exactly once.
		assertNull(results.poll(300, TimeUnit.MILLISECONDS));
		// /cookie does not touch hits, so 3 means each method reached the redirector exactly once.
		assertEquals(3, hits.get());
		assertTrue(closedHops.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void relativeRedirectsAreFollowedAndLoopsEnd() throws Exception {
		int[] methods = { RequestParam.GET, RequestParam.POST, RequestParam.PUT, RequestParam.DELETE,
				RequestParam.HEAD, RequestParam.UPLOAD };
		for (int method : methods) {
			assertEquals(200, call(param("/rel", method)).statusCode);
			Response r = call(param("/loop", method));
			assertEquals(302, r.statusCode);
			assertTrue(r.error != null);
		}
		// Each /loop call makes 21 requests, the first plus 20 redirects followed, so six methods
		// give 6 × 21 = 126; /rel does not touch hits.
		assertEquals(methods.length * 21, hits.get());
	}

	@Test
	public void postPutDeleteAndHead() throws Exception {
		RequestParam p = param("/echo", RequestParam.POST);
		p.setRqValue("a", "1");
		p.setRqValue("b", "x y");
		// Form values are URL-encoded, with a space turned into "+".
		assertEquals("POST|application/x-www-form-urlencoded; charset=UTF-8|a=1&b=x+y", call(p).content);

		p = param("/echo", RequestParam.POST);
		p.body = "{\"k\":\"é\"}";
		// A raw body is sent as UTF-8 text/plain, which keeps the "é" intact.
		assertEquals("POST|text/plain; charset=UTF-8|{\"k\":\"é\"}", call(p).content);

		File f = file("up.txt", "file data");
		p = param("/echo", RequestParam.POST);
		p.files = new ArrayList<KeyValuePair>(List.of(new KeyValuePair("f", f.getPath())));
		// A POST with only a file sends the file's bytes as the body, with no Content-Type header.
		assertEquals("POST|null|file data", call(p).content);

		// Adding a form value to the same param switches the POST to multipart, with the value
		// part before the file part.
		p.setRqValue("a", "1");
		String[] out = call(p).content.split("\\|", 3);
		// 9 is the length of "boundary=", so the substring is the boundary the client chose.
		String boundary = out[1].substring(out[1].indexOf("boundary=") + 9);
		assertEquals(part(boundary, "name=\"a\"", "text/plain; charset=UTF-8", "1")
				+ part(boundary, "name=\"f\"; filename=\"up.txt\"", "application/octet-stream", "file data")
				+ "--" + boundary + "--\r\n", out[2]);

		p = param("/echo", RequestParam.PUT);
		p.body = "put body";
		assertEquals("PUT|text/plain; charset=UTF-8|put body", call(p).content);
		assertEquals("DELETE|null|", call(param("/echo", RequestParam.DELETE)).content);

		Response r = call(param("/echo", RequestParam.HEAD));
		assertTrue(r.success());
		assertNull(r.content);
		// The JDK server sends "X-Head" as "X-head".
		assertEquals("h", r.headers.getString("X-head"));

		// An answer with no body succeeds with empty content.
		for (int method : new int[] { RequestParam.POST, RequestParam.PUT, RequestParam.DELETE, RequestParam.UPLOAD }) {
			r = call(param("/empty", method));
			assertEquals(204, r.statusCode);
			// A 204 answer gives empty content, not null, for every method that sends a body.
			assertEquals("", r.content);
		}
	}

	@Test
	public void uploadSendsFilesAsMultipart() throws Exception {
		RequestParam p = param("/echo", RequestParam.UPLOAD);
		p.files = List.of(new KeyValuePair("one", file("1.txt", "first").getPath()),
				new KeyValuePair("two", file("2.txt", "second").getPath()));
		// Unlike POST, UPLOAD sends even files alone as multipart, one part per file in list
		// order.
		String[] out = call(p).content.split("\\|", 3);
		assertTrue(out[1].startsWith("multipart/form-data; boundary="));
		String boundary = out[1].substring(out[1].indexOf("boundary=") + 9);
		assertEquals(part(boundary, "name=\"one\"; filename=\"1.txt\"", "application/octet-stream", "first")
				+ part(boundary, "name=\"two\"; filename=\"2.txt\"", "application/octet-stream", "second")
				+ "--" + boundary + "--\r\n", out[2]);
	}

	@Test
	public void cancelledRequestReportsNothing() throws Exception {
		UZHttpGet get = new UZHttpGet(param("/slow", RequestParam.GET));
		get.mListener = listener;
		Thread t = new Thread(get);
		t.start();
		// The wait guarantees the request is in flight on the server before cancel is called.
		assertTrue(arrived.await(10, TimeUnit.SECONDS));
		get.cancel();
		gate.countDown();
		// After the gate opens, the server answers, but the cancelled request must not call the
		// listener.
		t.join(10000);

		UZHttpPost post = new UZHttpPost(param("/echo", RequestParam.POST));
		post.mListener = listener;
		// Cancelling before run() must also stop any result from reaching the listener.
		post.cancel();
		post.run();
		assertNull(results.poll(300, TimeUnit.MILLISECONDS));
	}

	static UZWebView webView() {
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		// This is a breadth-first search; children are added to the list while it is being walked,
		// until a UZWebView is found.
		List<View> views = new ArrayList<View>(List.of(activity.findViewById(android.R.id.content)));
		for (int i = 0; i < views.size(); i++) {
			if (views.get(i) instanceof UZWebView) {
				return (UZWebView) views.get(i);
			}
			if (views.get(i) instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) views.get(i);
				for (int c = 0; c < g.getChildCount(); c++) {
					views.add(g.getChildAt(c));
				}
			}
		}
		throw new AssertionError("no web view");
	}

	/** The page's last callback script for cbId (the one that ends it). */
	static String script(UZWebView web, int cbId) throws Exception {
		// 200 tries of 50 ms wait up to 10 s; each try runs the main looper so queued scripts are
		// evaluated. Only the latest script is checked, so an earlier final callback can be missed
		// if another script follows it.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			String s = shadowOf(web).getLastEvaluatedJavascript();
			if (s != null && s.contains("uzcallback(" + cbId + ",") && s.endsWith("true);")) {
				return s;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no callback " + cbId);
	}

	@Test
	public void downloadReportsProgressAndEndToThePage() throws Exception {
		UZWebView web = webView();
		List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<Integer>();
		RequestContext ctx = new RequestContext("{\"cbId\":7,\"arg\":{}}", web) {
			@Override
			public void onDownload(int state, JSONObject info) {
				states.add(state);
				super.onDownload(state, info);
			}
		};
		RequestParam p = param("/file/data.bin", RequestParam.DOWNLOAD);
		UZHttpClient.get().execute(p, ctx);
		// The first state change shows the download has started while the server is held at half
		// the data.
		for (int i = 0; i < 200 && states.isEmpty(); i++) {
			Thread.sleep(50);
		}
		// The first state is 0; the last, checked below, is 1 once the download ends.
		assertEquals(0, (int) states.get(0));
		// The same url is not downloaded twice at once.
		UZHttpClient.get().execute(p, ctx);
		gate.countDown();

		String s = script(web, 7);
		// The info object is taken from the first '{' to the last '}' of the callback script.
		JSONObject info = new JSONObject(s.substring(s.indexOf('{'), s.lastIndexOf('}') + 1));
		assertEquals(1, info.getInt("state"));
		assertEquals(100, info.getInt("percent"));
		// fileSize is the full 64 KB (65536 bytes) declared by the server, and the saved file must
		// match DATA byte for byte.
		assertEquals(DATA.length, info.getLong("fileSize"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(info.getString("savePath")).toPath()));
		assertTrue(s.endsWith(", null, true);"));
		assertEquals(1, (int) states.get(states.size() - 1));
		// More than two states shows progress was reported between the start and the end.
		assertTrue(states.size() > 2);
		// One server hit shows the second execute for the same URL sent no request.
		assertEquals(1, hits.get());
	}

	@Test
	public void requestContextHandsResultsToThePage() throws Exception {
		UZWebView web = webView();
		String[] args = { "{}", "{\"dataType\":\"text\"}", "{\"returnAll\":true}" };
		// By default the gzip body reaches the page as parsed JSON; with dataType text it becomes
		// a quoted, escaped string. returnAll is checked field by field instead.
		String[] expected = { "{\"a\":1}", "\"{\\\"a\\\":1}\"", null };
		for (int i = 0; i < args.length; i++) {
			UZHttpClient.get().execute(param("/gzip", RequestParam.GET),
					new RequestContext("{\"cbId\":" + (i + 1) + ",\"arg\":" + args[i] + "}", web));
			String s = script(web, i + 1);
			String prefix = "window.uzcallback && uzcallback(" + (i + 1) + ", ";
			assertTrue(s, s.startsWith(prefix) && s.endsWith(", null, true);"));
			// The returned value is whatever lies between the callback prefix and the ", null,
			// true);" ending.
			String ret = s.substring(prefix.length(), s.length() - ", null, true);".length());
			if (expected[i] != null) {
				assertEquals(expected[i], ret);
			} else {
				JSONObject all = new JSONObject(ret);
				assertEquals(1, all.getJSONObject("body").getInt("a"));
				assertEquals("yes", all.getJSONObject("headers").getString("X-test"));
				assertEquals(200, all.getInt("statusCode"));
			}
		}
		UZHttpClient.get().execute(param("/auth", RequestParam.GET), new RequestContext("{\"cbId\":9,\"arg\":{}}", web));
		// A 401 reaches the page as a null value plus an error object with msg, statusCode and
		// code "auth".
		assertEquals("window.uzcallback && uzcallback(9, null, {\"msg\":\"error:401\",\"statusCode\":401,\"code\":\"auth\"}, true);",
				script(web, 9));
	}
}
