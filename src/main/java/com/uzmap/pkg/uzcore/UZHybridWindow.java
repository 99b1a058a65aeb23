/*
 * Shows one page in a widget window and routes to that page what the window receives. onSetup
 * builds the UZHybridView and UZWebView, loadUrls loads into them, and the web view reports page
 * start and finish back here, which pass them on to the widget. Keys, pause, resume, appear,
 * disappear and network changes become events dispatched into the page's JavaScript. After
 * release, each entry point returns early on the released flag, so late calls do not reach a
 * destroyed web view.
 */
package com.uzmap.pkg.uzcore;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.UzProgress;
import com.uzmap.pkg.uzcore.uzmodule.ModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameScriptContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A window with one page: a UZHybridView holding the window's UZWebView, the views a page puts
 * into the window, and a UzProgress while loading. The page finish goes to the widget.
 */
public class UZHybridWindow extends HybridWindowBase {

	/**
	 * Handed to the UZWebView when onSetup creates it, so setWindowType has an effect only when
	 * called before setup.
	 */
	private int windowType;
	private UZHybridView hybridView;
	private UZWebView webView;
	private UzProgress progress;
	/**
	 * Views a page inserted under an id; findWebView looks frames up here and release destroys the
	 * web views among them.
	 */
	private final HashMap<String, View> childViews = new HashMap<String, View>();

	private String currentUrl;
	private boolean loading;
	private boolean holdKeyBack;
	/**
	 * Set by release and never cleared.
	 */
	private boolean released;

	// slide back
	private int touchSlop;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN; raw values are used because setTranslationX
	 * moves the window during a drag, which would shift its local coordinates.
	 */
	private float downX, downY;
	/**
	 * sliding holds from the move that starts a slide back until up or cancel; fromEdge records
	 * whether the down landed in the 20 dp edge zone.
	 */
	private boolean sliding, fromEdge;

	public UZHybridWindow(UZAppActivity activity, UZHybridWidget widget) {
		super(activity, widget);
		// The system's minimum move before a touch counts as a drag.
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
	}

	/**
	 * The type of the window's web view; 0 is a window page, which gets page start, keyback and
	 * keymenu.
	 */
	public void setWindowType(int type) {
		windowType = type;
	}

	@Override
	protected void onSetup(FrameBaseContext args) {
		// The widget's window background applies only when the args give no bgColor, and also when
		// there are no args at all.
		if (args == null || args.isNull("bgColor")) {
			UZCompat.setBackground(this, getWidgetInfo().getWindowBackground());
		}
		hybridView = new UZHybridView(activity);
		webView = new UZWebView(windowType, activity, this);
		webView.initialize();
		hybridView.attachWebView(webView);
		addView(hybridView, UZCompat.RLP(UZCompat.FILL, UZCompat.FILL));
		if (args != null) {
			// pageParam is read as a JSON string; an absent or malformed one gives an empty
			// ModuleContext.
			webView.setPageParam(new ModuleContext(args.optString("pageParam")));
		}
		// Starts the page with the window's current network state rather than waiting for the next
		// change.
		webView.setNetworkAvailable(connected);
		// Runs after the web view exists, since applyOptions returns early while webView is null.
		applyOptions();
	}

