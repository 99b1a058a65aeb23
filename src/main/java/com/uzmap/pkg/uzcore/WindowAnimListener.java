/*
 * Two callbacks around a window's show or hide animation.
 */
package com.uzmap.pkg.uzcore;

/**
 * Start and end of a window's show or hide animation.
 */
public interface WindowAnimListener {

	void onStart();

	void onEnd();
}
