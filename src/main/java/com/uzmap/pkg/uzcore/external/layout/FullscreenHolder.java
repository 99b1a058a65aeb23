/*
 * Black, clickable frame that consumes every touch event reaching it, so touches on it never fall
 * through to the views beneath.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class FullscreenHolder extends FrameLayout {

    public FullscreenHolder(Context ctx) {
        super(ctx);
        setBackgroundColor(Color.BLACK);
        setClickable(true);
    }

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
        return true;
	}

}
