/*
 * Holds the show and hide animations built for one window switch, together with the flag that says
 * which of the two windows is drawn on top while they play; AnimUtils creates it.
 */
package com.uzmap.pkg.uzcore;

import android.view.animation.Animation;

/**
 * The two animations of a window switch: showAnim for the window that comes up, hideAnim for the
 * one that goes. hideOnTop tells whether the leaving window stays above the other while they run.
 */
public class AnimPair {

	public Animation showAnim;
	public Animation hideAnim;
	public boolean hideOnTop;

	AnimPair(Animation showAnim, Animation hideAnim, boolean hideOnTop) {
		this.showAnim = showAnim;
		this.hideAnim = hideAnim;
		this.hideOnTop = hideOnTop;
	}
}