	@Override
	protected void applyOptions() {
		if (webView == null || released) {
			return;
		}
		boolean bounces, zoom, showProgress, vScroll, hScroll;
		// Bits pick the behaviour: behaviorOption 5 (1 + 4) turns on bounces and the progress bar
		// but not zoom; displayOption 1 shows only the vertical scroll bar.
		if (optionEnabled) {
			bounces = (behaviorOption & 1) != 0;
			zoom = (behaviorOption & 2) != 0;
			showProgress = (behaviorOption & 4) != 0;
			vScroll = (displayOption & 1) != 0;
			hScroll = (displayOption & 2) != 0;
		} else {
			// Without options the widget's config decides bounces and scroll bars, and zoom and
			// progress stay off.
			UZWidgetInfo info = getWidgetInfo();
			bounces = info.pageBounce;
			zoom = false;
			showProgress = false;
			vScroll = info.vScrollBarEnabled;
			hScroll = info.hScrollBarEnabled;
		}
		webView.setOverScrollMode(bounces ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
		webView.setSupportZoom(zoom);
		webView.setShowProgress(showProgress);
		webView.setVerticalScrollBarEnabled(vScroll);
		webView.setHorizontalScrollBarEnabled(hScroll);
	}

	@Override
	public void loadUrls(String[] urls) {
		// Only the first URL is loaded; the rest of the array is ignored, and an empty first entry
		// loads nothing.
		if (released || urls == null || urls.length == 0 || TextUtils.isEmpty(urls[0])) {
			return;
		}
		// Flag 1 is added only for a load into a window already opened, not for the first load.
		if (opened) {
			addFlag(1);
		}
		currentUrl = urls[0];
		// Recorded before loading so getCurrentUrl answers at once; onPageStarted later replaces
		// it with the URL that actually started.
		webView.setAbUrl(currentUrl);
		hybridView.loadUrl(currentUrl);
	}

	@Override
	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * A redirect or followed link updates currentUrl here, and the widget learns the new URL.
	 */
	public void onPageStarted(UZWebView view, String url) {
		loading = true;
		currentUrl = url;
		view.setAbUrl(url);
		widget.onWindowUrl(this, url);
	}

	public void onPageFinished(UZWebView view, String url) {
		loading = false;
		// Only a web view showing progress has a loading overlay to close here.
		if (view.willShowProgress()) {
			hideLoading();
		}
		widget.handleWindowUrl(this, url);
	}

	@Override
	public boolean isLoading() {
		return loading;
	}

	/**
	 * Puts a UzProgress over the window, or changes the texts of the one already up. Until the
	 * window is first shown, the UzProgress goes into the widget, over the current window.
	 */
	public void showLoading(int animType, String title, String text, boolean modal) {
		if (released) {
			return;
		}
		// animType applies only when the overlay is made; later calls on an existing one change
		// only title, message and modality, and show runs once.
		boolean fresh = progress == null;
		if (fresh) {
			progress = new UzProgress(activity);
			progress.setAnimType(animType);
			ViewGroup host = !opened && getVisibility() != VISIBLE && getParent() != null
					? (ViewGroup) getParent() : this;
			host.addView(progress, UZCompat.RLP(UZCompat.FILL, UZCompat.FILL));
		}
		progress.setTitle(title);
		progress.setMsg(text);
		progress.setModal(modal);
		if (fresh) {
			progress.show();
		}
	}

	public void hideLoading() {
		if (progress != null) {
			progress.close();
			// Cleared so the next showLoading makes a fresh overlay.
			progress = null;
		}
	}

	public void setHoldKeyBack(boolean hold) {
		holdKeyBack = hold;
	}

	/**
	 * Puts a view a page made into the window; a view under the same id is replaced.
	 */
	public void insertChildView(View child, ViewGroup.LayoutParams lp, String id) {
		if (released) {
			return;
		}
		// A null id adds the view untracked: findWebView cannot reach it, and release neither
		// removes nor destroys it.
		if (id != null) {
			View old = childViews.put(id, child);
			if (old != null && old != child) {
				removeView(old);
			}
		}
		addView(child, lp);
		// Keeps an open loading overlay above the new view.
		if (progress != null) {
			progress.bringToFront();
		}
	}

	public void removeChildView(View view) {
		// Drops every id that maps to the view before removing it, so findWebView no longer
		// returns it.
		Iterator<Map.Entry<String, View>> it = childViews.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue() == view) {
				it.remove();
			}
		}
		removeView(view);
	}

	/**
	 * The window's own web view for an empty frame name or the window's name, else the web view
	 * a page inserted under that name, or null.
	 */
	UZWebView findWebView(String frameName) {
		if (released) {
			return null;
		}
		if (TextUtils.isEmpty(frameName) || frameName.equals(name)) {
			return webView;
		}
		View child = childViews.get(frameName);
		// A UZHybridView child answers with its web view; any other kind of view gives null.
		if (child instanceof UZHybridView) {
			return ((UZHybridView) child).getWebView();
		}
		return child instanceof UZWebView ? (UZWebView) child : null;
	}

	@Override
	public void execScript(WebView view, FrameScriptContext args) {
		UZWebView target = findWebView(args.frameName);
		// An unknown frame or an empty script is dropped without an error.
		if (target != null && !TextUtils.isEmpty(args.script)) {
			target.evaluateScript(args.script);
		}
	}

	public boolean isRootWidget() {
		UZWidgetInfo info = getWidgetInfo();
		UZWidgetInfo rootInfo = getRootWidgetInfo();
		// Identity covers both being null; otherwise equal ids mean the same widget even when the
		// info objects differ.
		return info == rootInfo || (info != null && rootInfo != null && TextUtils.equals(info.id, rootInfo.id));
	}

	public ModuleContext getWidgetParam() {
		return widget.getModuleArgs();
	}

	public UZWidgetInfo getWidgetInfo() {
		return widget.getWidgetInfo();
	}

	public UZWidgetInfo getRootWidgetInfo() {
		// engine comes from the base class; without it the widget's root info is used.
		return engine != null ? engine.getWidgetInfo() : widget.getRootWidgetInfo();
	}

	/**
	 * A page that holds keyback has the back key to itself: its history is not walked and its
	 * window not closed.
	 */
	@Override
	public boolean canGoBack() {
		return !released && (holdKeyBack || webView.canGoBack());
	}

	@Override
	public void goBack() {
		// With keyback held, back does not walk history; handleKeyDown sends keyback to the page
		// instead.
		if (!released && !holdKeyBack) {
			webView.goBack();
		}
	}

	@Override
	public void handleKeyDown(int keyCode) {
		if (released) {
			return;
		}
		// Back without hold does nothing here; only a held back key and the menu key reach the
		// page.
		if (keyCode == KeyEvent.KEYCODE_BACK && holdKeyBack) {
			webView.dispatchNativeEventToJs(UZWebView.Event.keyback, null, null);
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			webView.dispatchNativeEventToJs(UZWebView.Event.keymenu, null, null);
		}
	}

	@Override
	public void onBecomeCurrent() {
		dispatch(UZWebView.Event.viewappear);
	}

	@Override
	public void onCovered() {
		dispatch(UZWebView.Event.viewdisappear);
	}

	@Override
	void onPause() {
		// The pause event is sent before the core is paused, and onResume resumes the core before
		// sending resume.
		dispatch(UZWebView.Event.pause);
		if (!released) {
			webView.pauseCore();
		}
	}

	@Override
	void onResume() {
		if (!released) {
			webView.resumeCore();
		}
		dispatch(UZWebView.Event.resume);
	}

	@Override
	protected void applyNetwork(boolean notify) {
		// notify false only syncs the web view; notify true also tells the page online or offline.
		if (released || webView == null) {
			return;
		}
		webView.setNetworkAvailable(connected);
		if (notify) {
			dispatch(connected ? UZWebView.Event.online : UZWebView.Event.offline);
		}
	}

	private void dispatch(UZWebView.Event event) {
		if (!released && webView != null) {
			webView.dispatchNativeEventToJs(event, null, null);
		}
	}

	@Override
	public void release() {
		// A window never set up is only marked released, as there is nothing to destroy.
		if (released || webView == null) {
			released = true;
			return;
		}
		// Removed from its actual parent, which is the widget when showLoading ran before the
		// window was first shown.
		if (progress != null) {
			((ViewGroup) progress.getParent()).removeView(progress);
			progress = null;
		}
		// Child web views, direct or inside a UZHybridView, are destroyed as they are removed.
		for (View child : childViews.values()) {
			removeView(child);
			if (child instanceof WebView) {
				((WebView) child).destroy();
			} else if (child instanceof UZHybridView && ((UZHybridView) child).getWebView() != null) {
				((UZHybridView) child).getWebView().destroy();
			}
		}
		childViews.clear();
		// The page's web view goes after its children, then its host view is removed and the anim
		// listener dropped.
		webView.destroy();
		removeView(hybridView);
		setAnimListener(null);
		loading = false;
		released = true;
	}

	/**
	 * Slide back: a drag from the left edge of a window that is not the root follows the finger,
	 * and closes the window when let go past a third of its width.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Root windows, and windows with slideBack off, never slide back.
		if (!slideBack || isRoot() || released) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getRawX();
			downY = ev.getRawY();
			sliding = false;
			// The edge test uses the local x, so the 20 dp zone is measured from the window's left
			// side.
			fromEdge = ev.getX() <= UZCoreUtil.dipToPix(20);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getRawX() - downX;
			float dy = ev.getRawY() - downY;
			// Example: touchSlop 16, down at raw x 10, move to raw x 40 with dy 5: dx 30 passes
			// both tests and the window takes the gesture; with dy 35 the page keeps it.
			if (fromEdge && dx > touchSlop && dx > Math.abs(dy)) {
				sliding = true;
			}
			break;
		default:
			break;
		}
		// Once true, the window intercepts the rest of the gesture and onTouchEvent receives it.
		return sliding;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!sliding) {
			return super.onTouchEvent(ev);
		}
		// Clamped so dragging left of the start point never moves the window left.
		float dx = Math.max(0f, ev.getRawX() - downX);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setTranslationX(dx);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			sliding = false;
			setTranslationX(0f);
			// getWidth() / 3 is integer division: with width 900 the window closes when let go
			// past 300 px; a cancel or a shorter drag only snaps back to 0.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && dx > getWidth() / 3) {
				widget.switchWindow(this, null);
			}
			break;
		default:
			break;
		}
		return true;
	}
}
