/*
 * A ProgressBar that also draws a stored float value as text in its top-left corner with a default
 * Paint. The value comes from the float setProgress, which only stores it, so the text changes at
 * the next redraw.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class UzProgressBar extends ProgressBar {

	private Paint paint;
	private float progress;
	
	public UzProgressBar(Context context) {
		super(context);
		init();
	}
	
	public UzProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public UzProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		
	}

	private void init() {
		paint = new Paint();
		
	}
	
	@Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline sits one ascent below the top, so the text lies inside the view.
        canvas.drawText("" + progress, 0, -paint.ascent(), paint);
    }
	
	/**
	 * Takes a float, so it overloads rather than overrides ProgressBar's int setProgress, and the
	 * bar's own progress stays unchanged.
	 */
	public void setProgress(float value) {
		progress = value;
	}
}
