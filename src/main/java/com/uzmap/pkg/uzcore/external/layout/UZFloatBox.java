/*
 * Floating square image window that the user can drag and tap. The constructor builds window
 * parameters at the top-left corner, and the caller adds the view to the window manager with
 * getParams. Touches drag the window once they move past the slop, and a short touch with no drag
 * counts as a click. After each release, and after attaching, a countdown posts this Runnable,
 * which dims the window to 40% alpha. A new touch or detaching cancels the countdown and restores
 * full opacity.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.uzmap.pkg.uzcore.UZBootConfig;

public class UZFloatBox extends ImageView implements Runnable {

    private float touchRawX;
    private float touchRawY;
    private float downX;
    private float downY;
    private int size;
    private int touchSlop;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private long downTime;
    private int hideDelay = 5000;
    private boolean dragged;
    private int statusBarHeight;

    public UZFloatBox(Context context, int size) {
        super(context);
        this.size = size;

        // The context must be an Activity; any other context fails this cast.
        windowManager = ((Activity) context).getWindowManager();

        setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Two thirds of the system slop, so dragging starts sooner; for example 24 / 3 * 2 = 16
        // px.
        touchSlop = (ViewConfiguration.get(context).getScaledTouchSlop() / 3) * 2;

        statusBarHeight = UZBootConfig.get().statusBarHeight;

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION; // 应用窗口类型
        // The window never takes focus, and touches outside its bounds go to the windows behind
        // it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.height = size;
        layoutParams.width = size;
        layoutParams.alpha = 1.0f;
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.windowAnimations = android.R.style.Animation_Toast;
    }

    public WindowManager.LayoutParams getParams() {
        return layoutParams;
    }

    public void setInfo(Drawable drawable, int duration) {
        // Durations of 2000 ms or less fall back to 5000 ms: 1500 becomes 5000, while 8000 stays
        // 8000.
        hideDelay = duration <= 2000 ? 5000 : duration;
        setImageDrawable(drawable);
    }

    private void clearCountdown() {
        unfade();
        removeCallbacks(this);
    }

    private void startCountdown() {
        postDelayed(this, hideDelay);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        long upTime;
        int action = e.getAction();
        float x, y;
        this.touchRawX = e.getRawX();
        // The raw Y is moved up by the status bar height so it lines up with layoutParams.y.
        this.touchRawY = e.getRawY() - statusBarHeight;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                clearCountdown();
                downX = e.getX();
                downY = e.getY();
                downTime = SystemClock.uptimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                x = e.getX();
                y = e.getY();
                // Once the finger moves beyond the slop on either axis, every later move
                // repositions the window and marks this touch as a drag.
                if (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop) {
                    updateLayout();
                    dragged = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // On both up and cancel the fade countdown restarts and the drag state resets for
                // the next touch.
                startCountdown();
                downY = 0;
                downX = 0;
                upTime = SystemClock.uptimeMillis();
                // A click needs a press of 400 ms or less with no drag.
                if (upTime - downTime <= 400 && !dragged) {
                    performClick();
                }
                dragged = false;
                break;
        }
        return true;
    }

    private void updateLayout() {
        // Centres the window under the finger: raw X 300 with size 100 gives x = 250.
        int left = (int) (touchRawX - size / 2);
        int top = (int) (touchRawY - size / 2);
        layoutParams.x = left;
        layoutParams.y = top;
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startCountdown();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearCountdown();
    }

    private void fade() {
        layoutParams.alpha = 0.4f;
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void unfade() {
        layoutParams.alpha = 1.0f;
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    public void run() {
        fade();
    }
}
