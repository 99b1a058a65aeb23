/*
 * Hosts one widget's hybrid windows as full-size children and animates the switch from one window
 * to another. attachEngine must run first: it creates the root window, which becomes the current
 * window used by loadContent, back handling and key events. Opening, closing and swapping all lead
 * to operateWindow. It builds a show/hide animation pair, and when the shown window's animation
 * ends it makes that window current and detaches or releases the hidden one. WindowStack keeps the
 * window order and the lookup by name. A window covered by an opened one leaves the view tree but
 * stays in the stack.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.layout.UZAbsoluteLayout;
import com.uzmap.pkg.uzcore.uzmodule.ModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameScriptContext;
import com.uzmap.pkg.uzcore.uzmodule.args.SlideArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.SlideTypeArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.WidgetContext;
import com.uzmap.pkg.uzcore.uzmodule.internalmodule.UZConstant;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.lang.reflect.Method;
import java.util.List;

public class UZHybridWidget extends UZAbsoluteLayout {

	/**
	 * Ordered record of the windows added through addWindow; findWindow, execModule, the
	 * sliding-window calls, getPrevious and getWindowsAbove all read it.
	 */
	private WindowStack windowStack;
	private UZAppActivity activity;
	private UZWidgetInfo widgetInfo;

	private UZHybridEngine engine;
	/**
	 * Set to the root in attachEngine and otherwise replaced only in operateWindow's onEnd
	 * callbacks, so during an animation it still refers to the outgoing window.
	 */
	private HybridWindowBase currentWindow;

	/**
	 * Listener for this layout's own animation; notifyAnimEnd clears it after onEnd, so it fires
	 * for one animation only.
	 */
	private WindowAnimListener listener;
	// smoothing animation
	private Runnable animStartTask = new Runnable() {

		@Override
		public void run() {
			notifyAnimStart();
		}
	};
	private Runnable animEndTask = new Runnable() {

		@Override
		public void run() {
			notifyAnimEnd();
		}
	};

	/**
	 * Bit set read by handleWindowUrl: bit 1 leads to engine.onWidgetAttached and bit 2 to
	 * engine.onStartupFinished, and both branches of handleWindowUrl reset it to zero.
	 */
	private int flags;
	private boolean displayed;

	public UZHybridWidget(Context context) {
		super(context);
		// This constructor always throws after the super call, so only the two-argument
		// constructor can build a widget.
		throw new RuntimeException("Do not have access!");
	}

	protected UZHybridWidget(Context context, UZWidgetInfo inWidget) {
		super(context);

		widgetInfo = inWidget;
		// The context must be a UZAppActivity or this cast throws; the activity later parents
		// every window and schedules delayed opens.
		activity = (UZAppActivity) context;

		windowStack = new WindowStack();

		setAnimationCacheEnabled(false);
		setAlwaysDrawnWithCacheEnabled(false);
		setFadingEdgeLength(0);
		setBackgroundColor(UZCompat.transparent);
	}

	public void attachEngine(UZHybridEngine engine) {
		this.engine = engine;

		// add root window.
		UZHybridWindow rootWin = new UZHybridWindow(activity, this);
		// The root window fills the layout, starts visible and becomes current without any
		// animation, unlike later windows, which start invisible.
		rootWin.setRoot(true);
		rootWin.setWindowType(0);

		UZAbsoluteLayout.LayoutParams parm = UZCompat.UZALP(UZCompat.FILL,
				UZCompat.FILL, 0, 0);
		rootWin.setLayoutParams(parm);
		rootWin.setVisibility(View.VISIBLE);
		addView(rootWin);

		rootWin.setup(engine, null);
		addWindow(rootWin);
		// current window.
		currentWindow = rootWin;
	}

	public boolean hasFlag(int flag) {
		// True if any bit of flag is set, e.g. hasFlag(3) holds when either bit 1 or bit 2 is
		// present.
		return (flags & flag) != 0;
	}

	public void addFlag(int flag) {
		flags |= flag;
	}

	public void clearFlags() {
		flags = 0;
	}

	public String getWidgetId() {
		return widgetInfo.id;
	}

	public void loadContent() {
		// Loads the widget's content entry into whichever window is current, which is the root
		// right after attachEngine.
		currentWindow.loadUrls(new String[] { widgetInfo.content });
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		// smoothing window animation, post task
		if (!post(animStartTask)) {
			notifyAnimStart();
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// smoothing window animation, post task
		if (!post(animEndTask)) {
			notifyAnimEnd();
		}
	}

	private void notifyAnimStart() {
		if (listener != null) {
			listener.onStart();
		}
	}

	private void notifyAnimEnd() {
		if (listener != null) {
			listener.onEnd();
			setListener(null);
		}
	}

	public void setListener(WindowAnimListener listener) {
		this.listener = listener;
	}

	public void openWindow(HybridWindowBase preWin, UZWebView view,
			FrameBaseContext args) {
		// The matching UZHybridEngine.disable is issued by operateWindow once a transition ends or
		// is abandoned.
		UZHybridEngine.enable();

		// A window already stacked under args.name is moved to the top and shown again instead of
		// creating a second one.
		if (reuseWindow(preWin, args)) {
			return;
		}

		UZHybridWindow win = new UZHybridWindow(activity, this);
		win.setRoot(false);
		win.setWindowType(0);
		win.setAnimType(args.animType);
		win.setAnimSubType(args.animSubType);
		// set duration
		win.setAnimDuration(args.animDuration);
		// set slide back.
		win.setSlideBack(args.slideBack);

		// bgColor is applied only when the caller supplied it; otherwise the window keeps its
		// default background.
		if (!args.isNull("bgColor")) {
			win.setBackgroundColor(args.bgColor);
		}
		win.setOpenMode(1);
		UZAbsoluteLayout.LayoutParams parm = UZCompat.UZALP(UZCompat.FILL,
				UZCompat.FILL, 0, 0);
		win.setLayoutParams(parm);
		win.setup(engine, args);
		// invisible
		win.setVisibility(View.INVISIBLE);
		win.setBehaviorOption(args.behaviorOption);
		win.setDisplayOption(args.displayOption);

		if (args.optionEnabled) {
			win.setOptionEnabled(args.optionEnabled);
		}

		// The window is attached and stacked while invisible, and becomes visible in the animation
		// listener's onStart when operateWindow opens it.
		addView(win);
		addWindow(win);
		String url = args.url;

		win.loadUrls(new String[] { url });
		// For URLs starting with http, handleWindowUrl runs immediately and opens the window now
		// if it carries pending flag 1; other URLs are not handled here.
		if (url.startsWith("http")) {
			handleWindowUrl(win, url);
		}
		win.inheritState(preWin.getInheritableState());
	}

	public void switchWindow(final HybridWindowBase trigger, FrameBaseContext moduleArgs) {
		// default it's current window.
		final HybridWindowBase target;
		// configure arg.
		String winName = "";
		if (moduleArgs != null) {
			winName = moduleArgs.name;
		}
		// judge which window.
		if ("root".equals(winName)) {
			this.engine.callback(null);
		} else {
			if (moduleArgs != null && !TextUtils.isEmpty(moduleArgs.name)) {
				target = findWindow(moduleArgs.name);
			} else {
				target = currentWindow;
			}

			if (null != target) {
				// if target is not current window, only remove.
				if (currentWindow != target) {
					removeWindow(target);
				} else {
					UZHybridEngine.enable();

					// get origin anim type
					final int oldAnim = target.getAnimType();
					final int oldSubAnim = target.getAnimSubType();

					int newAnim = -1;
					int newSubAnim = -1;
					long animDuration = target.getAnimDuration();

					// Values from args override the window's: an animType of -1 keeps the old
					// type, while the duration from args replaces the window's duration
					// unconditionally.
					if (moduleArgs != null) {// configure new animation, reset
						newAnim = moduleArgs.animType;
						newSubAnim = moduleArgs.animSubType;
						animDuration = moduleArgs.animDuration;
					}

					if (newAnim == -1) {
						newAnim = oldAnim;
					}
					// An unset subtype is not copied; it goes through AnimUtils.resolveSubType
					// together with the old subtype.
					if (newSubAnim == -1) {
						newSubAnim = AnimUtils.resolveSubType(oldSubAnim, newSubAnim);
					}
					target.setAnimType(newAnim);
					target.setAnimSubType(newSubAnim);
					target.setAnimDuration(animDuration);

					// Operation 1 reveals the window below target in the stack and releases target
					// when the animation ends.
					operateWindow(target, 1, moduleArgs);
				}
			}
		}
	}

	public void swapWindow(final HybridWindowBase window,
			FrameBaseContext moduleArgs) {
		UZHybridEngine.enable();

		final int oldAnim = window.getAnimType();
		final int oldSubAnim = window.getAnimSubType();

		int newAnim = -1;
		int newSubAnim = -1;
		long animDuration = window.getAnimDuration();

		// Same override rules as switchWindow: -1 keeps or resolves the window's own type and
		// subtype.
		if (moduleArgs != null) {// configure new animation
			newAnim = moduleArgs.animType;
			newSubAnim = moduleArgs.animSubType;
			animDuration = moduleArgs.animDuration;
		}

		if (newAnim == -1) {
			newAnim = oldAnim;
		}
		if (newSubAnim == -1) {
			newSubAnim = AnimUtils.resolveSubType(oldSubAnim, newSubAnim);
		}
		window.setAnimType(newAnim);
		window.setAnimSubType(newSubAnim);
		window.setAnimDuration(animDuration);
		// Operation 2 reads the target name from moduleArgs, shows that window and removes the
		// windows stacked above it.
		operateWindow(window, 2, moduleArgs);
	}

	// Sliding window.
	public void openSlidingWindow(HybridWindowBase preWin,
			UZWebView view, SlideArgs args) {
		UZHybridEngine.enable();

		SlidingWindow win = new SlidingWindow(activity, this, args);
		win.setOptionEnabled(false);

		win.setOpenMode(1);
		win.setAnimType(args.animType);
		win.setAnimSubType(args.animSubType);
		// set duration
		win.setAnimDuration(args.animDuration);
		// set slide back.
		win.setSlideBack(args.slideBack);
		win.setPaneMode(1);

		UZAbsoluteLayout.LayoutParams parm = UZCompat.UZALP(UZCompat.FILL,
				UZCompat.FILL, 0, 0);
		win.setLayoutParams(parm);
		win.setup(engine, args);
		win.setBehaviorOption(args.behaviorOption);
		win.setDisplayOption(args.displayOption);
		win.setOverhangSize(args.overhangSize);
		addView(win);
		addWindow(win);

		// Both pane URLs go into the one sliding window, and it opens at once, unlike openWindow,
		// which leaves opening to handleWindowUrl.
		String[] urls = new String[] { args.firstPane.url, args.secondPane.url };
		win.loadUrls(urls);
        operateWindow(win, 0, null);
	}

	public void setSlidingType(HybridWindowBase preWin,
			UZWebView view, SlideTypeArgs args) {
		// Only the window stacked under SlidingWindow.NAME is affected; if none is stacked,
		// nothing happens.
		HybridWindowBase window = windowStack
				.find(SlidingWindow.NAME);

		if (window != null) {
			SlidingWindow slidWin = (SlidingWindow) window;
			// The type string is mapped through UZConstant.mapInt, with 0 as the fallback value.
			slidWin.setSlidingType(UZConstant.mapInt(args.optString("type"), 0));
		}
	}

	public void closeSlidingPane(HybridWindowBase preWin,
			UZWebView view) {
		HybridWindowBase window = windowStack
				.find(SlidingWindow.NAME);

		if (window != null) {
			SlidingWindow slidWin = (SlidingWindow) window;
			slidWin.closePane();
		}
	}

	public void onWindowUrl(HybridWindowBase window, final String url) {
	}

	public void handleWindowUrl(final HybridWindowBase window, final String url) {
		// A window that already carries flag 1 just has its flags and the widget's flags cleared;
		// nothing opens.
		if (window.hasFlag(1)) {
			window.clearFlags();
			clearFlags();
		} else {
			// A window with pending flag 1 is opened, either through activity.runOnUiThread after
			// getOpenDelay() when the delay is positive or immediately; its flags are cleared
			// right away in both cases.
			if (window.hasPendingFlag(1)) {
				int delay = window.getOpenDelay();
				if (delay > 0) {
					Runnable action = new Runnable() {
						@Override
						public void run() {
							operateWindow(window, 0, null);
						}
					};
					activity.runOnUiThread(action, delay);
				} else {
					operateWindow(window, 0, null);
				}
				window.clearFlags();
			} else if (hasFlag(1)) {
				// Otherwise the widget's own flags decide: bit 1 reports the widget attached, or
				// else bit 2 reports startup finished, so at most one fires.
				engine.onWidgetAttached(this);
			} else if (hasFlag(2)) {
				engine.onStartupFinished();
			}

			// Widget flags are single-use and are reset after each pass through this branch.
			clearFlags();
		}
	}

	public boolean onBackPressed() {
		// Back first walks the current window's web history, then closes a non-root window, and
		// returns false only at the root with no history, so the caller can handle it.
		boolean result = true;
		if (canPop()) {
			currentWindow.goBack();
		} else if (!currentWindow.isRoot()) {
			switchWindow(currentWindow, null);
		} else {
			result = false;
		}
		return result;
	}

	public boolean canPop() {
		return currentWindow.canGoBack();
	}

	protected void pauseAll() {
		windowStack.pause();
	}

	protected void resumeAll() {
		windowStack.resume();
	}

	protected void setNetworkConnected(boolean connected) {
		windowStack.setNetworkConnected(connected);
	}

	public final void resetWindow(FrameBaseContext args) {
		// Opens args as if the current window requested it; a name that is already stacked goes
		// through reuseWindow.
		openWindow(currentWindow, null, args);
	}

	protected void onKeyDown(final int keyCode) {
		currentWindow.handleKeyDown(keyCode);
	}

	public boolean isLoading() {
		return currentWindow.isLoading();
	}

	public UZWidgetInfo getWidgetInfo() {
		return widgetInfo;
	}

	public UZWidgetInfo getRootWidgetInfo() {
		return engine.getWidgetInfo();
	}

	public long getAnimDuration() {
		return widgetInfo.getAnimDuration();
	}

	public int getAnimType() {
		return widgetInfo.getAnimType();
	}

	public int getAnimSubType() {
		return widgetInfo.getAnimSubType();
	}

	public ModuleContext getModuleArgs() {
		WidgetContext moduleArgs = widgetInfo.moduleArgs;
		// When the widget has no module args, an empty ModuleContext is returned instead of null.
		return moduleArgs != null ? moduleArgs.widgetParam : new ModuleContext(
				null);
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}

	public boolean isDisplayed() {
		return displayed;
	} 

	public void execModule(WebView view, FrameScriptContext moduleArgs) {
		// Scripts are routed to the window named in moduleArgs; an unknown name is ignored.
		HybridWindowBase uzWindow = windowStack.find(moduleArgs.name);
		if (uzWindow != null) {
			uzWindow.execScript(view, moduleArgs);
		}
	}

	private void operateWindow(HybridWindowBase operateWin,
			int operate, FrameBaseContext moduleArgs) {
		// handle animation.
		final int animType = operateWin.getAnimType();
		final int animSubType = operateWin.getAnimSubType();
		final long duration = operateWin.getAnimDuration();

		// Operation codes: 0 shows operateWin over the current window, 1 closes operateWin to
		// reveal the window before it, and 2 shows the stacked window named in moduleArgs. Only
		// the shown window gets the listener, and its onEnd completes the switch.
		final AnimPair animPair = AnimUtils.createAnimPair(animType,
				animSubType, duration);
		HybridWindowBase hiddenWin = null;
		HybridWindowBase showWin = null;

		switch (operate) {
		case 0:
			hiddenWin = currentWindow;
			final HybridWindowBase currentWin = operateWin;

			// Opening the window that is already current skips the animation but still calls
			// disable, balancing the earlier enable.
			if (currentWin == hiddenWin) {
				UZHybridEngine.disable();
				return;
			}

			showWin = currentWin;
			final HybridWindowBase anotherWin = hiddenWin;
			WindowAnimListener animationListener = new WindowAnimListener() {
				@Override
				public void onStart() {
					// hideOnTop decides the z-order during the animation: either the outgoing
					// window stays on top or the incoming one is raised.
					if (animPair.hideOnTop) {
						anotherWin.bringToFront();
					} else {
						currentWin.bringToFront();
					}
					currentWin.setVisibility(View.VISIBLE);
				}

				@Override
				public void onEnd() {
					currentWin.onOpened();
					currentWin.setAnimation(null);
					currentWin.onBecomeCurrent();
					UZHybridWidget.this.currentWindow = currentWin;

					// The covered window is detached from this layout but stays in windowStack,
					// which is why operations 1 and 2 call addView before showing a window again.
					anotherWin.setVisibility(View.GONE);
					anotherWin.setAnimation(null);
					anotherWin.onCovered();
					UZHybridWidget.this.removeView(anotherWin);

					UZHybridEngine.disable();
				}
			};
			currentWin.setAnimListener(animationListener);
			// The outgoing window is raised first so it covers the incoming one until onStart sets
			// the final order.
			anotherWin.bringToFront();
			anotherWin.startAnimation(animPair.hideAnim);
			currentWin.startAnimation(animPair.showAnim);
			break;
		case 1:
			showWin = windowStack.getPrevious(operateWin);
			// Without a previous window, for example when closing the bottom of the stack, there
			// is nothing to reveal.
			if (showWin == null) {
				UZHybridEngine.disable();
				return;
			}

			hiddenWin = operateWin;
			final HybridWindowBase anotherWin2 = hiddenWin;
			final HybridWindowBase currentWin2 = showWin;

			WindowAnimListener animationListener2 = new WindowAnimListener() {
				@Override
				public void onStart() {
					if (animPair.hideOnTop) {
						anotherWin2.bringToFront();
					} else {
						currentWin2.bringToFront();
					}
					currentWin2.setVisibility(View.VISIBLE);
				}

				@Override
				public void onEnd() {
					currentWin2.setAnimation(null);
					currentWin2.onBecomeCurrent();

					UZHybridWidget.this.currentWindow = currentWin2;
					// The closed window is removed from the stack and released, unlike operation
					// 0, which keeps the covered window stacked.
					UZHybridWidget.this.removeWindow(anotherWin2);
					UZHybridEngine.disable();
				}
			};

			currentWin2.setAnimListener(animationListener2);
			addView(currentWin2);
			anotherWin2.bringToFront();
			anotherWin2.startAnimation(animPair.hideAnim);
			currentWin2.startAnimation(animPair.showAnim);
			break;
		case 2:
			final String toWinName = moduleArgs.name;
			showWin = findWindow(toWinName);
			if (showWin == null) {
				UZHybridEngine.disable();
				return;
			}
			hiddenWin = currentWindow;
			final HybridWindowBase anotherWin3 = hiddenWin;
			final HybridWindowBase currentWin3 = showWin;
			WindowAnimListener animationListener3 = new WindowAnimListener() {
				@Override
				public void onStart() {
					if (animPair.hideOnTop) {
						anotherWin3.bringToFront();
					} else {
						currentWin3.bringToFront();
					}
					currentWin3.setVisibility(View.VISIBLE);
				}

				@Override
				public void onEnd() {
					currentWin3.setAnimation(null);
					currentWin3.onBecomeCurrent();

					UZHybridWidget.this.currentWindow = currentWin3;

					// Windows above the shown one are then removed and released; for example, with
					// stack A, B, C, C current and a swap to A, both B and C go.
					anotherWin3.setVisibility(View.INVISIBLE);
					List<HybridWindowBase> windowsAbove = windowStack
							.getWindowsAbove(currentWin3);
					if (windowsAbove != null) {
						for (HybridWindowBase aboveWin : windowsAbove) {
							UZHybridWidget.this.removeWindow(aboveWin);
						}
						windowsAbove.clear();
					}
					UZHybridEngine.disable();
				}
			};
			currentWin3.setAnimListener(animationListener3);
			addView(currentWin3);
			anotherWin3.bringToFront();
			anotherWin3.startAnimation(animPair.hideAnim);
			currentWin3.startAnimation(animPair.showAnim);
			break;
		default:
			break;
		}

		// A redraw is requested only when an animation was started; the early returns skip it.
		invalidate();
	}

	private boolean reuseWindow(HybridWindowBase preWin, FrameBaseContext args) {
		final HybridWindowBase uzWindow = findWindow(args.name);
		if (uzWindow == null) {
			return false;
		}

		// Removing and re-adding moves the window to the top of both the stack and the child
		// order.
		windowStack.remove(uzWindow);
		removeView(uzWindow);

		uzWindow.setAnimType(args.animType);
		uzWindow.setAnimSubType(args.animSubType);
		uzWindow.setAnimDuration(args.animDuration);
		uzWindow.setSlideBack(args.slideBack);

		addView(uzWindow);
		addWindow(uzWindow);

		String url = args.url;
		String curUrl = uzWindow.getCurrentUrl();
		// load when the url changed or a reload is requested
		if (!TextUtils.isEmpty(url) && !url.equals(curUrl) || args.reload) {
			url = TextUtils.isEmpty(url) ? curUrl : url;
			uzWindow.loadUrls(new String[] { url });
		}

		// Reuse updates only the animation and slide-back settings; bgColor and the options from
		// args are not reapplied.
		operateWindow(uzWindow, 0, null);
		uzWindow.inheritState(preWin.getInheritableState());
		return true;
	}

	private void addWindow(HybridWindowBase win) {
		windowStack.add(win);
	}

	protected HybridWindowBase findWindow(String winName) {
		// Null or empty names return null without consulting the stack.
		if (TextUtils.isEmpty(winName)) {
			return null;
		}
		return windowStack.find(winName);
	}

	/**
	 * The view leaves the view tree, its stack entry is removed and the window released.
	 */
	protected void removeWindow(HybridWindowBase uzWindow) {
		uzWindow.setVisibility(View.INVISIBLE);
		removeView(uzWindow);
		windowStack.remove(uzWindow);
		uzWindow.release();
	}

	public void clearWindows() {
		// This method empties only the stack; it does not itself remove child views from this
		// layout.
		windowStack.clear();
		UZHybridEngine.disable();
	}

	public Bitmap snapshot() {
		Bitmap.Config quality = Bitmap.Config.RGB_565;
		int backgroundColor = UZCompat.transparent;
		Bitmap bitmap = null;
		Class<?>[] types = new Class<?>[] { Bitmap.Config.class, int.class,
				boolean.class };

		// Tries View's non-public createSnapshot through reflection first; any exception or a null
		// result falls back to drawing into a new bitmap by hand.
		try {
			Method snap = View.class
					.getDeclaredMethod("createSnapshot", types);
			snap.setAccessible(true);
			bitmap = (Bitmap) snap.invoke(this, quality, backgroundColor, false);
			if (null != bitmap) {
				return bitmap;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// ignore
		}

		final int width = getRight() - getLeft();
		final int height = getBottom() - getTop();

		// 1.0f + 0.5f truncates to 1, so the bitmap matches the view's size.
		final int scale = (int) (1.0f + 0.5f);
		int bmwidth = width * scale;
		int bmheight = height * scale;

		Resources resources = getResources();
		try {
			DisplayMetrics dm = resources.getDisplayMetrics();
			// Sizes are clamped to at least 1 because Bitmap.createBitmap rejects zero dimensions;
			// for example, a 0x0 view yields a 1x1 bitmap.
			int outerw = bmwidth > 0 ? bmwidth : 1;
			int outerh = bmheight > 0 ? bmheight : 1;
			bitmap = Bitmap.createBitmap(dm, outerw, outerh, quality);
		} catch (Exception e) {
			// ignore.
			bitmap = null;
		}

		if (bitmap == null) {
			return null;
		}

		if (resources != null) {
			bitmap.setDensity(resources.getDisplayMetrics().densityDpi);
		}

		Canvas canvas = new Canvas(bitmap);

		// The transparent background has zero alpha, so the erase is skipped.
		if ((backgroundColor & 0xff000000) != 0) {
			bitmap.eraseColor(backgroundColor);
		}

		computeScroll();

		final int restoreCount = canvas.save();
		canvas.scale(scale, scale);
		// Translating by the scroll offset draws the visible region rather than the content
		// origin.
		canvas.translate(-getScrollX(), -getScrollY());

		draw(canvas);
		canvas.restoreToCount(restoreCount);
		canvas.setBitmap(null);

		return bitmap;
	}

}
