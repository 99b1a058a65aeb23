/*
 * Base view of every window in a widget's stack. It keeps the state common to all window kinds,
 * while subclasses build and drive the pages. setup must run once the window is built: it stores
 * the engine, name and open delay, then calls onSetup. The option and network setters store a
 * value and at once call the subclass's apply method. startAnimation wraps every animation so that
 * a one-shot WindowAnimListener hears its start and end.
 */
package com.uzmap.pkg.uzcore;

import android.text.TextUtils;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameScriptContext;

/**
 * A window of a widget's window stack: a full-size view that holds one or more web pages. The
 * widget opens, shows, covers and closes it; the stack pauses, resumes and tells it the network
 * state. Animation settings of -1 mean the widget's own setting.
 */
public abstract class HybridWindowBase extends RelativeLayout {

	/** bit of getInheritableState: the network is connected */
	static final int STATE_CONNECTED = 1;

	protected final UZAppActivity activity;
	protected final UZHybridWidget widget;
	protected UZHybridEngine engine;
	protected String name;

	private boolean root;
	private int animType = -1;
	private int animSubType = -1;
	private long animDuration = -1;
	protected boolean slideBack;

	/**
	 * Bit set of window flags. Only addFlag sets bits, and clearFlags resets them together with
	 * pendingFlags.
	 */
	private int flags;
	private int pendingFlags;
	/**
	 * Open delay in ms from the window's args, 0 for a window set up without args.
	 */
	private int openDelay;
	protected boolean opened;
	/**
	 * Last known network state; getInheritableState hands it to windows opened from this one.
	 */
	protected boolean connected;

	protected boolean optionEnabled;
	protected int behaviorOption;
	protected int displayOption;

	private WindowAnimListener animListener;
	/**
	 * Both notifications run as posted tasks, and the same Runnable objects are reused for every
	 * animation.
	 */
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

	protected HybridWindowBase(UZAppActivity activity, UZHybridWidget widget) {
		super(activity);
		this.activity = activity;
		this.widget = widget;
		setAnimationCacheEnabled(false);
		setFadingEdgeLength(0);
	}

	/**
	 * Takes the window's name (the root window is "root") and its open delay ("delay", ms) from
	 * args, which is null for the root window, then builds the window's pages.
	 */
	public void setup(UZHybridEngine engine, FrameBaseContext args) {
		this.engine = engine;
		if (args != null && !TextUtils.isEmpty(args.name)) {
			name = args.name;
		} else {
			// Without a given name, the root window is "root" and any other window gets an empty
			// name.
			name = root ? "root" : "";
		}
		openDelay = args != null ? args.optInt("delay") : 0;
		// onSetup runs last, so a subclass already sees engine, name and openDelay set.
		onSetup(args);
	}

	protected abstract void onSetup(FrameBaseContext args);

	public void setRoot(boolean root) {
		this.root = root;
	}

	public boolean isRoot() {
		return root;
	}

	public String getWindowName() {
		return name;
	}

	public int getAnimType() {
		// -1 is the unset value for type and sub type, so any other value, 0 included, is kept
		// over the widget's.
		return animType != -1 ? animType : widget.getAnimType();
	}

	public void setAnimType(int type) {
		animType = type;
	}

	public int getAnimSubType() {
		return animSubType != -1 ? animSubType : widget.getAnimSubType();
	}

	public void setAnimSubType(int subType) {
		animSubType = subType;
	}

	public long getAnimDuration() {
		// The duration falls back on any negative value, so a set 0 is kept and gives no animation
		// time.
		return animDuration >= 0 ? animDuration : widget.getAnimDuration();
	}

	public void setAnimDuration(long duration) {
		animDuration = duration;
	}

	public void setSlideBack(boolean slideBack) {
		this.slideBack = slideBack;
	}

	/**
	 * Window flag 1: the page load under way is in a window already on screen, so its finish
	 * neither shows the window nor ends the widget's start.
	 */
	public boolean hasFlag(int flag) {
		return (flags & flag) != 0;
	}

