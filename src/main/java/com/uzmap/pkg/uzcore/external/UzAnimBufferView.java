/*
 * An ImageView that draws from an offscreen ARGB_8888 bitmap, which it shows as its own image.
 * Callers get a Canvas backed by that bitmap through getCanvas, or through recalculated when the
 * size may have changed, and draw into it. The animation start and end hooks are passed to an
 * optional AnimationListener by posting to the view's message queue.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.uzmap.pkg.uzcore.AnimationListener;

public class UzAnimBufferView extends ImageView {

	private Bitmap buffer;

	private int bufferWidth, bufferHeight;

	private Canvas canvas;

	private AnimationListener animListener;

	public UzAnimBufferView(Context context) {
		super(context);
	}

	public UzAnimBufferView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UzAnimBufferView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onAnimationStart() {
		super.onAnimationStart();
		if (null != animListener) {
			Runnable action = new Runnable() {

				@Override
				public void run() {
					animListener.onStart();
				}
			};
			post(action);
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		if (null != animListener) {
			Runnable action = new Runnable() {

				@Override
				public void run() {
					animListener.onEnd();
					// The listener is cleared after onEnd, so the next animation fires nothing
					// unless a listener is set again.
					setUZAnimListener(null);
				}
			};
			post(action);
		}
	}

	public void setUZAnimListener(AnimationListener l) {
		this.animListener = l;
	}

	private void initCanvas(int width, int height) {
		bufferWidth = width;
		bufferHeight = height;
		buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer);
		setImageBitmap(buffer);
	}

	/**
	 * The width and height are used only on the first call. Later calls return the existing canvas
	 * at its old size.
	 */
	public Canvas getCanvas(int width, int height) {
		if (null == canvas) {
			initCanvas(width, height);
		}
		return canvas;
	}

	public Canvas recalculated(int width, int height) {
		Canvas result;
		if (null == this.canvas) {
			result = getCanvas(width, height);
		} else {
			// A new bitmap is made only when the size differs. The old one is recycled, so callers
			// must not keep a Canvas from before the resize.
			if (bufferWidth != width || bufferHeight != height) {
				buffer.recycle();
				buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(buffer);
				setImageBitmap(buffer);
			}
			bufferWidth = width;
			bufferHeight = height;
			result = canvas;
		}
		return result;
	}
}
