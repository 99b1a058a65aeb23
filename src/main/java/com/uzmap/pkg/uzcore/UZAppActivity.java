/*
 * Builds the whole screen in onCreate: a RootLayout holding the root UZHybridWidget with the
 * startup page above it, an engine wired to that widget through a controller, and a receiver that
 * keeps the engine's network state current. The other lifecycle callbacks, keys and back presses
 * reach the engine only when onCreate got that far; engine stays null when resources fail to load.
 * Widget settings come from a pull parse of the packaged config.xml.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.KeyEvent;

import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.UzJsErrorAction;
import com.uzmap.pkg.uzcore.external.layout.RootLayout;
import com.uzmap.pkg.uzkit.analysis.UZAnalysis;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * The program's start: reads the widget from assets/widget/config.xml and shows its root window
 * under the startup page, then hands lifecycle, key, back and network events to the engine.
 */
public class UZAppActivity extends Activity {

	private static final String WIDGET_DIR = "widget/";
	private static final String ASSET_URL = "file:///android_asset/";

	/**
	 * Tied to the main looper, so runOnUiThread with a delay always posts to the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private RootLayout rootLayout;
	private UZStartupPage startupPage;
	private UZHybridEngine engine;
	private BroadcastReceiver networkReceiver;
	private UzJsErrorAction jsErrorAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UZBootConfig.createInstance(this);
		if (!UZResources.init(this)) {
			showAppError();
			// Returning here leaves engine, rootLayout and the receiver null, and later callbacks
			// check for that.
			return;
		}
		UZWidgetInfo info = loadWidgetInfo();

		rootLayout = new RootLayout(this);
		setContentView(rootLayout);

		UZHybridWidget rootWidget = new UZHybridWidget(this, info);
		rootWidget.addFlag(2);
		rootLayout.addView(rootWidget, UZCompat.FLP(UZCompat.FILL, UZCompat.FILL));
		startupPage = new UZStartupPage(this);
		// The startup page is added after the widget, so it is drawn over it until
		// removeStartupPage takes it away.
		rootLayout.addView(startupPage, UZCompat.FLP(UZCompat.FILL, UZCompat.FILL));

		engine = new UZHybridEngine(this);
		engine.setController(new UZHybridController(this, rootWidget));
		rootWidget.attachEngine(engine);
		// loadContent runs after attachEngine, so the widget already has its engine when its pages
		// start loading.
		rootWidget.loadContent();

		// The state is read once here; after that, only the receiver updates it.
		engine.setConnected(UZCoreUtil.getConnectedType() != 0);
		networkReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int type = UZCoreUtil.getConnectedType();
				// The shared boot config's connection type (0 none, 1 mobile, 2 wifi) is updated
				// as well, before the engine is told.
				UZBootConfig.get().connectionType = type;
				engine.setConnected(type != 0);
			}
		};
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Reads config.xml: the widget's id, version, name, content, preferences, features with their
	 * params, and permissions.
	 */
	private UZWidgetInfo loadWidgetInfo() {
		UZWidgetInfo info = new UZWidgetInfo();
		// widgetPath is set before parsing, so it holds even when the file cannot be read.
		info.widgetPath = ASSET_URL + WIDGET_DIR + "config.xml";
		try {
			InputStream in = getAssets().open(WIDGET_DIR + "config.xml");
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				// Remembers the last feature tag so each following param is added to that feature;
				// a param before any feature is added under null.
				String feature = null;
				// Only start tags are looked at and nesting is not checked, so each tag is
				// recognised wherever it sits.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event != XmlPullParser.START_TAG) {
						continue;
					}
					String tag = parser.getName();
					if ("widget".equals(tag)) {
						info.id = parser.getAttributeValue(null, "id");
						info.version = parser.getAttributeValue(null, "version");
					} else if ("name".equals(tag)) {
						info.name = parser.nextText();
					} else if ("description".equals(tag)) {
						info.description = parser.nextText();
					} else if ("author".equals(tag)) {
						// The attributes are read before nextText, which moves the parser on to
						// the end tag.
						info.authorEmail = parser.getAttributeValue(null, "email");
						info.authorHref = parser.getAttributeValue(null, "href");
						info.author = parser.nextText();
					} else if ("content".equals(tag)) {
						// The src is relative to the widget folder; for example, "index.html"
						// gives the asset URL of widget/index.html.
						info.content = ASSET_URL + WIDGET_DIR + parser.getAttributeValue(null, "src");
					} else if ("preference".equals(tag)) {
						info.addPreference(parser.getAttributeValue(null, "name"),
								parser.getAttributeValue(null, "value"));
					} else if ("feature".equals(tag)) {
						feature = parser.getAttributeValue(null, "name");
						info.addFeature(feature, null, null);
					} else if ("param".equals(tag)) {
						info.addFeature(feature, parser.getAttributeValue(null, "name"),
								parser.getAttributeValue(null, "value"));
					} else if ("permission".equals(tag)) {
						info.addPermission(parser.getAttributeValue(null, "name"));
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any read or parse failure is only logged. The info keeps whatever was read before it
			// and is still returned.
			UZCoreUtil.loge("config.xml: " + e);
		}
		return info;
	}

