/*
 * A FrameLayout that hosts a UZWebView beneath a hidden refresh header and implements
 * pull-to-refresh and pull-up by scrolling itself. When interception is enabled,
 * onInterceptTouchEvent claims vertical drags while the web view sits at its top or bottom.
 * onTouchEvent then moves the content with damping, and on release a Scroller, stepped by
 * computeScroll, animates back to rest or into the refresh position. showRefreshHeader configures
 * the header and turns interception on, and completeRefresh ends a refresh by scrolling back. The
 * view also runs animations described by AnimationArgs, one at a time. With a fill-after
 * translation it moves itself by rewriting its RelativeLayout margins, so its parent must be a
 * RelativeLayout.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.layout.UZRefreshHeader;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.args.AnimationArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.RefreshConfig;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONObject;

public class UZHybridView extends FrameLayout {

    /**
     * This static value is read when the class loads, so UZBootConfig.createInstance must already
     * have run.
     */
    private static float density = UZBootConfig.get().density;

    private Context context;

    private Scroller scroller;

    /**
     * Holds the last raw Y position. It is updated on each handled move, so distances are
     * per-event deltas, not totals since touch-down.
     */
    private int downY;

    /**
     * The field is static and each constructor overwrites it with the same half-slop value.
     */
    private static int touchSlop;

    /**
     * pullingDown and pullingUp pick the move handler and the sign that computeScroll applies.
     * computeScroll clears both when the scroller reaches 0.
     */
    private boolean pullingDown;

    private boolean pullingUp;

    private boolean interceptEnabled;

    private boolean hasHeader;

    private boolean refreshing;

    private UZRefreshHeader refreshHeader;

    private RefreshConfig refreshConfig;

    private UZWebView webView;

    private int refreshDistance;

    /**
     * Holds a negative scrollY threshold. Releasing at or beyond it starts a refresh. For example,
     * density 3.0 gives -135.
     */
    private int headerOffset;

    private boolean animating;

    /**
     * The value 0 means the drag is short of headerOffset and 1 means it is past it, so the header
     * only updates on a crossing.
     */
    private int headerState;
    /**
     * Posted runnables deliver the listener callbacks on a later message-loop pass, not inside the
     * animation callback itself.
     */
    private Runnable startAnimRunnable = new Runnable() {
        @Override
        public void run() {
            notifyAnimationStart();
        }
    };

    private Runnable endAnimRunnable = new Runnable() {
        @Override
        public void run() {
            notifyAnimationEnd();
        }
    };
    private AnimationListener animationListener;

    public UZHybridView(Context context) {
        super(context);
        this.context = context;
        scroller = new Scroller(context, new DecelerateInterpolator());
        // Two thirds of the screen height, dividing first; for example 1920 / 3 * 2 = 1280.
        refreshDistance = UZBootConfig.get().heightPixels / 3 * 2;
        setFadingEdgeLength(0);
        setBackgroundColor(UZCompat.transparent);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop() / 2;
        headerOffset = -UZBootConfig.get().defaultRefreshHeaderHeight;
    }

    /**
     * The header is refreshDistance tall with a matching negative top margin, so it sits above the
     * view and shows only while scrollY is negative. This method must run before the header or web
     * view is used.
     */
    public void attachWebView(UZWebView child) {
        refreshHeader = new UZRefreshHeader(context);
        LayoutParams hlp = UZCompat.FLP(UZCompat.FILL, refreshDistance);
        hlp.topMargin = -refreshDistance;
        hlp.gravity = Gravity.TOP;
        addView(refreshHeader, hlp);
        refreshHeader.setVisibility(View.GONE);

        webView = child;
        LayoutParams wlp = UZCompat.FLP(UZCompat.FILL, UZCompat.FILL);
        webView.setLayoutParams(wlp);
        addView(webView);
    }

    public UZWebView getWebView() {
        return webView;
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.newLoadUrl(url);
        }
    }

    /**
     * Only runs when interception is enabled. Each move compares one step of the gesture to
     * touchSlop, because downY is reset after any move the view does not claim. Once a pull is
     * claimed, true is returned and the rest of the gesture goes to onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = false;
        if (interceptEnabled) {
            int action = event.getAction();
            int y = (int) event.getRawY();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int distance = y - downY;
                    boolean slop = Math.abs(distance) > touchSlop;
                    if (distance > 0 && slop) {
                        // Pulls are refused while a refresh is in progress, so a drag cannot
                        // restart one.
                        if (canPullDown() && !refreshing) {
                            pullingDown = true;
                            intercepted = true;
                            break;
                        }
                    } else if (distance < 0 && slop) {
                        if (canPullUp() && !refreshing) {
                            pullingUp = true;
                            webView.onScrollToBottom();
                            intercepted = true;
                            break;
                        }
                    }
                    downY = y;
                    break;
            }
        }
        return intercepted;
    }

    /**
     * Always returns true to keep receiving the gesture. The ACTION_UP, CANCEL and OUTSIDE events
     * all end the pull through onTouchRelease.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getRawY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                int distance = y - downY;
                if (pullingDown) {
                    movePullDown(distance);
                } else if (pullingUp) {
                    movePullUp(distance);
                }
                downY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                onTouchRelease();
                break;
        }
        return true;
    }

    /**
     * Downward moves are damped to half and upward moves to 0.7, and pushing back up never passes
     * scrollY 0. Example: startY -20 and distance -40 give scrollAmount -28 and bound 8, so
     * scrollBy(0, 20) lands exactly on 0. A downward distance of 30 scrolls by -15.
     */
    private void movePullDown(int distance) {
        int startY = getScrollY();
        // slow down when it is scrolling down.
        int scrollAmount;
        if (distance > 0) {
            scrollAmount = (int) (distance * .5f);
        } else {
            scrollAmount = (int) (distance * .7f);
            int bound = startY - scrollAmount;
            if (bound >= 0) {
                scrollBy(0, -(scrollAmount + bound));
                return;
            }
        }

        scrollBy(0, -scrollAmount);

        // 下拉
        if (startY <= headerOffset && headerState == 0) {
            if (hasHeader) {
                refreshHeader.setArrowVisibility(View.VISIBLE);
                refreshHeader.setProgressBarVisibility(View.GONE);
                refreshHeader.showUptext();
                refreshHeader.rotateArrowImage(1);
            }
            if (refreshing) {
                refreshing = false;
            }
            headerState = 1;
        } else if (startY > headerOffset && headerState == 1) {
            if (hasHeader) {
                refreshHeader.setArrowVisibility(View.VISIBLE);
                refreshHeader.setProgressBarVisibility(View.GONE);
                refreshHeader.showDowntext();
                refreshHeader.rotateArrowImage(0);
            }
            headerState = 0;
        }
    }

    /**
     * This mirrors movePullDown for positive scrollY. Example: startY 20 and distance 40 give
     * scrollAmount 28 and bound -8, so scrollBy(0, -20) clamps exactly to 0.
     */
    private void movePullUp(int distance) {
        int startY = getScrollY();
        // slow down when it is scrolling up.
        int scrollAmount;
        if (distance < 0) {
            scrollAmount = (int) (distance * .5f);
        } else {
            scrollAmount = (int) (distance * .7f);
            int bound = startY - scrollAmount;
            if (bound <= 0) {
                scrollBy(0, -(scrollAmount + bound));
                return;
            }
        }
        scrollBy(0, -scrollAmount);
    }

    /**
     * A downward pull refreshes only when a header is configured and the release point is at or
     * past headerOffset. Every other case animates back to rest.
     */
    private void onTouchRelease() {
        int sy = getScrollY();
        if (pullingDown) {
            if (!hasHeader) {
                animateBackToTop();
            } else {
                if (sy <= headerOffset) {
                    startRefresh();
                } else {
                    animateBackToTop();
                }
            }
        } else if (pullingUp) {
            animateBackToBottom();
        }
    }

    /**
     * The scroller runs from the current scrollY to headerOffset, which leaves the header showing
     * while the refresh runs. For example, sy -300 with headerOffset -135 gives dist 165.
     * pullingDown stays set because the scroller does not end at 0.
     */
    private void startRefresh() {
        refreshing = true;
        headerState = 0;
        int sy = getScrollY();
        int dist = headerOffset - sy;
        if (hasHeader) {
            refreshHeader.setArrowVisibility(View.GONE);
            refreshHeader.setProgressBarVisibility(View.VISIBLE);
            refreshHeader.setTextVisibility(View.VISIBLE);
            refreshHeader.showLoadingText();
        }
        scroller.startScroll(0, sy, 0, dist);
        invalidate();
        if (refreshConfig != null) {
            refreshConfig.success("", true, false);
        }
    }

    /**
     * The scroller runs from sy to 0, and computeScroll applies it while pullingDown is set.
     */
    private void animateBackToTop() {
        int sy = getScrollY();
        int dist = -sy;
        scroller.startScroll(0, sy, 0, dist);
        postInvalidate();
    }

    /**
     * The scroller runs from -sy up to 0, and computeScroll negates it for pull-up. For example,
     * sy 200 scrolls 200 → 0.
     */
    private void animateBackToBottom() {
        int sy = getScrollY();
        int dist = sy;
        scroller.startScroll(0, -sy, 0, dist);
        postInvalidate();
    }

    /**
     * Each frame applies the scroller position and requests another frame. Reaching 0 clears both
     * pull flags and ends the gesture.
     */
    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int sy = scroller.getCurrY();
            if (pullingDown) {
                scrollTo(0, sy);
            } else if (pullingUp) {
                scrollTo(0, -sy);
            }

            postInvalidate();
            if (sy == 0) {
                pullingDown = false;
                pullingUp = false;
            }
        }
    }

    /**
     * Does nothing unless a refresh is active, so repeated completeRefresh calls are harmless.
     */
    private void finishRefresh() {
        if (refreshing) {
            if (hasHeader) {
                refreshHeader.setArrowVisibility(View.VISIBLE);
                refreshHeader.setProgressBarVisibility(View.GONE);
                refreshHeader.setLastTime();
                refreshHeader.showDowntext();
            }

            animateBackToTop();
            resetRefreshing();
        }
    }

    private void resetRefreshing() {
        refreshing = false;
    }

    private boolean canPullDown() {
        return webView.getScrollY() == 0;
    }

    /**
     * The content height is in CSS pixels, so it is scaled by density before comparing it with
     * pixel positions, and only an exact match counts. Example: 1000 × 3.0 = 3000 equals scrollY
     * 1200 plus height 1800.
     */
    private boolean canPullUp() {
        int contentBottom = (int) (webView.getContentHeight() * density);
        int visibleBottom = webView.getScrollY() + webView.getHeight();
        return contentBottom == visibleBottom;
    }

    public void setInterceptEnabled(boolean enabled) {
        this.interceptEnabled = enabled;
    }

    public void completeRefresh() {
        finishRefresh();
    }

    public void onRefreshEnd() {
        completeRefresh();
    }

    /**
     * args must be a RefreshConfig or the cast throws. A non-empty image path is resolved against
     * the web view's URL, and an empty one is passed unchanged.
     */
    public void showRefreshHeader(UZModuleContext args) {
        refreshConfig = (RefreshConfig) args;

        hasHeader = refreshConfig.showHeader;
        refreshHeader.setTextColor(refreshConfig.textColor);
        refreshHeader.setBackgroundColor(refreshConfig.bgColor);
        refreshHeader.setShowTime(refreshConfig.showTime);
        refreshHeader.setDowntext(refreshConfig.textDown);
        refreshHeader.setUptext(refreshConfig.textUp);
        refreshHeader.showDowntext();
        String imagePath = refreshConfig.imagePath;
        if (!TextUtils.isEmpty(imagePath)) {
            imagePath = UZUtility.makeAbsUrl(webView.getAbUrl(),
                    imagePath);
        }

        refreshHeader.setImage(imagePath);
        refreshHeader.setVisibility(View.VISIBLE);
        setInterceptEnabled(true);
    }

    /**
     * If post fails, the listener is notified directly so the start is not lost.
     */
    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();
        if (!post(startAnimRunnable)) {
            notifyAnimationStart();
        }
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (!post(endAnimRunnable)) {
            notifyAnimationEnd();
        }
    }

    private void notifyAnimationStart() {
        if (animationListener != null) {
            animationListener.onStart();
        }
    }

    /**
     * The listener is cleared after onEnd, so each listener sees at most one end.
     */
    private void notifyAnimationEnd() {
        if (animationListener != null) {
            animationListener.onEnd();
            this.setAnimationListener(null);
        }
    }

    /**
     * Calls made while an animation runs are ignored. When the view lies outside its parent, it
     * switches to a software layer above API 10 during the animation, and restores the previous
     * layer type at the end. success is reported to the script before animating is cleared.
     */
    protected synchronized void startTransition(final AnimationArgs args) {
        if (isAnimating()) {
            return;
        }

        beginAnimation();

        int previousLayerType = View.LAYER_TYPE_NONE;
        if (isOutOfBounds() && UZCompat.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            previousLayerType = getLayerType();
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        final int layerType = previousLayerType;

        Animation animation = args.createAnimation();

        setAnimationListener(new AnimationListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd() {
                // Moves the margins to where the animation ended before clearAnimation drops the
                // transform, so the view stays in place.
                if (args.isTranslate() && args.isFillAfter()) {
                    translateLayout(args.translateX, args.translateY);
                }
                clearAnimation();
                if (UZCompat.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    setLayerType(layerType, null);
                }

                args.success(new JSONObject(), true);
                endAnimation();
            }
        });
        startAnimation(animation);
    }

    public void setAnimationListener(AnimationListener listener) {
        this.animationListener = listener;
    }

    /**
     * A negative width or height stands for the parent's right or bottom, but rlp keeps the
     * original size values. A frame that overflows, or that fills the parent, gets a negative
     * right or bottom margin. For example, winRight 1080, nw 1080 and nx 100 give rightMargin
     * -100.
     */
    private void translateLayout(int transX, int transY) {
        RelativeLayout.LayoutParams oldlp = (RelativeLayout.LayoutParams) this
                .getLayoutParams();

        int nx = oldlp.leftMargin + transX;
        int ny = oldlp.topMargin + transY;
        int nw = oldlp.width;
        int nh = oldlp.height;
        RelativeLayout.LayoutParams rlp = UZCompat.RLP(nw, nh);

        View win = (View) this.getParent();
        int winRight = win.getRight();
        int winBottom = win.getBottom();

        if (nw < 0) {
            nw = winRight;
        }
        if (nh < 0) {
            nh = winBottom;
        }

        // calculate right margin
        int frameRight = nx + nw;
        if (frameRight > winRight || nw == winRight) {
            rlp.rightMargin = winRight - frameRight;
        } else {
            rlp.rightMargin = 0;
        }

        // calculate bottom margin
        int frameBottom = ny + nh;
        if (frameBottom > winBottom || nh == winBottom) {
            rlp.bottomMargin = winBottom - frameBottom;
        } else {
            // When the frame's bottom lands exactly at 0, the top margin is shifted down by one
            // pixel.
            if (frameBottom == 0) {
                ny++;
                rlp.bottomMargin = 0;
            } else {
                rlp.bottomMargin = 0;
            }
        }

        rlp.topMargin = ny;
        rlp.leftMargin = nx;
        setLayoutParams(rlp);
    }

    /**
     * A negative size is treated as a layout constant, not a pixel size. On an axis, the view
     * counts as out of bounds when such a size has a positive margin, when the margin is negative,
     * or when margin plus size passes the parent's right or bottom.
     */
    private boolean isOutOfBounds() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();

        View win = (View) this.getParent();
        int winRight = win.getRight();
        int winBottom = win.getBottom();

        int nx = lp.leftMargin;
        int nw = lp.width;

        int ny = lp.topMargin;
        int nh = lp.height;

        boolean outOfBoundsX = (nw < 0 && nx > 0) || nx < 0 || (nx + nw) > winRight;
        boolean outOfBoundsY = (nh < 0 && ny > 0) || ny < 0 || (ny + nh) > winBottom;

        return outOfBoundsX || outOfBoundsY;
    }

    private void beginAnimation() {
        animating = true;
    }

    private void endAnimation() {
        animating = false;
    }

    private boolean isAnimating() {
        return animating;
    }
}
