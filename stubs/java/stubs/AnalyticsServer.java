/*
 * Stand-in for the analytics server (setting uz_analysis_host). It takes the form posts the app
 * sends to /AM_Service_API/StatisticAnalysis (behaviorInfo and/or eventInfo as JSON text, with
 * systemType, appVersion, model, systemVersion, reportTime) and /AM_Service_API/GeoDataReport
 * (systemType, appVersion, latitude, longitude, reportTime), each naming its widget in the X-AppId
 * header, keeps and prints every post it got,
 * and answers {"status":1} only when it stored it as a report, else {"status":0,"msg":...}.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.AnalyticsServer [-Dexec.args=PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONTokener;

public class AnalyticsServer {

	public static final String STATISTIC = "/AM_Service_API/StatisticAnalysis";
	public static final String GEO = "/AM_Service_API/GeoDataReport";

	/** One post: its path, widget id, form values in order, and whether it was stored. */
	public static class Report {
		public final String path;
		public final String appId;
		public final Map<String, String> values;
		public final boolean accepted;

		Report(String path, String appId, Map<String, String> values, boolean accepted) {
			this.path = path;
			this.appId = appId;
			this.values = values;
			this.accepted = accepted;
		}

		@Override
		public String toString() {
			return path + " appId=" + appId + " " + values;
		}
	}

	private final HttpServer server;
	private final List<Report> reports = new ArrayList<Report>();
	private volatile boolean accepting = true;

	public AnalyticsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(STATISTIC, this::handle);
		server.createContext(GEO, this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** While false, reports are refused (status 0) and nothing is stored. */
	public void setAccepting(boolean accepting) {
		this.accepting = accepting;
	}

	/** Every post received, stored or refused, in order. */
	public List<Report> reports() {
		synchronized (reports) {
			return new ArrayList<Report>(reports);
		}
	}

	/** Waits until at least count posts came in; true if they did. */
	public boolean waitFor(int count, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (reports) {
			while (reports.size() < count) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				reports.wait(left);
			}
			return true;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String answer;
		int code = 200;
		if (!"POST".equals(exchange.getRequestMethod()) || !(STATISTIC.equals(path) || GEO.equals(path))) {
			code = 404;
			answer = "{\"status\":0,\"msg\":\"not found\"}";
		} else {
			String appId = exchange.getRequestHeaders().getFirst("X-AppId");
			Map<String, String> values = parseForm(readAll(exchange.getRequestBody()));
			String problem = STATISTIC.equals(path) ? checkStatistic(values) : checkGeo(values);
			if (problem == null && isEmpty(appId)) {
				problem = "X-AppId is required";
			}
			if (problem == null && !accepting) {
				problem = "not accepting reports";
			}
			Report report = new Report(path, appId, values, problem == null);
			synchronized (reports) {
				reports.add(report);
				reports.notifyAll();
			}
			if (problem == null) {
				System.out.println("[analytics] stored " + report);
				answer = "{\"status\":1}";
			} else {
				System.out.println("[analytics] refused " + report + ": " + problem);
				answer = "{\"status\":0,\"msg\":\"" + problem + "\"}";
			}
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, out.length);
		OutputStream os = exchange.getResponseBody();
		os.write(out);
		os.close();
	}

	private static String checkStatistic(Map<String, String> v) {
		if (isEmpty(v.get("systemType")) || isEmpty(v.get("reportTime"))) {
			return "systemType and reportTime are required";
		}
		String behavior = v.get("behaviorInfo");
		String event = v.get("eventInfo");
		if (isEmpty(behavior) && isEmpty(event)) {
			return "behaviorInfo or eventInfo is required";
		}
		for (String json : new String[] { behavior, event }) {
			if (!isEmpty(json)) {
				try {
					new JSONTokener(json).nextValue();
				} catch (Exception e) {
					return "not JSON: " + json;
				}
			}
		}
		return null;
	}

	private static String checkGeo(Map<String, String> v) {
		if (isEmpty(v.get("systemType")) || isEmpty(v.get("reportTime"))) {
			return "systemType and reportTime are required";
		}
		try {
			double lat = Double.parseDouble(v.get("latitude"));
			double lon = Double.parseDouble(v.get("longitude"));
			if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
				return "position out of range";
			}
		} catch (Exception e) {
			return "latitude and longitude must be numbers";
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toString("UTF-8");
	}

	/** application/x-www-form-urlencoded; a name without '=' gets an empty value. */
	static Map<String, String> parseForm(String body) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return values;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
		AnalyticsServer server = new AnalyticsServer(port);
		server.start();
		System.out.println("[analytics] listening on http://localhost:" + port + STATISTIC + " and " + GEO);
		Thread.currentThread().join();
	}
}
