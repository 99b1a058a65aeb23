/*
 * Drives the root page's web view: its page event listeners and its web view clients. Helpers
 * register listeners by name and callback id, feed in touches and sensor events, and read back the
 * last evaluated script, where every event callback ends up. The first test walks through tap,
 * swipe, shake, battery and scroll-to-bottom listeners and their removal. The second checks that a
 * page start tears down the old page's work, and how guard and smartUpdate change request
 * handling.
 */
package com.uzmap.pkg.uzcore;

import static com.uzmap.pkg.uzcore.ArgsTest.a;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebResourceResponse;

import com.uzmap.pkg.uzcore.uzmodule.args.JsonArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.WebViewModeContext;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The root page's web view: its event listeners and its clients. */
@RunWith(RobolectricTestRunner.class)
public class WebHelpersTest {

	static void listen(UZWebView web, String name, int id) {
		// Swaps each 7 in the built call for id, so the callback id in the script tells which
		// listener fired.
		web.addJsEventListener(new WebViewModeContext(a("{'name':'" + name + "'}").replace("7", "" + id), web));
	}

	static String last(UZWebView web) {
		// Runs posted work first, so a callback dispatched through the main looper has already
		// been evaluated. An empty string means nothing has been evaluated yet.
		ShadowLooper.idleMainLooper();
		String s = shadowOf(web).getLastEvaluatedJavascript();
		return s == null ? "" : s;
	}

	static void touch(UZWebView web, int action, long t, float x) {
		// Every event has down time 0 and y fixed at 300; only the event time and x vary, so these
		// helpers make horizontal gestures only.
		web.onTouchEvent(MotionEvent.obtain(0, t, action, x, 300, 0));
	}

	static ShadowSensorManager sensors(UZWebView web) {
		SensorManager sm = (SensorManager) web.getContext().getSystemService(Context.SENSOR_SERVICE);
		return shadowOf(sm);
	}

	static SensorEvent event(int type, float... values) {
		// The values are passed in order as x, y and z.
		return SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build();
	}

