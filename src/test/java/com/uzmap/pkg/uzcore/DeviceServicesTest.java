/*
 * Exercises the device services reached through the root web view's module manager, using
 * Robolectric shadows in place of hardware. Media playback and recording run against a registered
 * media source, and posted notifications are read back from the shadow notification manager.
 * Sensors are started per type, with their callbacks read from the last evaluated script. The
 * shake detector is fed accelerometer readings spaced out in real time. Sensors come only from the
 * shadow sensor manager, so a type must be added there before a start can succeed.
 */
package com.uzmap.pkg.uzcore;

import static com.uzmap.pkg.uzcore.ArgsTest.a;
import static com.uzmap.pkg.uzcore.WebHelpersTest.event;
import static com.uzmap.pkg.uzcore.WebHelpersTest.last;
import static com.uzmap.pkg.uzcore.WebHelpersTest.sensors;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;

import com.uzmap.pkg.uzcore.external.device.MediaService;
import com.uzmap.pkg.uzcore.external.device.PlayListener;
import com.uzmap.pkg.uzcore.external.device.SensorService;
import com.uzmap.pkg.uzcore.external.device.ShakeListener;
import com.uzmap.pkg.uzcore.external.device.ShakeService;
import com.uzmap.pkg.uzcore.uzmodule.ModuleManager;
import com.uzmap.pkg.uzcore.uzmodule.args.JsonArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.NotificationContext;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/** The device services a page reaches through its web view's ModuleManager. */
@RunWith(RobolectricTestRunner.class)
public class DeviceServicesTest {

	@Test
	public void mediaPlaysAndRecords() {
		UZWebView web = ArgsTest.rootWebView();
		MediaService media = web.getModuleManager().getMediaService();
		String song = new File(web.getContext().getFilesDir(), "song.amr").getPath();
		// ShadowMediaPlayer plays only sources it has info for. This registers the path with a
		// 1000 ms duration, so idling for 1100 ms passes the end and fires onCompletion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final StringBuilder told = new StringBuilder();
		media.setPlayListener(new PlayListener() {
			public void onError() { told.append("error"); }
			public void onCompletion() { told.append("done"); }
		});
		assertTrue(media.startPlaying(song));
		// A second start while already playing returns false; once playback has completed, a start
		// succeeds again.
		assertFalse(media.startPlaying(song));
		ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals("done", told.toString());
		assertTrue(media.startPlaying(song));

		File rec = new File(web.getContext().getFilesDir(), "rec/voice.amr");
		// Recording creates the missing rec directory. Stopping right away reports a duration of
		// 0.
		media.startRecording(rec.getPath());
		assertTrue(rec.getParentFile().isDirectory());
		assertEquals(rec.getPath(), media.getRecordPath());
		media.stopRecording();
		assertEquals(0, media.getRecordDuration());
	}

	@Test
	public void notificationIsPosted() {
		UZWebView web = ArgsTest.rootWebView();
		// The vibrate array reaches the notification's pattern unchanged, and a content intent is
		// always attached.
		web.getModuleManager().getNotifyService().notification(new NotificationContext(
				a("{'notify':{'title':'Hi','content':'Body'},'vibrate':[100,300]}"), web));
		NotificationManager nm = (NotificationManager) web.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		Notification n = all.get(0);
		assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertArrayEquals(new long[] {100, 300}, n.vibrate);
		assertTrue(n.contentIntent != null);

		// Without the notify flag it still carries the small icon the platform asks for.
		web.getModuleManager().getNotifyService().notification(new NotificationContext(a("{'sound':'x'}"), web));
		// The second post sits at index 1, so the manager keeps both notifications.
		assertTrue(shadowOf(nm).getAllNotifications().get(1).getSmallIcon() != null);
	}

	@Test
	public void sensorsStartReportAndStop() {
		UZWebView web = ArgsTest.rootWebView();
		ModuleManager modules = web.getModuleManager();
		SensorService service = modules.getSensorService();
		// No sensors have been added yet, so type 0 cannot start and returns false.
		assertFalse(service.startSensor(0, -1, new JsonArgs(a("{}"), web)));
		int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PROXIMITY};
		for (int t : types) {
			sensors(web).addSensor(ShadowSensor.newInstance(t));
		}
		// Types 0 to 3 use the four sensors in the order of types, and type 4 also listens on the
		// magnetic field sensor. Each pass swaps the 7 in the call for 40 + i, so the callback id
		// tells which start reported. Only type 3's reading reports proximity true, and stopping
		// sends one last callback with null data and true.
		for (int i = 0; i <= 4; i++) {
			String id = "" + (40 + i);
			assertTrue("type " + i, service.startSensor(i, -1, new JsonArgs(a("{}").replace("7", id), web)));
			int t = i < 4 ? types[i] : Sensor.TYPE_MAGNETIC_FIELD;
			sensors(web).sendSensorEventToListeners(event(t, 0.5f, 2, 3));
			String s = last(web);
			assertTrue(s, s.startsWith("window.uzcallback && uzcallback(" + id + ", {\"x\":"));
			assertTrue(s, s.contains(i == 3 ? "\"proximity\":true" : "\"proximity\":false"));
			service.stopSensor(i);
			assertEquals("window.uzcallback && uzcallback(" + id + ", null, null, true);", last(web));
		}
		// Every started type was stopped, so no listener is left registered.
		assertTrue(sensors(web).getListeners().isEmpty());
		assertTrue(service.startSensor(1, 50, new JsonArgs(a("{}"), web)));
		// Destroying the web view unregisters the sensor still running, here type 1.
		web.destroy();
		assertTrue(sensors(web).getListeners().isEmpty());
	}

	@Test
	public void shakeAboveTheThreshold() throws Exception {
		UZWebView web = ArgsTest.rootWebView();
		sensors(web).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShakeService shake = new ShakeService();
		final int[] count = {0};
		shake.setOnShakeListener(new ShakeListener() {
			public void onShake() { count[0]++; }
		});
		shake.start();
		// The 100 ms sleeps put real time, not looper time, between the readings.
		sensors(web).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.8f));
		Thread.sleep(100);
		// A gentle move: at most 20 per 100 ms.
		sensors(web).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 1, 0, 9.8f));
		assertEquals(0, count[0]);
		Thread.sleep(100);
		// A jump of 60 in x and 20 in y about 100 ms after the last reading counts as exactly one
		// shake; the change of 1 before it counted as none.
		sensors(web).sendSensorEventToListeners(event(Sensor.TYPE_ACCELEROMETER, 60, 20, 9.8f));
		assertEquals(1, count[0]);
		// stop unregisters the accelerometer listener.
		shake.stop();
		assertTrue(sensors(web).getListeners().isEmpty());
	}
}
