/*
 * Drives the push client end to end under Robolectric against a local WebSocket push server that
 * is opened for each test and stopped after it. startService hands the service its widget id and
 * version, runs it, and waits for the server to record the login. The tests then push messages,
 * move the main looper's clock to trigger heartbeats and reconnects, and check what reached the
 * server and the notification manager.
 */
package com.uzmap.pkg.uzsocket;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;


import com.uzmap.pkg.uzkit.UZOpenApi;
import com.uzmap.pkg.uzsocket.message.BaseMessage;
import com.uzmap.pkg.uzsocket.message.MessageRecord;
import com.uzmap.pkg.uzsocket.message.MsmMessage;
import com.uzmap.pkg.uzsocket.service.NotificationHelper;
import com.uzmap.pkg.uzsocket.test.WebSocketActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.java_websocket.WebSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private PushServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		server = PushServer.open();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		server.stop(1000);
		// Lets the clients see the close before the looper is reset, so no reconnect outlives the test.
		Thread.sleep(200);
	}

	private void startService() throws Exception {
		Bundle data = new Bundle();
		data.putString("wid", "A6900");
		data.putString("cur_wgt_version", "1.2.0");
		UPnsService.start(app, data);
		// UPnsService.start only records the intent in the shadow application, so building the
		// service from that intent and calling startCommand is what runs it.
		Robolectric.buildService(UPnsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		await(() -> server.logins.size() == 1);
	}

	@Test
	public void serviceLogsInAcksHandsOnAndNotifies() throws Exception {
		startService();
		Map<String, String> login = server.logins.get(0);
		assertEquals("A6900", login.get("wid"));
		assertEquals(UZOpenApi.getUUID(), login.get("udid"));
		assertEquals(UZOpenApi.getUserToken("A6900"), login.get("key"));
		assertEquals("1.2.0", login.get("version"));

		long push = server.send(1, null, "p");
		server.send(9, null, "unknown kind");
		long notice = server.send(2, "News", "n");
		long sms = server.send(101, null, "s");
		// Three acks are awaited because kind 9 gets none, so with ids 1 to 4 the expected list is
		// 1, 3, 4, in send order.
		await(() -> server.acks.size() == 3);
		assertEquals(Arrays.asList(push, notice, sms), server.acks);

		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Only the kind-2 notice shows a notification; the push and the short message are acked
		// without one.
		assertEquals(1, shown.size());
		assertEquals("News", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("n", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Notification.DEFAULT_SOUND, shown.get(0).defaults);

		NotificationHelper quiet = new NotificationHelper();
		quiet.init(app);
		quiet.showNotification("Quiet", "q", false);
		// The helper's notification is looked up under id 10001; passing false leaves defaults at
		// 0, with no default sound.
		Notification q = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
		assertEquals("Quiet", q.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, q.defaults);
	}

	@Test
	public void heartbeatEvery60sAndReconnectAfterClose() throws Exception {
		startService();
		// The socket thread posts the first heartbeat, and its time must be due within 60 s before
		// the clock is moved.
		awaitTaskWithin(60000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		// The real sleep gives a ping that fires too early time to reach the server before the
		// test asserts that none came.
		Thread.sleep(100);
		assertEquals(0, server.pings.get());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		await(() -> server.pings.get() == 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		await(() -> server.pings.get() == 2);

		for (WebSocket c : server.getConnections()) {
			c.close();
		}
		// Closing the sockets must queue a reconnect due within 5 s, and the login after it
		// repeats the first credentials exactly.
		awaitTaskWithin(5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		await(() -> server.logins.size() == 2);
		assertEquals(server.logins.get(0), server.logins.get(1));
	}

	@Test
	public void webSocketActivityOpensEchoesAndCloses() throws Exception {
		WebSocketActivity a = Robolectric.buildActivity(WebSocketActivity.class).setup().get();
		ViewGroup ly = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// Children are read by position: 0 and 1 are clicked, and 2 is a ScrollView wrapping the
		// log text.
		TextView log = (TextView) ((ScrollView) ly.getChildAt(2)).getChildAt(0);

		ly.getChildAt(0).performClick();
		await(() -> log.getText().toString().contains("Socket Opened!"));
		assertEquals("YOUR_WIDGET_ID", shadowOf(app).getNextStartedService().getStringExtra("wid"));

		ly.getChildAt(1).performClick();
		await(() -> log.getText().toString().contains("onPushMessage: {\"t\":1,\"content\":\"hello server\"}"));

		for (WebSocket c : server.getConnections()) {
			c.close();
		}
		await(() -> log.getText().toString().contains("Socket Close"));
	}

	@Test
	public void messageRecordKinds() throws Exception {
		// The inner t of 107 gives an MsmMessage whose type comes from c.t and whose createTime
		// comes from ct; its ack keeps only the id, with j set to 2.
		BaseMessage m = new MessageRecord("{\"id\":7,\"t\":1,\"ct\":5,\"s\":\"T\",\"c\":{\"t\":107}}").createMessage();
		assertTrue(m instanceof MsmMessage);
		assertEquals(107, m.type);
		assertEquals(5, m.createTime);
		assertEquals("{\"id\":7,\"j\":2}", m.toAckJson());

		// Inner type 3 gives no message, and text cut off after "c": reports no content.
		assertNull(new MessageRecord("{\"id\":8,\"c\":{\"t\":3}}").createMessage());
		assertFalse(new MessageRecord("{\"id\":9,\"c\":").hasContent());
	}

	/** Waits for the next task of the main looper to be due within ms (a socket thread posts it). */
	private static void awaitTaskWithin(long ms) throws Exception {
		await(() -> {
			// A value of zero means nothing is queued. Otherwise the earliest task counts, so
			// after two heartbeats a reconnect due at now+5000 passes the 5000 ms check, while the
			// next heartbeat, 60 s away, would not.
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
			return next != 0 && next <= SystemClock.uptimeMillis() + ms;
		});
	}

	private static void await(BooleanSupplier done) throws Exception {
		// Polls up to 500 times at 10 ms, about 5 s, and idles the main looper each round so
		// posted tasks run; the final assert fails the test on timeout.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