	@Test
	public void pageEventListeners() throws Exception {
		UZWebView web = ArgsTest.rootWebView();
		listen(web, "tap", 21);
		// A down and an up at the same x, 10 ms apart, count as a tap, reported with an empty
		// string as its data.
		touch(web, MotionEvent.ACTION_DOWN, 0, 100);
		touch(web, MotionEvent.ACTION_UP, 10, 100);
		assertTrue(last(web).contains("uzcallback(21, \"\", null, false)"));
		web.removeJsEventListener(UZWebView.Event.tap);

		listen(web, "swipeleft", 22);
		listen(web, "swiperight", 23);
		// dir -1 moves 400 px left within 20 ms and fires swipeleft (22); dir 1 moves right and
		// fires swiperight (23).
		for (int dir : new int[] {-1, 1}) {
			touch(web, MotionEvent.ACTION_DOWN, 100, 500);
			touch(web, MotionEvent.ACTION_MOVE, 110, 500 + dir * 200);
			touch(web, MotionEvent.ACTION_UP, 120, 500 + dir * 400);
			assertTrue(last(web).contains("uzcallback(" + (dir < 0 ? 22 : 23) + ", "));
		}
		// A fast fling up: 360 px in 60 ms.
		listen(web, "swipeup", 28);
		// From y 800 to 440 in two 30 ms steps of 180 px each.
		web.onTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_DOWN, 300, 800, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 230, MotionEvent.ACTION_MOVE, 300, 620, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 260, MotionEvent.ACTION_UP, 300, 440, 0));
		assertTrue(last(web).contains("uzcallback(28, "));

		sensors(web).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Removed before its posted start runs: nothing starts.
		listen(web, "shake", 24);
		// Adding shake only posts the sensor start; removing it before the looper runs cancels
		// that start.
		web.removeJsEventListener(UZWebView.Event.shake);
		ShadowLooper.idleMainLooper();
		assertTrue(sensors(web).getListeners().isEmpty());
		listen(web, "shake", 24);
		ShadowLooper.idleMainLooper();
		assertFalse(sensors(web).getListeners().isEmpty());
		// A real 100 ms gap, then a jump of 100 in x, fires the shake callback.
		sensors(web).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 0));
		Thread.sleep(100);
		sensors(web).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 100, 0, 0));
		assertTrue(last(web).contains("uzcallback(24, "));

		listen(web, "batterystatus", 25);
		listen(web, "batterylow", 26);
		// Full on a charger is plugged; the low warning, which has no extras, reads the sticky state.
		web.getContext().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		// The level and plugged state come from the sticky broadcast's extras. The low event that
		// follows reports the same values.
		assertEquals("window.uzcallback && uzcallback(25, {\"level\":40,\"isPlugged\":true}, null, false);", last(web));
		web.getContext().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertTrue(last(web).contains("uzcallback(26, {\"level\":40,\"isPlugged\":true}"));

		// Within 200 ms of the last one a scroll to the bottom is dropped.
		listen(web, "scrolltobottom", 27);
		// SystemClock.sleep advances the simulated clock 300 ms, past the 200 ms window, so this
		// scroll fires. The "mark" script then shows the scroll right after it fired nothing, and
		// another 300 ms lets the next one through.
		SystemClock.sleep(300);
		web.onScrollToBottom();
		assertTrue(last(web).contains("uzcallback(27, "));
		web.evaluateScript("mark");
		web.onScrollToBottom();
		assertEquals("mark", last(web));
		SystemClock.sleep(300);
		web.onScrollToBottom();
		assertTrue(last(web).contains("uzcallback(27, "));

		// Removal stops shake and battery.
		web.removeJsEventListener(UZWebView.Event.shake);
		assertTrue(sensors(web).getListeners().isEmpty());
		// After batterystatus is removed, a new battery change evaluates nothing, so "mark" stays
		// the last script.
		web.removeJsEventListener(UZWebView.Event.batterystatus);
		web.evaluateScript("mark");
		web.getContext().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 30));
		assertEquals("mark", last(web));
	}

	@Test
	public void webViewClients() throws Exception {
		UZWebView web = ArgsTest.rootWebView();
		// The one client object is both a LegacyWebViewClient and a ModernWebViewClient.
		LegacyWebViewClient client = (LegacyWebViewClient) shadowOf(web).getWebViewClient();
		assertTrue(client instanceof ModernWebViewClient);

		// A page start stops what the old page started and drops its listeners.
		sensors(web).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		assertTrue(web.getModuleManager().getSensorService().startSensor(1, -1, new JsonArgs(a("{}"), web)));
		listen(web, "tap", 31);
		// The engine keeps the history: the page that started is in it.
		shadowOf(web).pushEntryToHistory(StartTest.CONTENT);
		// The page start stops the gyroscope sensor and drops the tap listener, so a later tap
		// evaluates nothing and "mark" stays last.
		client.onPageStarted(web, StartTest.CONTENT, null);
		assertTrue(sensors(web).getListeners().isEmpty());
		web.evaluateScript("mark");
		touch(web, MotionEvent.ACTION_DOWN, 0, 100);
		touch(web, MotionEvent.ACTION_UP, 10, 100);
		assertEquals("mark", last(web));

		// The widget's preferences: guard and smartUpdate are off, so every request goes on.
		String secret = "file:///data/data/com.uzmap.pkg/shared_prefs/UzLocalStorage.xml";
		File copy = new File(web.getContext().getFilesDir(), "smartupdate/index.html");
		copy.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(copy)) {
			out.write("updated".getBytes("UTF-8"));
		}
		ModernWebViewClient modern = (ModernWebViewClient) client;
		// null lets a request go to the engine untouched; with both flags off this holds even for
		// the shared preferences file.
		assertNull(modern.shouldInterceptRequest(web, secret));
		assertNull(modern.shouldInterceptRequest(web, StartTest.CONTENT));

		modern.setGuard(true);
		WebResourceResponse refused = modern.shouldInterceptRequest(web, secret);
		// Under guard the preferences file is refused with status 403 and loading it is
		// overridden, while the widget's own content passes.
		assertEquals(403, refused.getStatusCode());
		assertTrue(modern.shouldOverrideUrlLoading(web, secret));
		assertFalse(modern.shouldOverrideUrlLoading(web, StartTest.CONTENT));
		assertNull(modern.shouldInterceptRequest(web, StartTest.CONTENT));

		// With smartUpdate on, a widget URL is served from filesDir/smartupdate by file name,
		// ignoring the "?v=2" query. A file with no copy there, such as app.css, gives null.
		modern.setSmartUpdate(true);
		WebResourceResponse updated = modern.shouldInterceptRequest(web, StartTest.CONTENT + "?v=2");
		assertNotNull(updated);
		assertEquals("text/html", updated.getMimeType());
		assertEquals("updated", new Scanner(updated.getData(), "UTF-8").useDelimiter("\\A").next());
		assertNull(modern.shouldInterceptRequest(web, "file:///android_asset/widget/app.css"));
		// A copy is found under its name, not under the name encoded in the URL.
		File named = new File(copy.getParentFile(), "sale items.html");
		named.createNewFile();
		// The %20 is decoded to a space before the lookup, which is why the file named with a
		// space is found.
		assertNotNull(modern.shouldInterceptRequest(web, "file:///android_asset/widget/sale%20items.html"));
	}
}
