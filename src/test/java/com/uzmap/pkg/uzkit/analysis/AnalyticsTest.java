/*
 * Drives UZAnalysis through activity pause, resume and finish, and checks what it stores in
 * AnalyticsStore and what it sends to a stub AnalyticsServer. setUp clears the UZAnalysis
 * singleton, turns both SwitchApp flags to the reporting setting, simulates Wi-Fi and starts the
 * stub, so every test begins from the same state. Records are handled on UZAnalysis's own thread,
 * so drain() waits for that thread. Reports run on other threads, so until(), waitFor() and sleeps
 * give them time to arrive before the counts are checked.
 */
package com.uzmap.pkg.uzkit.analysis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** An app whose analytics switches the test sets. */
	public static class SwitchApp extends UZApplication {
		/**
		 * These are static because Robolectric builds the application object itself; tests change
		 * them between lifecycle calls, and the overrides read them each time.
		 */
		static boolean forbidden, mam;

		@Override
		public boolean forbiddenAnalytics() {
			return forbidden;
		}

		@Override
		public boolean containMamModule() {
			return mam;
		}
	}

	private AnalyticsServer server;

	@Before
	public void setUp() throws Exception {
		// Without this, the UZAnalysis built by an earlier test, with its state, would be reused.
		Field f = UZAnalysis.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		SwitchApp.forbidden = false;
		SwitchApp.mam = true;
		wifi(true);
		// The stub listens on the fixed port 18090; a report appears in server.reports() only if
		// it is sent there.
		server = new AnalyticsServer(18090);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void wifi(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This simulates a connected, available network of type Wi-Fi or mobile, with subtype 0;
		// only the type changes between the two cases.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
	}

	private static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The latch is counted down only when this task runs on UZAnalysis's thread, after the
		// work queued before it, given that thread runs its tasks in order.
		UZAnalysis.get().queueToThread(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** Waits up to 5 s for cond (requests and their answers run on the http pool). */
	private static void until(BooleanSupplier cond) throws InterruptedException {
		// 100 tries of 50 ms each wait at most 5 s; the final assert fails the test if cond is
		// still false.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(cond.getAsBoolean());
	}

	@Test
	public void pauseReportsAndStatusOneClears() throws Exception {
		ActivityController<EntranceActivity> c = Robolectric.buildActivity(EntranceActivity.class).setup();
		AnalyticsStore store = new AnalyticsStore(RuntimeEnvironment.getApplication());
		UZAnalysis.get().sendEventInfo("tap");
		UZAnalysis.get().sendPageInfo("main", "login", 1200);
		drain();
		// With the stub refusing, the first pause still sends a report, but the stored records
		// must stay.
		server.setAccepting(false);
		c.pause();
		until(() -> server.reports().size() == 1);
		// This gives the refused answer time to be handled, so the next check would see the
		// records if the refusal had cleared them.
		Thread.sleep(300);
		assertNotNull(store.eventInfo());
		c.resume();
		server.setAccepting(true);
		c.pause();
		// After an accepted report, the stored events are cleared; the check runs on both because
		// the answer is handled on another thread.
		until(() -> server.reports().size() == 2 && store.eventInfo() == null);
		AnalyticsServer.Report r = server.reports().get(1);
		assertTrue(r.accepted);
		assertEquals("A0000000000001", r.appId);
		assertEquals("[{\"name\":\"tap\",\"count\":1}]", r.values.get("eventInfo"));
		assertEquals("main", new JSONObject(r.values.get("behaviorInfo")).getJSONArray("pageInfo")
				.getJSONObject(0).getString("name"));
		String left = store.behaviorInfo();
		// The reported page record must not remain in storage; storage may be empty or hold only
		// later records.
		assertTrue(left == null || !left.contains("main"));
	}

	@Test
	@Config(application = SwitchApp.class)
	public void noReportWhenOff() throws Exception {
		ActivityController<EntranceActivity> c = Robolectric.buildActivity(EntranceActivity.class).setup();
		UZAnalysis.get().sendEventInfo("tap");
		drain();
		SwitchApp.forbidden = true;
		// Each of the next three pauses runs with one condition off: analytics forbidden, no MAM
		// module, or a mobile network.
		c.pause().resume();
		SwitchApp.forbidden = false;
		SwitchApp.mam = false;
		c.pause().resume();
		SwitchApp.mam = true;
		wifi(false);
		c.pause().resume();
		wifi(true);
		c.pause();
		UZWidgetInfo info = new UZWidgetInfo();
		info.id = "A1";
		UZAnalysis.get().statisticReport(info);
		// Exactly one accepted report over all these steps shows the three pauses above sent
		// nothing.
		assertTrue(server.waitFor(1, 5000));
		// This extra wait lets a second report arrive, if one is sent, before the count is
		// checked.
		Thread.sleep(500);
		assertEquals(1, server.reports().size());
		assertTrue(server.reports().get(0).accepted);
	}

	@Test
	@Config(instrumentedPackages = "com.uzmap.pkg.uzkit.analysis")
	public void sessionKeptWithin30Seconds() throws Exception {
		wifi(false);
		ActivityController<EntranceActivity> c = Robolectric.buildActivity(EntranceActivity.class).setup();
		ShadowSystemClock.advanceBy(Duration.ofMillis(61500));
		c.pause();
		// A 25 s pause is inside the 30 s window, so the following resume continues the first run.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(25));
		c.resume();
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		c.pause();
		// A 31 s pause passes the window, so the next resume starts a second run, which must have
		// a different id.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		c.resume();
		ShadowSystemClock.advanceBy(Duration.ofMillis(1999));
		c.pause();
		drain();
		ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
		c.get().finish();
		JSONArray runs = new JSONArray(UZAnalysis.get().getRuntimeInfo());
		assertEquals(2, runs.length());
		assertEquals(63, runs.getJSONObject(0).getLong("duration"));
		assertEquals(2, runs.getJSONObject(1).getLong("duration"));
		assertNotEquals(runs.getJSONObject(0).getString("id"), runs.getJSONObject(1).getString("id"));
	}

	@Test
	public void recordsStored() throws Exception {
		UZAnalysis a = UZAnalysis.get();
		a.sendPageInfo("main", "login", 1200);
		// The empty event name, the cash records with a null title or null content, and the
		// repeated tap check the filtering and counting asserted below.
		a.sendEventInfo("");
		a.sendEventInfo("tap");
		a.sendEventInfo("tap");
		a.sendCashInfo(null, "9.9");
		a.sendCashInfo("pay", null);
		a.sendCashInfo("pay", "9.9");
		// A package record lands in the same pageInfo array as page records, with option and the
		// key "packge".
		a.sendPackageInfo(1, "com.example.x", "X");
		drain();
		AnalyticsStore store = new AnalyticsStore(RuntimeEnvironment.getApplication());
		JSONObject b = new JSONObject(store.behaviorInfo());
		assertEquals("[{\"name\":\"main\",\"from\":\"login\",\"duration\":1200},"
				+ "{\"name\":\"X\",\"option\":1,\"packge\":\"com.example.x\"}]", b.getJSONArray("pageInfo").toString());
		assertEquals("[{\"title\":\"pay\",\"content\":\"9.9\"}]", b.getJSONArray("cashInfo").toString());
		// The two taps are merged into one entry with count 2.
		assertEquals("[{\"name\":\"tap\",\"count\":2}]", store.eventInfo());
	}

	@Test
	public void geoReportNeedsPositionAndWidget() throws Exception {
		UZAnalysis a = UZAnalysis.get();
		// A zero latitude, a zero longitude or an empty widget id each stops the report; only the
		// fourth call reaches the stub.
		a.geoDataReport(0, 121.5, "A1");
		a.geoDataReport(31.2, 0, "A1");
		a.geoDataReport(31.2, 121.5, "");
		a.geoDataReport(31.2, 121.5, "A1");
		assertTrue(server.waitFor(1, 5000));
		Thread.sleep(500);
		List<AnalyticsServer.Report> got = server.reports();
		assertEquals(1, got.size());
		assertEquals(AnalyticsServer.GEO, got.get(0).path);
		assertEquals("A1", got.get(0).appId);
		assertEquals("31.2", got.get(0).values.get("latitude"));
		assertEquals("121.5", got.get(0).values.get("longitude"));
	}
}
