/*
 * A two-call listener for the start and end of one view animation.
 */
package com.uzmap.pkg.uzcore;

/**
 * Start and end of a view animation, told after the frame that starts or ends it.
 */
public interface AnimationListener {

	void onStart();

	void onEnd();
}