	private void showAppError() {
		// With the dialog not cancelable, the confirm button is the only way out, and it finishes
		// the activity.
		new AlertDialog.Builder(this)
				.setTitle(UZResources.app_error_title)
				.setMessage(UZResources.app_error_msg)
				.setCancelable(false)
				.setPositiveButton(UZResources.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	/**
	 * Takes the startup page away: at once, or fading out.
	 */
	public void removeStartupPage(boolean immediately) {
		if (startupPage == null) {
			return;
		}
		if (immediately) {
			rootLayout.removeView(startupPage);
		} else {
			startupPage.fadeOut();
		}
		// startupPage is cleared either way, so later calls return at once.
		startupPage = null;
	}

	/**
	 * Adds a page's JavaScript error to the error panel, opening the panel when it is not up.
	 */
	public void showJsError(String message) {
		// A panel still showing takes the new message; otherwise a new panel is made, so only the
		// latest one is tracked.
		if (jsErrorAction != null && jsErrorAction.isShowing()) {
			jsErrorAction.setMessage(message);
			return;
		}
		jsErrorAction = new UzJsErrorAction(this);
		jsErrorAction.init(this, message);
		jsErrorAction.show();
	}

	public void runOnUiThread(Runnable action, long delay) {
		// Unlike Activity.runOnUiThread, this always posts, even from the UI thread, and runs
		// after delay ms.
		handler.postDelayed(action, delay);
	}

	public int getVisualWidth(boolean dip) {
		return rootLayout.getVisualWidth(dip);
	}

	public int getVisualHeight(boolean dip) {
		return rootLayout.getVisualHeight(dip);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (engine != null) {
			engine.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (engine != null) {
			engine.onResume();
			UZAnalysis.get().onResume(engine.getWidgetInfo());
		}
	}

	@Override
	protected void onPause() {
		if (engine != null) {
			// Teardown calls reach the engine before the super call, the reverse of the start and
			// resume order.
			engine.onPause();
			UZAnalysis.get().onPause(engine.getWidgetInfo());
		}
		super.onPause();
	}

	@Override
	public void finish() {
		// This reports to analytics on every finish, including from the error dialog when no
		// engine exists.
		UZAnalysis.get().onFinish();
		super.finish();
	}

	@Override
	protected void onStop() {
		if (engine != null) {
			engine.onStop();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (engine != null) {
			// The receiver is registered only on the path that creates the engine, so it is
			// unregistered under the same check.
			unregisterReceiver(networkReceiver);
			engine.onDestroy();
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// rootLayout is null when onCreate stopped at the resource error.
		if (rootLayout != null) {
			rootLayout.changeOrientation();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (engine != null) {
			// The engine sees every key and the default handling still runs, so the back key also
			// goes on to onBackPressed.
			engine.onKeyDown(keyCode);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The engine goes back first (page history, then windows); at the root it asks before the
	 * app exits.
	 */
	@Override
	public void onBackPressed() {
		// true means the engine used the press. Otherwise the exit dialog appears, and its cancel
		// button only closes the dialog.
		if (engine != null && engine.onBackPressed()) {
			return;
		}
		new AlertDialog.Builder(this)
				.setTitle(UZResources.exit_app_title)
				.setMessage(UZResources.exit_app_msg)
				.setPositiveButton(UZResources.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setNegativeButton(UZResources.cancel, null)
				.show();
	}
}