	protected void addFlag(int flag) {
		flags |= flag;
	}

	/**
	 * Clears the flags and the pending flags.
	 */
	public void clearFlags() {
		flags = 0;
		pendingFlags = 0;
	}

	/**
	 * Pending flag 1: the window waits, hidden, for its first page finish to be shown.
	 */
	public boolean hasPendingFlag(int flag) {
		return (pendingFlags & flag) != 0;
	}

	/**
	 * Mode 1 shows the window when its first page has finished.
	 */
	public void setOpenMode(int mode) {
		// Mode bits are ORed in, so an earlier mode stays after a second call; only clearFlags
		// takes them away.
		pendingFlags |= mode;
	}

	public int getOpenDelay() {
		return openDelay;
	}

	/**
	 * The window has been shown for the first time.
	 */
	public void onOpened() {
		opened = true;
	}

	/**
	 * What a window opened from this one takes over: the network state.
	 */
	public int getInheritableState() {
		// The state is a bit set in which only STATE_CONNECTED is used, so a disconnected window
		// gives 0.
		return connected ? STATE_CONNECTED : 0;
	}

	public void inheritState(int state) {
		connected = (state & STATE_CONNECTED) != 0;
		// Inheriting never tells the pages of a change, unlike setNetworkConnected; the new window
		// just starts with the parent's state.
		applyNetwork(false);
	}

	/**
	 * Tells the pages the network state; online or offline reaches them only when it changed.
	 */
	void setNetworkConnected(boolean isConnected) {
		// changed must be computed before connected is overwritten. For example, false then true
		// gives changed true, while true then true gives false.
		boolean changed = connected != isConnected;
		connected = isConnected;
		applyNetwork(changed);
	}

	protected abstract void applyNetwork(boolean notify);

	public void setOptionEnabled(boolean enabled) {
		optionEnabled = enabled;
		applyOptions();
	}

	public void setBehaviorOption(int option) {
		behaviorOption = option;
		applyOptions();
	}

	public void setDisplayOption(int option) {
		displayOption = option;
		applyOptions();
	}

	/**
	 * Applies behaviorOption and displayOption when optionEnabled, else the widget's settings.
	 */
	protected abstract void applyOptions();

	public abstract String getCurrentUrl();

	public abstract void loadUrls(String[] urls);

	public abstract void goBack();

	public abstract boolean canGoBack();

	public abstract void handleKeyDown(int keyCode);

	public abstract boolean isLoading();

	public abstract void execScript(WebView view, FrameScriptContext args);

	public abstract void onBecomeCurrent();

	public abstract void onCovered();

	abstract void onPause();

	abstract void onResume();

	/**
	 * Frees the window's pages; the window is of no use afterwards.
	 */
	public abstract void release();

	/**
	 * One-shot: the listener gets the start and end of the next animation of this view.
	 */
	public void setAnimListener(WindowAnimListener listener) {
		animListener = listener;
	}

	/**
	 * The animation's start and end reach the listener after the frame that starts or ends it.
	 */
	@Override
	public void startAnimation(Animation animation) {
		// This replaces any listener the caller had set on the animation itself.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation a) {
				// When post returns false the task was not queued, so the listener is told at once
				// rather than missing the event.
				if (!post(animStartTask)) {
					notifyAnimStart();
				}
			}

			@Override
			public void onAnimationEnd(Animation a) {
				if (!post(animEndTask)) {
					notifyAnimEnd();
				}
			}

			@Override
			public void onAnimationRepeat(Animation a) {
				// window animations play once
			}
		});
		super.startAnimation(animation);
	}

	private void notifyAnimStart() {
		if (animListener != null) {
			animListener.onStart();
		}
	}

	private void notifyAnimEnd() {
		if (animListener != null) {
			// The listener is cleared before onEnd runs. A listener set from inside onEnd for the
			// next animation is therefore kept, and a second end does not reach the old one.
			WindowAnimListener listener = animListener;
			animListener = null;
			listener.onEnd();
		}
	}
}
