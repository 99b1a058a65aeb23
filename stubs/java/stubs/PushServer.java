/*
 * Stand-in for the push server (the real one can't be had): a WebSocket server on loopback port 80,
 * the port the push client's address uses (ws://<host of uz_push_host>:80; binding it needs root).
 * It takes the credentials from the opening handshake (headers wid, udid, key and version; the key
 * must be the SHA-1 hex of "wid:udid"), sends messages in record form
 * {"id","t","ct","j":1,"s":title,"c":{"t":type,"content":text}} to every open socket, takes acks
 * {"id":..,"j":2}, counts heartbeats (pings) and answers {"subject":"mobile.echo","content":x} with
 * a push message holding x.
 * Standalone: each line typed at it is sent as a message, "TYPE TEXT" or "TYPE:TITLE TEXT"
 * (types: 1 push, 2 notice, 101-103 and 107 short message).
 */
package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer extends WebSocketServer {

	public static final int PORT = 80;

	/** The credentials of each socket accepted, in order. */
	public final List<Map<String, String>> logins = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The ids acknowledged, in order. */
	public final List<Long> acks = Collections.synchronizedList(new ArrayList<Long>());
	public final AtomicInteger pings = new AtomicInteger();

	private final AtomicLong nextId = new AtomicLong(1);
	private final CountDownLatch started = new CountDownLatch(1);

	public PushServer() {
		super(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		setReuseAddr(true);
	}

	/** A running server, bound when this returns. */
	public static PushServer open() throws InterruptedException {
		PushServer server = new PushServer();
		server.start();
		server.started.await();
		return server;
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Map<String, String> login = new HashMap<String, String>();
		for (String name : new String[] { "wid", "udid", "key", "version" }) {
			login.put(name, handshake.getFieldValue(name));
		}
		if (!sha1(login.get("wid") + ":" + login.get("udid")).equals(login.get("key"))) {
			System.out.println("push: refused " + login);
			conn.close(CloseFrame.POLICY_VALIDATION, "bad credentials");
			return;
		}
		logins.add(login);
		System.out.println("push: open " + login);
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			json = new JSONObject();
		}
		if (json.optInt("j") == 2) {
			acks.add(json.optLong("id"));
			System.out.println("push: ack " + json.optLong("id"));
		} else if ("mobile.echo".equals(json.optString("subject"))) {
			conn.send(record(nextId.getAndIncrement(), 1, null, json.optString("content")));
		} else {
			System.out.println("push: unknown " + text);
		}
	}

	@Override
	public void onWebsocketPing(WebSocket conn, Framedata f) {
		pings.incrementAndGet();
		super.onWebsocketPing(conn, f);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		System.out.println("push: close " + code + " " + reason);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		ex.printStackTrace();
	}

	/** Sends a message of the inner type to every open socket; returns its id. A null title is left out. */
	public long send(int type, String title, String content) {
		long id = nextId.getAndIncrement();
		broadcast(record(id, type, title, content));
		return id;
	}

	private static String record(long id, int type, String title, String content) {
		try {
			JSONObject c = new JSONObject().put("t", type).put("content", content);
			return new JSONObject().put("id", id).put("t", 1).put("ct", System.currentTimeMillis())
					.put("j", 1).putOpt("s", title).put("c", c).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String sha1(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		PushServer server = open();
		System.out.println("push: listening on " + server.getAddress());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			String[] parts = line.trim().split(" ", 2);
			String[] head = parts[0].split(":", 2);
			if (parts.length < 2 || !head[0].matches("\\d{1,9}")) {
				System.out.println("push: type \"TYPE TEXT\" or \"TYPE:TITLE TEXT\"");
				continue;
			}
			long id = server.send(Integer.parseInt(head[0]), head.length > 1 ? head[1] : null, parts[1]);
			System.out.println("push: sent " + id);
		}
		server.stop(1000);
	}
}
