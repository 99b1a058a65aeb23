/*
 * Keeps one widget's windows in open order, finds them by name or by neighbour, and broadcasts
 * pause, resume and network state to all of them. clear releases every window.
 */
package com.uzmap.pkg.uzcore;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The windows of one widget, the first opened at the bottom. Pause, resume and the network state
 * go to every window in it.
 */
public class WindowStack {

	private final ArrayList<HybridWindowBase> windows = new ArrayList<HybridWindowBase>();

	public void add(HybridWindowBase win) {
		windows.add(win);
	}

	/**
	 * The topmost window of that name, or null.
	 */
	public HybridWindowBase find(String name) {
		// Searched from the top, so with duplicate names the latest opened wins.
		for (int i = windows.size() - 1; i >= 0; i--) {
			HybridWindowBase win = windows.get(i);
			if (TextUtils.equals(name, win.getWindowName())) {
				return win;
			}
		}
		return null;
	}

	public void remove(HybridWindowBase win) {
		// Removes the first match by equals; a window not in the stack leaves it unchanged.
		windows.remove(win);
	}

	public void pause() {
		for (HybridWindowBase win : windows) {
			win.onPause();
		}
	}

	public void resume() {
		for (HybridWindowBase win : windows) {
			win.onResume();
		}
	}

	public void setNetworkConnected(boolean connected) {
		for (HybridWindowBase win : windows) {
			win.setNetworkConnected(connected);
		}
	}

	/**
	 * The window right below win, or null when win is at the bottom or not in the stack.
	 */
	public HybridWindowBase getPrevious(HybridWindowBase win) {
		int index = windows.indexOf(win);
		// Example: with [a, b, c], getPrevious(b) is a and getPrevious(a) is null.
		return index > 0 ? windows.get(index - 1) : null;
	}

	/**
	 * A new list of the windows above win, lowest first; null when win is not in the stack.
	 */
	public List<HybridWindowBase> getWindowsAbove(HybridWindowBase win) {
		int index = windows.indexOf(win);
		if (index < 0) {
			return null;
		}
		// A copy, so later adds or removes do not change it; with [a, b, c], getWindowsAbove(a)
		// gives [b, c] and getWindowsAbove(c) an empty list.
		return new ArrayList<HybridWindowBase>(windows.subList(index + 1, windows.size()));
	}

	/**
	 * Releases every window and empties the stack.
	 */
	public void clear() {
		for (HybridWindowBase win : windows) {
			win.release();
		}
		// Emptied only after every window is released.
		windows.clear();
	}
}
