/*
 * Runs the app's window stack the way the running app would. The root page is finished by hand,
 * and windows are opened through the engine's execute; each window's page is finished the same
 * way. The tests cover hiding until a page finishes, reuse by name, close, swap, back, the sliding
 * window, and calls held until start-up. They also cover page events, the loading indicator, pull
 * to refresh, transitions, the float box, snapshots and open/close animation pairs. Shared state
 * lives in fields that start fills, so each test calls start first.
 */
package com.uzmap.pkg.uzcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.external.UzProgress;
import com.uzmap.pkg.uzcore.external.layout.UZFloatBox;
import com.uzmap.pkg.uzcore.external.layout.UZRefreshHeader;
import com.uzmap.pkg.uzcore.uzmodule.args.AnimationArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameScriptContext;
import com.uzmap.pkg.uzcore.uzmodule.args.JsonArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.RefreshConfig;
import com.uzmap.pkg.uzcore.uzmodule.args.SlideArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.SlideTypeArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.WebViewModeContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * Windows of the running app: the root page is finished as the web engine would, windows are
 * opened through the engine's execute, and their pages finished the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

	/**
	 * Filled by start and valid only after it; each test gets fresh values from a newly built
	 * activity.
	 */
	ActivityController<EntranceActivity> ctl;
	EntranceActivity act;
	UZHybridWidget widget;
	UZWebView rootWeb;
	HybridWindowBase rootWin;
	UZHybridEngine engine;

	/**
	 * With false the root page is left unfinished, which shows what engine calls do before
	 * start-up completes.
	 */
	void start(boolean finishRoot) {
		ctl = Robolectric.buildActivity(EntranceActivity.class).setup();
		act = ctl.get();
		widget = StartTest.find(act.findViewById(android.R.id.content), UZHybridWidget.class);
		rootWeb = web(widget);
		rootWin = rootWeb.getHybridWin();
		engine = rootWin.engine;
		if (finishRoot) {
			finish(rootWeb);
		}
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static void finish(UZWebView wv) {
		// Reports the end of whatever URL was loaded last, then idles 1 s so window transitions
		// run to their end.
		wv.dispatchPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
		idle(1000);
	}

	static UZWebView web(View v) {
		return StartTest.find(v, UZWebView.class);
	}

	/**
	 * The last loaded URL, not the last script, unlike the helper of the same name in
	 * WebHelpersTest.
	 */
	static String last(UZWebView wv) {
		return shadowOf(wv).getLastLoadedUrl();
	}

	static String js(UZWebView wv) {
		return shadowOf(wv).getLastEvaluatedJavascript();
	}

	/** Call JSON as a page sends it, with ' for ". */
	static String a(String opts) {
		// Wraps opts under arg with cbId 7, so callbacks for calls built here report with id 7;
		// for example {'x':1} becomes {"cbId":7,"arg":{"x":1}}.
		return "{\"cbId\":7,\"arg\":" + opts.replace('\'', '"') + "}";
	}

	/**
	 * open is passed through to the context: true for open calls here, false for switch, swap and
	 * close-by-name.
	 */
	FrameBaseContext args(String opts, boolean open) {
		return new FrameBaseContext(a(opts), rootWeb, open);
	}

	UZHybridWindow open(String name, String url) {
		// After execute the window exists but stays hidden until its page finishes, so it is
		// finished before being returned.
		engine.execute(args("{'name':'" + name + "','url':'" + url + "'}", true));
		UZHybridWindow w = (UZHybridWindow) widget.findWindow(name);
		finish(web(w));
		return w;
	}

	static void listen(UZWebView wv, String event, int cbId) {
		wv.addJsEventListener(new WebViewModeContext("{\"cbId\":" + cbId + ",\"arg\":{\"name\":\"" + event + "\"}}", wv));
	}

	/** The end of a view animation, as the view system's drawing reports it. */
	static void animEnd(View v) throws Exception {
		// View.onAnimationEnd is protected, so reflection calls it as drawing would; the 100 ms
		// idle then runs the work it posts.
		Method m = View.class.getDeclaredMethod("onAnimationEnd");
		m.setAccessible(true);
		m.invoke(v);
		idle(100);
	}

	static MotionEvent touch(int action, int y) {
		// Down time and event time are both now, and x is fixed at 50, so only y changes between
		// events.
		long t = SystemClock.uptimeMillis();
		return MotionEvent.obtain(t, t, action, 50, y, 0);
	}

	@Test
	public void openAddsHiddenAndShowsOnPageFinish() {
		start(true);
		listen(rootWeb, "viewdisappear", 5);
		engine.execute(args("{'name':'w1','url':'w1.html'}", true));
		UZHybridWindow w1 = (UZHybridWindow) widget.findWindow("w1");
		idle(1000);
		// The new window is added invisible, loads its URL and inherits the root's state.
		assertEquals(View.INVISIBLE, w1.getVisibility());
		assertEquals("w1.html", last(web(w1)));
		assertEquals(rootWin.getInheritableState(), w1.getInheritableState());
		finish(web(w1));
		// Once its page finishes, w1 is shown, the root is detached from the widget, and the root
		// page gets viewdisappear (5).
		assertEquals(View.VISIBLE, w1.getVisibility());
		assertNull(rootWin.getParent());
		assertTrue(js(rootWeb).startsWith("window.uzcallback && uzcallback(5,"));

		// With delay 300 the window is still hidden at 100 ms; by 1100 ms it is shown and w1 is
		// detached.
		engine.execute(args("{'name':'w2','url':'http://localhost/w2','delay':300}", true));
		idle(100);
		assertEquals(View.INVISIBLE, widget.findWindow("w2").getVisibility());
		idle(1000);
		assertEquals(View.VISIBLE, widget.findWindow("w2").getVisibility());
		assertNull(w1.getParent());
	}

	@Test
	public void openingANameThatExistsReusesItsWindow() {
		start(true);
		UZHybridWindow w1 = open("w1", "a.html");
		UZHybridWindow w2 = open("w2", "b.html");
		UZWebView wv = web(w1);
		// Moves w1 to another URL, so a repeat open that does not reload is visible.
		wv.loadUrl("about:blank");
		engine.execute(args("{'name':'w1','url':'a.html'}", true));
		idle(1000);
		// Opening w1 again brings it to the top and removes w2 above it without reloading.
		// reload:true loads the URL again, and a different URL loads that one; the same window
		// object is kept throughout.
		assertSame(w1, widget.getChildAt(widget.getChildCount() - 1));
		assertNull(w2.getParent());
		assertEquals("about:blank", last(wv));
		engine.execute(args("{'name':'w1','url':'a.html','reload':true}", true));
		assertEquals("a.html", last(wv));
		engine.execute(args("{'name':'w1','url':'c.html'}", true));
		assertEquals("c.html", last(wv));
		assertSame(w1, widget.findWindow("w1"));
	}

	@Test
	public void closeAnimatesBackRemovesNamedOrEndsAtRoot() {
		start(true);
		UZHybridWindow w1 = open("w1", "a.html");
		UZHybridWindow w2 = open("w2", "b.html");
		UZWebView wv2 = web(w2);
		// A null context closes w2 itself: w1 is shown again, and w2 is removed with its web view
		// destroyed.
		widget.switchWindow(w2, null);
		idle(1000);
		assertSame(widget, w1.getParent());
		assertEquals(View.VISIBLE, w1.getVisibility());
		assertNull(widget.findWindow("w2"));
		assertNull(w2.getParent());
		assertTrue(wv2.destroyed());

		UZHybridWindow w3 = open("w3", "c.html");
		UZWebView wv1 = web(w1);
		// With a name, w1 below the top is removed at once with no animation and its web view
		// destroyed, while w3 stays.
		widget.switchWindow(w3, args("{'name':'w1'}", false));
		assertNull(w1.getAnimation());
		assertNull(widget.findWindow("w1"));
		assertNull(w1.getParent());
		assertTrue(wv1.destroyed());
		assertSame(w3, widget.findWindow("w3"));

		// Closing by the name root finishes the activity.
		widget.switchWindow(w3, args("{'name':'root'}", false));
		assertTrue(act.isFinishing());
	}

	@Test
	public void swapMakesTheNamedWindowCurrentAndDropsThoseAbove() {
		start(true);
		UZHybridWindow w1 = open("w1", "a.html");
		UZHybridWindow w2 = open("w2", "b.html");
		UZHybridWindow w3 = open("w3", "c.html");
		UZWebView wv2 = web(w2);
		// Swapping to w1 drops w2 and w3 above it; w3 ends hidden and detached, and w2's web view
		// is destroyed.
		widget.swapWindow(w3, args("{'name':'w1'}", false));
		idle(1000);
		assertEquals(View.VISIBLE, w1.getVisibility());
		assertEquals(View.INVISIBLE, w3.getVisibility());
		assertNull(w3.getParent());
		assertNull(widget.findWindow("w2"));
		assertNull(widget.findWindow("w3"));
		assertTrue(wv2.destroyed());
		assertSame(w1, widget.findWindow("w1"));
	}

	@Test
	public void backWalksHistoryThenClosesThenAsks() {
		start(true);
		UZHybridWindow w1 = open("w1", "a.html");
		UZWebView wv = web(w1);
		// While the page can go back, back walks its history once and keeps the window. Without
		// history, back closes w1 and the root returns, and no dialog appears until back is
		// pressed at the root.
		shadowOf(wv).setCanGoBack(true);
		act.onBackPressed();
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertSame(w1, widget.findWindow("w1"));
		shadowOf(wv).setCanGoBack(false);
		act.onBackPressed();
		idle(1000);
		assertNull(widget.findWindow("w1"));
		assertSame(widget, rootWin.getParent());
		assertNull(ShadowDialog.getLatestDialog());
		act.onBackPressed();
		assertEquals(UZResources.exit_app_title, shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void slidingWindowLoadsTwoPanesAndSlides() {
		start(true);
		// The two panes become children 0 and 1 of the sliding window, which replaces the root on
		// screen.
		widget.openSlidingWindow(rootWin, rootWeb, new SlideArgs(a("{'firstPane':{'name':'p1','url':'p1.html'},"
				+ "'secondPane':{'name':'p2','url':'p2.html'},'overhangSize':40}"), rootWeb));
		idle(1000);
		SlidingWindow sw = (SlidingWindow) widget.findWindow("slidingWindow");
		UZHybridWindow p1 = (UZHybridWindow) sw.getChildAt(0);
		UZHybridWindow p2 = (UZHybridWindow) sw.getChildAt(1);
		assertEquals("p1.html", last(web(p1)));
		assertEquals("p2.html", last(web(p2)));
		assertEquals(View.VISIBLE, sw.getVisibility());
		assertNull(rootWin.getParent());

		widget.setSlidingType(rootWin, rootWeb, new SlideTypeArgs(a("{'type':'right'}"), rootWeb));
		// In mode 0 with type right, p2 moves left by the width minus the 40 dp overhang; with a
		// 480 px width and 40 dp equal to 40 px, that is -440.
		sw.setPaneMode(0);
		assertEquals(-(sw.getWidth() - UZCoreUtil.dipToPix(40)), p2.getTranslationX(), 0.5f);
		// Closing the pane animates p2 back to 0.
		widget.closeSlidingPane(rootWin, rootWeb);
		idle(1000);
		assertEquals(0f, p2.getTranslationX(), 0f);
	}

	@Test
	public void scriptsAndResetWindowBeforeAndAfterStartup() {
		start(false);
		// Before the root page finishes, execute is held and w1 does not exist yet. Finishing the
		// root runs it, and after start-up execute opens a window immediately.
		engine.execute(args("{'name':'w1','url':'a.html'}", true));
		assertNull(widget.findWindow("w1"));
		finish(rootWeb);
		HybridWindowBase w1 = widget.findWindow("w1");
		assertNotNull(w1);
		engine.execute(args("{'name':'w2','url':'b.html'}", true));
		assertNotNull(widget.findWindow("w2"));

		// A script sent to w1 by name is evaluated in w1's web view after the looper runs.
		widget.execModule(rootWeb, new FrameScriptContext(a("{'name':'w1','script':'go(1)'}"), rootWeb));
		idle(100);
		assertEquals("go(1)", js(web(w1)));
	}

	@Test
	public void windowEventsReachThePage() throws Exception {
		start(true);
		// Callback ids are index + 1: pause 1, resume 2, offline 3, online 4, keyback 5,
		// viewappear 6, error 7.
		String[] events = { "pause", "resume", "offline", "online", "keyback", "viewappear", "error" };
		for (int i = 0; i < events.length; i++) {
			listen(rootWeb, events[i], i + 1);
		}
		// The activity's pause and resume reach the page as events 1 and 2.
		ctl.pause();
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(1,"));
		ctl.resume();
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(2,"));

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connectivity broadcast with no active network reports offline (3); one with Wi-Fi
		// connected reports online (4).
		shadowOf(cm).setActiveNetworkInfo(null);
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(3,"));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		act.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(4,"));

		// With a keyback listener, back goes to the page as event 5 and no exit dialog is shown.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		act.onBackPressed();
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(5,"));
		assertNull(ShadowDialog.getLatestDialog());

		// A load error reports its description in the error callback (7).
		shadowOf(rootWeb).getWebViewClient().onReceivedError(rootWeb, -2, "host lookup", StartTest.CONTENT);
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(7,") && js(rootWeb).contains("host lookup"));

		UZHybridWindow w1 = open("w1", "a.html");
		// Closing w1 brings the root back, and its page gets viewappear (6).
		widget.switchWindow(w1, null);
		idle(1000);
		assertTrue(js(rootWeb).contains("uzcallback(6,"));
	}

	@Test
	public void loadingIndicatorFromPageStartToFinishOrDownload() throws Exception {
		start(true);
		engine.execute(args("{'name':'w1','url':'a.html','showProgress':true}", true));
		HybridWindowBase w1 = widget.findWindow("w1");
		UZWebView wv = web(w1);
		// On the first pass the window is still hidden, so the indicator sits in the widget over
		// the root, and the page finish ends it. On the second pass the window is shown, so the
		// indicator is inside w1, and a download start ends it. Either way the indicator is
		// removed after its animation ends.
		for (int i = 0; i < 2; i++) {
			wv.dispatchPageStarted(wv, "a.html");
			// Until its first page finishes, the window is hidden: the indicator is over the root.
			UzProgress p = StartTest.find(i == 0 ? widget : w1, UzProgress.class);
			assertTrue(p.isShown());
			if (i == 0) {
				wv.dispatchPageFinished(wv, "a.html");
			} else {
				wv.onDownloadStart("http://localhost/f.zip", "ua", null, "application/zip", 10);
			}
			animEnd(p);
			assertNull(StartTest.find(widget, UzProgress.class));
		}
	}

	@Test
	public void pullToRefresh() {
		start(true);
		// The refresh callback comes back with cbId 9.
		rootWeb.setRefreshHeaderInfo(new RefreshConfig("{\"cbId\":9,\"arg\":{}}", rootWeb));
		UZHybridView hv = (UZHybridView) rootWeb.getParent();
		assertEquals(View.VISIBLE, StartTest.find(hv, UZRefreshHeader.class).getVisibility());
		// as the parent hands a drag the web view started over to the hybrid view
		hv.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		// A 30 px downward move after the down makes the hybrid view take over the drag.
		assertTrue(hv.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 130)));
		// The header text switches between its two fixed strings as the drag passes a threshold
		// between y 400 and 410.
		hv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
		TextView text = StartTest.find(StartTest.find(hv, UZRefreshHeader.class), TextView.class);
		assertEquals("拖动刷新", text.getText().toString());
		hv.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 410));
		assertEquals("释放刷新", text.getText().toString());
		// Releasing past the threshold fires callback 9 and holds the header open (negative
		// scrollY). Load done resets the text, and the scroller returns to 0 after idling.
		hv.onTouchEvent(touch(MotionEvent.ACTION_UP, 410));
		idle(100);
		assertTrue(js(rootWeb).contains("uzcallback(9,"));
		assertTrue(hv.getScrollY() < 0);
		rootWeb.refreshHeaderLoadDone();
		assertEquals("拖动刷新", text.getText().toString());
		idle(1000);
		// computeScroll is called by hand to apply the scroller's position, as drawing would.
		hv.computeScroll();
		assertEquals(0, hv.getScrollY());
	}

	@Test
	public void transitionPlaysAndMovesTheLayout() throws Exception {
		start(true);
		UZHybridView hv = (UZHybridView) rootWeb.getParent();
		// A 30 by 20 dp translation that, once ended, is taken into the layout margins; the
		// completion callback uses cbId 7 from a.
		rootWeb.startTransition(new AnimationArgs(a("{'type':'translation','translation':{'x':30,'y':20},'duration':100}"), rootWeb));
		idle(500);
		animEnd(hv);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) hv.getLayoutParams();
		assertEquals(UZCoreUtil.dipToPix(30), lp.leftMargin);
		assertEquals(UZCoreUtil.dipToPix(20), lp.topMargin);
		assertTrue(js(rootWeb).contains("uzcallback(7,"));
	}

	@Test
	public void floatBoxShowsOnceClicksAndHides() {
		start(true);
		ShadowWindowManagerImpl wm = Shadow.extract(act.getWindowManager());
		JsonArgs box = new JsonArgs(a("{'iconPath':'widget://none.png'}"), rootWeb);
		// Showing the box twice still adds only one view to the window manager. Clicking it
		// finishes the activity, and hiding it removes the view.
		engine.showFloatBox(box, widget.getWidgetInfo());
		engine.showFloatBox(box, widget.getWidgetInfo());
		UZFloatBox fb = null;
		int n = 0;
		for (View v : wm.getViews()) {
			if (v instanceof UZFloatBox) {
				fb = (UZFloatBox) v;
				n++;
			}
		}
		assertEquals(1, n);
		fb.performClick();
		assertTrue(act.isFinishing());
		engine.hideFloatBox();
		assertTrue(!wm.getViews().contains(fb));
	}

	@Test
	public void snapshotHasTheWidgetsSize() {
		start(true);
		// The snapshot has the widget's width and height.
		Bitmap b = engine.getSnapshot();
		assertEquals(widget.getWidth(), b.getWidth());
		assertEquals(widget.getHeight(), b.getHeight());
	}

	/** x offset of a 100 px wide window at time ms of anim */
	static float dx(Animation anim, long ms) {
		// Initializes against a 100 by 100 view and parent, so relative translations resolve
		// against 100 px. It starts at 0, so ms is the elapsed time, and reads the x translation
		// out of the matrix.
		anim.initialize(100, 100, 100, 100);
		anim.setStartTime(0);
		Transformation t = new Transformation();
		anim.getTransformation(ms, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_X];
	}

	@Test
	public void aCloseKeepingItsSettingPlaysTheOpenBackwards() {
		// A second argument of -1 maps FROM_LEFT to back and leaves back unchanged; any other
		// value, such as FROM_TOP, is used in its place.
		int back = AnimUtils.resolveSubType(AnimUtils.FROM_LEFT, -1);
		assertEquals(back, AnimUtils.resolveSubType(back, -1));
		assertEquals(AnimUtils.FROM_TOP, AnimUtils.resolveSubType(AnimUtils.FROM_LEFT, AnimUtils.FROM_TOP));
		AnimPair open = AnimUtils.createAnimPair(AnimUtils.MOVEIN, AnimUtils.FROM_LEFT, 300);
		AnimPair close = AnimUtils.createAnimPair(AnimUtils.MOVEIN, back, 300);
		assertFalse(open.hideOnTop);
		assertTrue(close.hideOnTop);
		// Opening from the left: the shown window starts at -100 and the hidden one ends at 0.
		// Closing with back: the hidden window ends at -100 and the shown one starts at 0.
		// hideOnTop is set only for the close.
		assertEquals(-100f, dx(open.showAnim, 0), 0.5f);
		assertEquals(0f, dx(open.hideAnim, 300), 0.5f);
		assertEquals(-100f, dx(close.hideAnim, 300), 0.5f);
		assertEquals(0f, dx(close.showAnim, 0), 0.5f);
		AnimPair push = AnimUtils.createAnimPair(AnimUtils.PUSH, AnimUtils.resolveSubType(AnimUtils.FROM_RIGHT, -1), 300);
		// A push moves both windows: the incoming one starts at -100 and the outgoing one ends at
		// +100.
		assertEquals(-100f, dx(push.showAnim, 0), 0.5f);
		assertEquals(100f, dx(push.hideAnim, 300), 0.5f);
	}
}
