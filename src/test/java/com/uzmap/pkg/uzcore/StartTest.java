/*
 * Launches EntranceActivity through Robolectric as the system would, and checks what start-up
 * produces. The widget sits under a startup page until the root page finishes, and back at the
 * root asks before exiting. The shipped config reaches the widget info, and a failed resource
 * lookup shows an error instead of a widget. Also holds find, a depth-first view search, and dump,
 * a view tree printer; the other test classes use both.
 */
package com.uzmap.pkg.uzcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.external.layout.RootLayout;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;


/**
 * The app's start: EntranceActivity launched as the system would. Each run prints the view tree
 * that is on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * The URL the root page loads, shared with WebHelpersTest and WindowsTest.
	 */
	static final String CONTENT = "file:///android_asset/widget/index.html";

	@Test
	public void startShowsSplashUntilTheRootPageFinishes() {
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		RootLayout root = (RootLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.print(dump(root, ""));
		// The widget is child 0 and the startup page child 1, so the splash is drawn over the
		// widget until it is removed.
		assertTrue(root.getChildAt(0) instanceof UZHybridWidget);
		assertTrue(root.getChildAt(1) instanceof UZStartupPage);
		UZWebView web = find(root, UZWebView.class);
		assertEquals(CONTENT, shadowOf(web).getLastLoadedUrl());

		// The web engine reports the page's end.
		shadowOf(web).getWebViewClient().onPageFinished(web, CONTENT);
		UZStartupPage page = find(root, UZStartupPage.class);
		// onPageFinished starts a fade on the startup page; the page is removed only after the
		// fade's end.
		assertTrue(page.getAnimation() instanceof AlphaAnimation);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Robolectric plays the fade but, unlike a device's drawing, does not call the view's
		// onAnimationEnd: call it as the view system would.
		page.onAnimationEnd();
		// The removal is posted, so the looper must run once more before the page is gone from the
		// tree.
		ShadowLooper.idleMainLooper();
		assertNull(find(root, UZStartupPage.class));
		System.out.print(dump(root, ""));
	}

	@Test
	public void backAtTheRootAsksBeforeExit() {
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		activity.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(UZResources.exit_app_title, shadowOf(dialog).getTitle());
		assertEquals(UZResources.exit_app_msg, shadowOf(dialog).getMessage());
		// The negative button keeps the activity running; the positive one below finishes it.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void configReachesTheWidgetInfo() {
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		UZWidgetInfo info = find(activity.findViewById(android.R.id.content), UZHybridWidget.class).getWidgetInfo();
		// All of these come from the shipped config: debug on, guard off, a white frame
		// background, the push feature's key parameter, and network permitted but camera not.
		assertEquals("A0000000000001", info.id);
		assertEquals(CONTENT, info.content);
		assertTrue(info.debug);
		assertFalse(info.guard);
		assertEquals(Color.WHITE, info.getFrameBackgroundColor());
		assertEquals("push-key", info.getFeature("push").params.get("key"));
		assertTrue(info.checkPermission("network"));
		assertFalse(info.checkPermission("camera"));
	}

	@Test
	@Config(application = BrokenApp.class)
	public void aMissingResourceShowsTheErrorAndStartsNoWidget() {
		// BrokenApp makes the splash image look missing, so start-up shows the error dialog and
		// never adds a widget.
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(UZResources.app_error_title, shadowOf(dialog).getTitle());
		assertEquals(UZResources.app_error_msg, shadowOf(dialog).getMessage());
		assertNull(find(activity.findViewById(android.R.id.content), UZHybridWidget.class));
	}

	/** The app with its splash image taken away. */
	public static class BrokenApp extends UZApplication {
		private Resources hiding;

		@Override
		public Resources getResources() {
			// Built once and cached, so every caller gets the same Resources, sharing the real
			// ones' assets, metrics and configuration.
			if (hiding == null) {
				Resources base = super.getResources();
				hiding = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public int getIdentifier(String name, String defType, String defPackage) {
						// 0 is the platform's not-found answer for getIdentifier, so only the
						// splash lookup fails and every other name resolves as usual.
						return "uz_splash_bg".equals(name) ? 0 : super.getIdentifier(name, defType, defPackage);
					}
				};
			}
			return hiding;
		}
	}

	/**
	 * Pre-order and depth-first: the view itself is tested first, then each child in index order,
	 * and the first match wins. In a tree holding two web views, the one under the earlier child
	 * is returned; null means no match.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * One line per view, indented two more spaces per level, with " (hidden)" added for INVISIBLE
	 * or GONE.
	 */
	static String dump(View view, String indent) {
		StringBuilder sb = new StringBuilder(indent + view.getClass().getSimpleName()
				+ (view.getVisibility() == View.VISIBLE ? "" : " (hidden)") + "\n");
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(dump(((ViewGroup) view).getChildAt(i), indent + "  "));
			}
		}
		return sb.toString();
	}
}
