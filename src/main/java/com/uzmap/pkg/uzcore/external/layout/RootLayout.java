/*
 * Root frame that reports its visible width and height in pixels or dips, caching each value after
 * the first non-zero measurement. windowFullscreen and changeOrientation clear or override the
 * cache, so they must be called whenever the window size changes. createSnapshot renders the
 * layout into an RGB_565 bitmap, through the platform's own snapshot method first and its own
 * drawing path second.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.UZBootConfig;
import com.uzmap.pkg.uzcore.external.UZCompat;

import java.lang.reflect.Method;

public class RootLayout extends FrameLayout {

	private float density;
    /**
     * -1 or 0 means not cached; only a value above zero is ever reused.
     */
    private int cachedVisualHeight = -1; // 缓存展示窗口高度
    private int cachedVisualWidth = -1; // 缓存展示窗口宽度

    public RootLayout(Context context) {
        super(context);
        density = getResources().getDisplayMetrics().density;
    }

    public RootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    public RootLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
    }

	/**
	 * A height of 0 taken before layout is not cached, so a later call measures again; for example
	 * 1920 px at density 3.0 gives (int)(640 + 0.5) = 640 dip.
	 */
	public int getVisualHeight(boolean dip) {
        int pix;
        if (cachedVisualHeight > 0) {
            pix = cachedVisualHeight;
        } else {
            pix = (int)((getBottom() - getTop()) * 1.0f + 0.5f);
            cachedVisualHeight = pix;
        }
        if (dip) {
            return (int)(pix / density + 0.5f);
        } else {
            return pix;
        }
	}

	public int getVisualWidth(boolean dip) {
        int pix;
        if (cachedVisualWidth > 0) {
            pix = cachedVisualWidth;
        } else {
            pix = getRight() - getLeft();
            pix = (int) (pix * 1.0f + 0.5f);
            cachedVisualWidth = pix;
        }
        if (dip) {
            return (int) (pix / density + 0.5f);
        }
		return pix;
    }

    // 全屏模式时使用屏幕高度作为展示窗口高度
    public void windowFullscreen(boolean fullscreen) {
        // Full screen pins the height to the device's screen height; leaving full screen clears it
        // so the next call measures the view again.
        if (fullscreen) {
            cachedVisualHeight = UZBootConfig.get().heightPixels;
        } else {
            cachedVisualHeight = -1;
        }
    }

    // 改变展示窗口宽/高, 重置属性值，重新计算
    public void changeOrientation() {
        // Both sizes are measured again on their next request.
        cachedVisualHeight = -1;
        cachedVisualWidth = -1;
    }

	public Bitmap createSnapshot() {
		Bitmap.Config quality = Bitmap.Config.RGB_565;
        int bgColor = UZCompat.transparent;

        // try use the original method
        Class<?>[] paramTypes = new Class[]{Bitmap.Config.class,  int.class, boolean.class};
        Object[] args = new Object[]{quality, bgColor, false};
        Bitmap bitmap = null;
        try {
            // The platform snapshot method is reached by reflection; if it is missing, throws, or
            // returns null, the manual drawing below is used.
            Method method = View.class.getDeclaredMethod("createSnapshot", paramTypes);
            method.setAccessible(true);
            bitmap = (Bitmap) method.invoke(this, args);
            if (bitmap != null) {
                return bitmap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // use our method instead
        int width = getRight() - getLeft();
        int height = getBottom() - getTop();

        width = (int) (width * 1.0f + 0.5f);
        height = (int) (height * 1.0f + 0.5f);

        final Resources res = getResources();
        final DisplayMetrics metrics = res != null ? res.getDisplayMetrics() : null;

        if (metrics != null) {
            try {
                // Bitmap.createBitmap rejects sizes of zero or less, so an unmeasured view still
                // yields a 1x1 bitmap.
                int w = width <= 0 ? 1 : width;
                int h = height <= 0 ? 1 : height;
                bitmap = Bitmap.createBitmap(metrics, w, h, quality);
            } catch (Exception e) {
                bitmap = null;
            }
        }

        if (bitmap == null) {
            return null;
        }

        if (res != null) {
            bitmap.setDensity(res.getDisplayMetrics().densityDpi);
        }

        Canvas canvas = new Canvas(bitmap);

        // The fill is skipped when the colour's alpha byte is zero.
        if ((bgColor & 0xff000000) != 0) {
            bitmap.eraseColor(bgColor);
        }

        // 必须调用computeScroll
        computeScroll();
        // computeScroll runs first so the scroll offsets read for the translate are current.
        final int restoreCount = canvas.save();
        canvas.scale(1.0f, 1.0f);
        canvas.translate(-getScrollX(), -getScrollY());

        draw(canvas);
        canvas.restoreToCount(restoreCount);
        // Detaches the bitmap from the canvas so the caller owns it alone.
        canvas.setBitmap(null);
        return bitmap;
	}
}
