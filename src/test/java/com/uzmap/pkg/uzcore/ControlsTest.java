/*
 * Drives the app's native controls under Robolectric and checks what they do on screen. A toast
 * and a progress overlay are shown and left to time out under real view animations. A progress
 * bar's text placement is captured with a Canvas subclass. Console errors from the root page open
 * an error panel, date and time pickers take defaults from JSON, and the refresh header swaps its
 * texts. A picked contact is read through a content provider registered for the test, and each
 * test builds its own activity or root web view.
 */
package com.uzmap.pkg.uzcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.UzDatePicker;
import com.uzmap.pkg.uzcore.external.UzJsErrorAction;
import com.uzmap.pkg.uzcore.external.UzProgress;
import com.uzmap.pkg.uzcore.external.UzProgressBar;
import com.uzmap.pkg.uzcore.external.UzTimePicker;
import com.uzmap.pkg.uzcore.external.UzToast;
import com.uzmap.pkg.uzcore.external.layout.UZRefreshHeader;
import com.uzmap.pkg.uzcore.uzmodule.args.RefreshConfig;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

/** The native controls, shown in the running app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	/** Lets time pass frame by frame, the screen drawing each, so view animations run to their end. */
	static void frames(int ms) {
		// The end time comes from the simulated uptime, and each idle call advances it by 16 ms,
		// so frames(400) runs 25 steps (400 / 16 = 25), each running posted work and the draw that
		// moves animations on.
		long end = SystemClock.uptimeMillis() + ms;
		while (SystemClock.uptimeMillis() < end) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
		}
	}

	static TextView firstText(View v) {
		// Depth-first search from v that returns the first TextView found, or null if there is
		// none.
		return StartTest.find(v, TextView.class);
	}

	@Test
	public void toastAndProgressShowAndGo() {
		// Real view animations and draw traversals are off by default in Robolectric, and without
		// them the toast and progress animations never reach their end. The finally block turns
		// them off again so later tests in the same process keep the default.
		ShadowView.setUseRealViewAnimations(true);
		ShadowView.setUseRealDrawTraversals(true);
		try {
			showAndGo();
		} finally {
			ShadowView.setUseRealViewAnimations(false);
			ShadowView.setUseRealDrawTraversals(false);
		}
	}

	private void showAndGo() {
		Activity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		RelativeLayout parent = new RelativeLayout(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(parent);
		// The assertions bound the toast's life: it is still attached after 400 ms and has removed
		// itself from parent by 1400 ms in total.
		UzToast toast = UzToast.make(parent, "saved", 2, 500);
		toast.show();
		assertSame(parent, toast.getParent());
		frames(400);
		assertSame(parent, toast.getParent());
		frames(1000);
		assertNull(toast.getParent());

		UzProgress progress = new UzProgress(activity);
		progress.setAnimType(2);
		progress.setTitle("T");
		progress.setMsg("M");
		// The progress view is added to parent before show; after close and 500 ms of frames it
		// has detached itself.
		parent.addView(progress);
		progress.show();
		frames(500);
		assertEquals(View.VISIBLE, progress.getVisibility());
		progress.close();
		frames(500);
		assertNull(progress.getParent());

		UzProgressBar bar = new UzProgressBar(activity);
		bar.setProgress(42.5f);
		// Stays -1 unless drawText runs, so a bar that draws no text fails the assertion.
		final float[] top = { -1 };
		bar.draw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// y is the text baseline and ascent is negative, so y plus ascent is the top of
				// the glyphs; a result of 0 puts that top on the view's top edge.
				top[0] = y + paint.ascent();
			}
		});
		// The value's glyphs start at the view's top edge, not above it.
		assertEquals(0f, top[0], 0.01f);
	}

	@Test
	public void errorPanelAndPickers() throws Exception {
		// The shipped config.xml has debug on: a page's errors open the panel and add to it.
		UZWebView web = ArgsTest.rootWebView();
		Activity activity = (Activity) web.getContext();
		UZWebChromeClient chrome = (UZWebChromeClient) shadowOf(web).getWebChromeClient();
		// A WARNING opens no dialog; only ERROR messages reach the panel.
		chrome.onConsoleMessage(new ConsoleMessage("note", "a.js", 1, ConsoleMessage.MessageLevel.WARNING));
		assertNull(ShadowDialog.getLatestDialog());
		chrome.onConsoleMessage(new ConsoleMessage("first", "a.js", 2, ConsoleMessage.MessageLevel.ERROR));
		chrome.onConsoleMessage(new ConsoleMessage("second", "a.js", 3, ConsoleMessage.MessageLevel.ERROR));
		// Both errors go to the same panel, in order, each as "message (source:line)" followed by
		// a newline.
		UzJsErrorAction panel = (UzJsErrorAction) ShadowDialog.getLatestDialog();
		// Lets the dialog's show run to completion before it is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(panel.isShowing());
		View log = StartTest.find(panel.getWindow().getDecorView(), android.widget.ScrollView.class);
		assertEquals("first (a.js:2)\nsecond (a.js:3)\n", firstText(log).getText().toString());
		panel.exDismiss();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(panel.isShowing());
		// With debug off, the third error opens nothing: the latest dialog is still the panel
		// dismissed above, and it stays hidden.
		chrome.setDebug(false);
		chrome.onConsoleMessage(new ConsoleMessage("third", "a.js", 4, ConsoleMessage.MessageLevel.ERROR));
		assertSame(panel, ShadowDialog.getLatestDialog());
		assertFalse(panel.isShowing());

		UzDatePicker date = new UzDatePicker(activity, null, 2000, 0, 1);
		// Month 12 becomes index 11 because DatePicker months are zero-based. The assertions show
		// that day 40 leaves the picker on today's day of the month rather than on day 1 from the
		// constructor or on a clamped day.
		date.setDefault(new JSONObject("{\"year\":2020,\"month\":12,\"day\":40}"));
		DatePicker dp = date.getDatePicker();
		assertEquals(2020, dp.getYear());
		assertEquals(11, dp.getMonth());
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), dp.getDayOfMonth());
		UzTimePicker time = new UzTimePicker(activity, null, 10, 30);
		// Only the hour is given, and the saved state shows minute 0 rather than the 30 passed to
		// the constructor.
		time.setDefault(new JSONObject("{\"hour\":7}"));
		assertEquals(7, time.onSaveInstanceState().getInt("hour"));
		assertEquals(0, time.onSaveInstanceState().getInt("minute"));
	}

	@Test
	public void refreshHeaderTexts() {
		UZWebView web = ArgsTest.rootWebView();
		// The config's two texts and its color reach the header's TextView; '#ff0000' arrives as
		// opaque red, 0xffff0000.
		web.setRefreshHeaderInfo(new RefreshConfig(ArgsTest.a("{'textDown':'Pull','textUp':'Let go','textColor':'#ff0000'}"), web));
		UZRefreshHeader header = StartTest.find((View) web.getParent(), UZRefreshHeader.class);
		assertEquals(View.VISIBLE, header.getVisibility());
		TextView text = firstText(header);
		assertEquals("Pull", text.getText().toString());
		assertEquals(0xffff0000, text.getCurrentTextColor());
		header.showUptext();
		assertEquals("Let go", text.getText().toString());
		// The loading text is not one of the configured texts: the header shows its own fixed
		// string.
		header.showLoadingText();
		assertEquals("刷新中", text.getText().toString());
	}

	@Test
	public void contactIsRead() {
		// Registers Contacts under the contacts authority, so the query made by parseContact
		// reaches it.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		Activity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		Intent picked = new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/5"));
		JSONObject c = UZCompat.parseContact(activity, picked);
		// Row 5 exists and gives status true with name and phone; id 6 matches no row and gives
		// status false.
		assertEquals("{\"status\":true,\"name\":\"Ann\",\"phone\":\"555-0100\"}", c.toString());
		c = UZCompat.parseContact(activity, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/6")));
		assertFalse(c.optBoolean("status"));
	}

	/** The phone rows a picker hands back: one row, id 5. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores uri and selection and echoes the requested projection. It adds one row only when
		 * the first selection argument is "5", and MatrixCursor.addRow needs that projection to
		 * have exactly three columns for the three values.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if ("5".equals(args[0])) {
				c.addRow(new Object[] {5, "Ann", "555-0100"});
			}
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
