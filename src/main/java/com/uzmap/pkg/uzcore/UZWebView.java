/*
 * A WebView that shows one page of a hybrid window, forwards page start, page finish and download
 * events to its UZHybridWindow, and turns native input into JavaScript events. Pages register one
 * listener per Event through addJsEventListener; that call may also start a native source (shake
 * sensor, battery receivers, tap or swipe tracking). A source later reports through
 * dispatchNativeEventToJs, which answers the stored WebViewModeContext. Subclasses construct the
 * view through the protected constructor and must then call initialize(), which creates the
 * settings helper, the clients and the ModuleManager. destroy() sets isDestroyed, stops the
 * sources and drops the references, after which most methods return early or return null.
 */
package com.uzmap.pkg.uzcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.DownloadListener;

import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.device.ShakeListener;
import com.uzmap.pkg.uzcore.external.device.ShakeService;
import com.uzmap.pkg.uzcore.external.layout.WebViewDelegate;
import com.uzmap.pkg.uzcore.uzmodule.ModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.ModuleManager;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzcore.uzmodule.args.AnimationArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.WebViewModeContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.util.WeakHashMap;

import org.json.JSONObject;

public class UZWebView extends WebViewDelegate implements
		DownloadListener {

	 /**
	  * Each constructor reads this value and then increments it, so the first instance gets
	  * identify -1, the second 0, and so on.
	  */
	 static int instanceCounter = -1;
    /**
     * Read once when the class loads; it converts velocities from pixels to dp and content height
     * to pixels.
     */
    static float density = UZBootConfig.get().density;
    
    private UZHybridWindow hybridWin;
    private UZAppActivity activity;
    private ModuleManager moduleManager;
    private LegacyWebViewClient webViewClient;

    private WebSettingsHelper webSettingsHelper;
    /**
     * Holds at most one listener per event, because a later registration replaces the earlier one.
     * Enum constants stay strongly reachable, so entries are never dropped by the weak keys; they
     * go only on remove or on page start.
     */
    private WeakHashMap<Event, WebViewModeContext> jsEventListeners;

    private VelocityTracker velocityTracker;
    private BatteryReceiver batteryReceiver;
    private BatteryLowReceiver batteryLowReceiver;
    private ShakeService shakeService;

    private ModuleContext pageParam;
    

    /**
     * type 0 is the only type that gets keyback, keymenu and page-start forwarding.
     */
    private int type, identify;
    /**
     * Starts at construction time, so a scroll-to-bottom within 200 ms of construction is
     * suppressed.
     */
    private long lastTouchTime, lastScrollTime = SystemClock.uptimeMillis();
    private boolean showProgress;

    /**
     * Set by addJsEventListener. Removing a swipe listener only drops its map entry, so
     * holdGesture stays true; later swipes find no listener and send nothing.
     */
    private boolean holdTapEvent, holdGesture;
	private String abUrl;

	
    private UZWebChromeClient webChromeClient;
    

    /**
     * Invoke by constructor of subclass, do not invoke this constructor
     */
    public UZWebView(Context context) {
        super(context);
        throw new RuntimeException("Do not have access!");
    }

    /**
     * The context must be a UZAppActivity, otherwise the cast throws. Nothing here touches
     * settings or clients; initialize() does that.
     */
    protected UZWebView(int inType, Context context, UZHybridWindow inWin) {
        super(context);

        this.hybridWin = inWin;
        this.type = inType;
        this.activity = (UZAppActivity) context;

        jsEventListeners = new WeakHashMap<Event, WebViewModeContext>(15);
        this.setDownloadListener(this);
        identify = instanceCounter++;
    }

    /**
     * Must run once before the view loads pages or takes touch. It reads getWidgetInfo() three
     * times, which needs hybridWin set and the view not yet destroyed.
     */
    protected void initialize() {

        setLayoutAnimation(null);

        setAnimation(null);

        setNetworkAvailable(false);

        webSettingsHelper = new WebSettingsHelper(this);

        webSettingsHelper.applySettings();

        // Turns remote debugging off on KitKat and later.
        if (UZCompat.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWebContentsDebuggingEnabled(false);
        }

        webChromeClient = new UZWebChromeClient();
        webChromeClient.setActivity(activity);
        webChromeClient.setDebug(getWidgetInfo().debug);
        setWebChromeClient(webChromeClient);

        // Picks the client by SDK level: LegacyWebViewClient below Honeycomb, ModernWebViewClient
        // from Honeycomb on.
        if (UZCompat.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            webViewClient = new LegacyWebViewClient();
        } else {
            webViewClient = new ModernWebViewClient();
        }
        webViewClient.setActivity(activity);
        webViewClient.setGuard(getWidgetInfo().guard);
        webViewClient.setSmartUpdate(getWidgetInfo().smartUpdate);
        setWebViewClient(webViewClient);

        // Created last and attached to this view; destroy() detaches it and then nulls the field.
        moduleManager = new ModuleManager();
        moduleManager.attachWebView(this);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDestroyed) {
            return false;
        }

        // The WebView handles the event first so scrolling and clicks still work. The result is
        // then forced to true for UP and CANCEL.
        boolean consumed = super.onTouchEvent(event);

        // Obtained lazily. handlerTracker recycles it after a swipe check, so the next touch
        // obtains a fresh tracker.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // The down time is the reference for the tap test in performGesture.
            lastTouchTime = SystemClock.uptimeMillis();
            ensureFocus();
            break;

        case MotionEvent.ACTION_UP:
            performGesture();
            consumed = true;
            break;

        case MotionEvent.ACTION_CANCEL:
            consumed = true;
            break;

        default:
            break;
        }

        return consumed;
    }

    private void ensureFocus() {
        if (!this.isFocused()) {
            this.requestFocus();
        }
    }

    /**
     * A tap fires when UP follows DOWN within the tap timeout; movement distance is not checked.
     * With a 100 ms timeout, down at 5000 and up at 5080 gives 80 ≤ 100, so tap fires; up at 5150
     * does not. A fast swipe can fire both tap and a swipe.
     */
    private void performGesture() {
        // 快速点击
        if (isHoldTapEvent()) {
        	int tapTimeout = ViewConfiguration.getTapTimeout();
        	long now = SystemClock.uptimeMillis();
        	long elapsed = now - lastTouchTime;
        	if(elapsed <= tapTimeout){
        		dispatchNativeEventToJs(Event.tap, null, null);
        	}
        }
        // 手势
        if (isHoldGesture()) {
            handlerTracker();
        }
    }

    /**
     * Velocity is computed in pixels per second (units 1000), then divided by density to give
     * dp/s. For example, 2400 px/s at density 2 gives 1200 dp/s.
     */
    private boolean handlerTracker() {
        VelocityTracker velocityTracker = this.velocityTracker;
        velocityTracker.computeCurrentVelocity(1000);

        int velX = (int) (velocityTracker.getXVelocity() / density);
        int velY = (int) (velocityTracker.getYVelocity() / density);

        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
            this.velocityTracker = null;
        }

        return onTracker(velX, velY);
    }

    /**
     * A swipe needs more than 1000 dp/s along its axis and must be faster along it than across
     * it. Always returns false.
     */
    private boolean onTracker(int velX, int velY) {
        int absY = velY < 0 ? -velY : velY;
        int absX = velX < 0 ? -velX : velX;

        int minSwipeVelocity = 1000;
        // Thresholds are strict. velX 1200 with velY -300 gives a right swipe. velX 1200 with velY
        // 1500 gives a down swipe. velX 1000, or equal magnitudes on both axes, gives nothing.
        if (velX > minSwipeVelocity && absX > absY) {
            rightSwipe();

        } else if (velX < -minSwipeVelocity && absX > absY) {
            leftSwipe();

        } else if (velY > minSwipeVelocity && absY > absX) {
            downSwipe();

        } else if (velY < -minSwipeVelocity && absY > absX) {
            upSwipe();

        }
        return false;
    }

    /**
     * Returns without running the script once activity is null, which is the case after destroy().
     */
    public void evaluateScript(final String script) {
        if (activity == null) {
            return;
        }
        
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                // KitKat and later use evaluateJavascript with no result callback; older versions
                // load a javascript: URL.
                if (UZCompat.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    evaluateJavascript(script, null);
                } else {
                    loadUrl("javascript:" + script);
                }
            }
        };
        activity.runOnUiThread(action, 0L);
    }
    
    /**
     * check type
     * 
     * @param inType widget type
     * @return true if current type is exact to specify type
     */
    public boolean checkType(int inType) {
        return inType == type;
    }

    public void setSupportZoom(boolean isSupport) {
        webSettingsHelper.setSupportZoom(isSupport);
    }

    /**
     * Runs for each new page. Clearing the map means a page must register its listeners again. The
     * clear does not stop the shake service or the battery receivers and does not reset the tap or
     * gesture flags; their events just find no listener.
     */
    protected void dispatchPageStarted(UZWebView view, final String url) {
        if (isDestroyed) {
            return;
        }
        if (view.willShowProgress()) {
            hybridWin.showLoading(-1, "\u52a0\u8f7d\u4e2d", null, false);
        }
        // Modules are reset only when the view already has back/forward history.
        if (view.copyBackForwardList().getSize() > 0) {
            moduleManager.resetModules();
        }
        jsEventListeners.clear();
        if (checkType(0)) {
            hybridWin.onPageStarted(view, url);
        }
    }

    protected void dispatchPageFinished(UZWebView view, String url) {
        if (isDestroyed) {
            return;
        }
        hybridWin.onPageFinished(view, url);
    }

    /**
     * get the identity of web view
     * 
     * @return identity
     */
    public int getIdentify() {
        return identify;
    }

    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    
    /** Get width of Window */
    public int getCSSVisualWidth() {
    	return activity.getVisualWidth(true);
    }
    /** Get height of Window */
    public int getCSSVisualHeight() {
    	return activity.getVisualHeight(true);
    }

    public boolean isHoldGesture() {
        return holdGesture;
    }

    public void setHoldGesture(boolean hold) {
        this.holdGesture = hold;
    }

    public boolean isHoldTapEvent() {
        return holdTapEvent;
    }

    public void setHoldTapEvent(boolean holdTapEvent) {
        this.holdTapEvent = holdTapEvent;
    }

    public void setShowProgress(boolean isProgress) {
        this.showProgress = isProgress;
    }

    public boolean willShowProgress() {
        return this.showProgress;
    }

    public int getFrameWidth() {
        return getWidth();
    }

    public int getFrameHeight() {
        return getHeight();
    }

    /**
     * Default-mode contexts are ignored. keyback and keymenu are stored only on type 0; on other
     * types they return before the put. Every other mode starts its native source if needed and
     * then replaces any earlier listener for that event.
     */
    public void addJsEventListener(WebViewModeContext args) {
        if (args.isDefaultMode()) {
            return;
        }
        switch (args.mode) {
        case keyback:
            if (this.checkType(0)) {
                hybridWin.setHoldKeyBack(true);
            } else {
                return;
            }
            break;
        case keymenu:
            if (!this.checkType(0)) {
                return;
            }
            break;
        case tap:
            setHoldTapEvent(true);
            break;
        case shake:
            startShakeService();
            break;
        case batterystatus:
            startBatteryListener();
            break;
        case swipeleft:
        case swiperight:
        case swipeup:
        case swipedown:
            setHoldGesture(true);
            break;
        case batterylow:
            startBatteryLowListener();
            break;
        }
        jsEventListeners.put(args.mode, args);
    }

    /**
     * Acts only if a listener is stored for the event. keymenu, the swipes and the remaining
     * events only lose their map entry.
     */
    public void removeJsEventListener(Event type) {
        if (type == null) {
            return;
        }
        WebViewModeContext args = jsEventListeners.get(type);
        if (args == null) {
            return;
        }
        jsEventListeners.remove(type);
        switch (type) {
        case keyback:
            if (this.checkType(0)) {
                hybridWin.setHoldKeyBack(false);
            }
            break;
        case tap:
            setHoldTapEvent(false);
            break;
        case shake:
            stopShakeService();
            break;
        case batterystatus:
            stopBatteryListener();
            break;
        case batterylow:
            stopBatteryLowListener();
            break;
        }
    }

    /**
     * A non-null value goes to success(value, false). Otherwise errorinfo is passed: null for tap,
     * shake and swipes, "" for scrolltobottom.
     */
    protected void dispatchNativeEventToJs(Event type, JSONObject value, String errorinfo) {
        WebViewModeContext args = jsEventListeners.get(type);
        if (args != null) {
            if (value != null) {
                args.success(value, false);
            } else {
                args.success(errorinfo, false, false);
            }
        }
    }

    private void startShakeService() {
        if (shakeService == null) {
            shakeService = new ShakeService();
            // Each shake detected by the service becomes a shake event for the stored listener.
            shakeService.setOnShakeListener(new ShakeListener() {
                @Override
                public void onShake() {
                    dispatchNativeEventToJs(Event.shake, null, null);
                }
            });
            // Start is posted to the view's queue; a service stopped before it runs is not started.
            final ShakeService service = shakeService;
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (shakeService == service) {
                        service.start();
                    }
                }
            });
        }
    }

    /**
     * Nulling the field also cancels a start still waiting in the view queue, because that
     * runnable compares identity. When reset or destroy calls this with a shake listener still
     * stored, the nested removeJsEventListener re-enters before the field is nulled, so stop()
     * runs twice; the emptied map ends the recursion.
     */
    private void stopShakeService() {
        if (shakeService != null) {
            shakeService.stop();
            removeJsEventListener(Event.shake);
        }
        shakeService = null;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver usually gets the current state
     * right after registration as well as on each later change.
     */
    private void startBatteryListener() {
        if (batteryReceiver == null) {
            batteryReceiver = new BatteryReceiver();
            // Registered once, when the receiver is made.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            activity.registerReceiver(batteryReceiver, filter);
        }
    }

    /**
     * Nulling the field lets a later startBatteryListener register again.
     */
    private void stopBatteryListener() {
        if (batteryReceiver != null) {
            activity.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
        }
    }

    /**
     * Same one-time registration as the battery status receiver, for ACTION_BATTERY_LOW.
     */
    private void startBatteryLowListener() {
        if (batteryLowReceiver == null) {
            batteryLowReceiver = new BatteryLowReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_LOW);
            activity.registerReceiver(batteryLowReceiver, filter);
        }
    }

    private void stopBatteryLowListener() {
        if (batteryLowReceiver != null) {
            activity.unregisterReceiver(batteryLowReceiver);
            batteryLowReceiver = null;
        }
    }

    private void leftSwipe() {
        dispatchNativeEventToJs(Event.swipeleft, null, null);
    }

    private void rightSwipe() {
        dispatchNativeEventToJs(Event.swiperight, null, null);
    }

    protected void upSwipe() {
        dispatchNativeEventToJs(Event.swipeup, null, null);
    }

    protected void downSwipe() {
        dispatchNativeEventToJs(Event.swipedown, null, null);
    }

    /**
     * Sends {"level", "isPlugged"}. level is the raw EXTRA_LEVEL, not divided by EXTRA_SCALE, and
     * missing extras read as 0. For example, level 57 on USB gives {"level":57,"isPlugged":true}.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (!Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                return;
            }
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            // True on any charger, whether the battery is charging or already full.
            boolean isPlug = plugged != 0;
            JSONObject value = new JSONObject();
            try {
                value.put("level", level);
                value.put("isPlugged", isPlug);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dispatchNativeEventToJs(Event.batterystatus, value, "");
        }
    }

    private class BatteryLowReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (!Intent.ACTION_BATTERY_LOW.equals(action)) {
                return;
            }
            // BATTERY_LOW carries no extras: the state is read from the sticky BATTERY_CHANGED.
            Intent state = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // With no sticky battery state, the low-battery intent is used, and its missing extras
            // give level 0 and isPlugged false.
            if (state == null) {
                state = intent;
            }
            int plugged = state.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int level = state.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

            boolean isPlug = plugged != 0;
            JSONObject value = new JSONObject();
            try {
                value.put("level", level);
                value.put("isPlugged", isPlug);
            } catch (Exception e) {
                e.printStackTrace();
            }
            dispatchNativeEventToJs(Event.batterylow, value, "");
        }
    }

    /**
     * No-op after destroy; otherwise the window owns where the child goes.
     */
    public void insertViewToWin(View child, ViewGroup.LayoutParams lp, String id) {
        if (isDestroyed) {
            return;
        }
        hybridWin.insertChildView(child, lp, id);
    }

    public void removeViewFromWin(View view) {
        if (isDestroyed) {
            return;
        }

        hybridWin.removeChildView(view);
    }

    /**
     * Guarded the same way as newLoadUrl: nothing loads after destroy or for a null or empty URL.
     */
    protected void start(String url) {
        if (isDestroyed || TextUtils.isEmpty(url)) {
            return;
        }

        loadUrl(url);
    }

    public void newLoadUrl(String url) {
        if (isDestroyed || TextUtils.isEmpty(url)) {
            return;
        }

        loadUrl(url);
    }

    public void newLoadData(String inData) {
        if (isDestroyed || TextUtils.isEmpty(inData)) {
            return;
        }

        // The string is loaded as HTML declared as UTF-8.
        loadData(inData, "text/html", "UTF-8");
    }

    public int getType() {
        return type;
    }

    public UZHybridWindow getHybridWin() {
        return this.hybridWin;
    }

    /**
     * check is root widget
     * 
     * @return true if is root widget
     */
    public boolean isRootWidget() {
        return hybridWin.isRootWidget();
    }

    public String getWindowName() {
        return isDestroyed ? null : hybridWin.getWindowName();
    }

    public String getAbUrl() {
        // Returns "" rather than null after destroy.
        return isDestroyed ? "" : this.abUrl;
    }

    public void setAbUrl(String abUrl) {
        this.abUrl = abUrl;
    }

    public ModuleContext getWidgetParam() {
        return isDestroyed ? null : hybridWin.getWidgetParam();
    }

    public void setPageParam(ModuleContext cxt) {
        this.pageParam = cxt;
    }

    public ModuleContext getPageParam() {
        // With no page param set, each call builds a new empty ModuleContext, so callers never get
        // null before destroy.
        return isDestroyed ? null : pageParam != null ? pageParam : new ModuleContext(null);
    }

    /**
     * get current widget info
     * 
     * @return widget info
     */
    public UZWidgetInfo getWidgetInfo() {
        return isDestroyed ? null : hybridWin.getWidgetInfo();
    }

    /**
     * get root widget info
     * 
     * @return root widget info
     */
    public UZWidgetInfo getRootWidgetInfo() {
        return isDestroyed ? null : hybridWin.getRootWidgetInfo();
    }

    public void setRefreshHeaderInfo(UZModuleContext cxt) {
        // Assumes the parent is a UZHybridView, otherwise the cast throws; with no parent nothing
        // happens.
        UZHybridView hybridView = (UZHybridView) this.getParent();
        if (hybridView != null) {
            hybridView.showRefreshHeader(cxt);
        }
    }

    public void startTransition(AnimationArgs args) {
        UZHybridView hybridView = (UZHybridView) this.getParent();
        if (hybridView != null) {
            hybridView.startTransition(args);
        }
    }

    public void refreshHeaderLoadDone() {
        UZHybridView hybridView = (UZHybridView) this.getParent();
        if (hybridView != null) {
            hybridView.onRefreshEnd();
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        // Hides the indicator that dispatchPageStarted showed, since a download produces no page
        // finish.
        if (willShowProgress()) {
            hybridWin.hideLoading();
        }
        webChromeClient.startDownload(activity, url, userAgent, contentDisposition, mimetype, contentLength);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        // The bottom is detected in two ways: a vertical clamp away from the top, or an exact
        // match of visible bottom and scaled content height. For example, content height 1000 at
        // density 2 gives 2000 px, and a view height of 800 with scrollY 1200 also gives 2000, so
        // it fires.
        if (clampedY && scrollY > 0) {
            onScrollToBottom();
        } else {
            final int visibleBottom = scrollY + getHeight();
            final int contentBottom = (int) (getContentHeight() * density);
            if (contentBottom == visibleBottom) {
                onScrollToBottom();
            }
        }
    }

    protected void onScrollToBottom() {
        // Debounced at 200 ms, and the timestamp updates even when an event is suppressed. Calls
        // at t=0 (last at -500), 150 and 400 fire, skip, fire; calls every 100 ms keep skipping.
        long now = SystemClock.uptimeMillis();
        long elapsed = now - lastScrollTime;
        lastScrollTime = now;
        if (elapsed > 200) {
            dispatchNativeEventToJs(Event.scrolltobottom, null, "");
        }

    }

    /**
     * Prepares the view for reuse: it clears isDestroyed, ends any pull-to-refresh, stops shake
     * and clears content, find matches, page name and history. Battery receivers and the listener
     * map are left as they are; the map is cleared on the next page start.
     */
    protected void reset() {
        this.isDestroyed = false;

        View parent = (View) this.getParent();
        if (parent instanceof UZHybridView) {
            ((UZHybridView) parent).completeRefresh();
        }

        this.stopShakeService();
        this.clearView();
        this.clearMatches();
        this.pageName = null;
        this.clearHistory();

        this.resumeCore();
    }

    @Override
    public void destroy() {
        // The flag makes repeated calls no-ops and is set first, so guarded methods called during
        // teardown return early. Native sources stop and the view leaves its parent before modules
        // detach and the references are nulled; super.destroy() runs last.
        if (!isDestroyed) {
            isDestroyed = true;
            
            stopShakeService();
            stopBatteryListener();
            stopBatteryLowListener();

            ViewGroup group = (ViewGroup) getParent();
            if (group != null) {
                group.removeView(this);
            }

            moduleManager.detachWebView(this);

            if (UZCompat.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                loadUrl("about:blank");
            }

            moduleManager = null;
            hybridWin = null;
            webSettingsHelper = null;
            activity = null;
            
            super.destroy();
        }
    }
    
    /**
     * Event names double as listener keys. This class itself dispatches tap, shake, the four
     * swipes, batterystatus, batterylow and scrolltobottom.
     */
    public enum Event {
        empty,
        pause,
        resume,
        online,
        offline,
        batterylow,
        batterystatus,
        scrolltobottom,
        viewappear,
        keyback,
        keymenu,
        viewdisappear,
        tap,
        shake,
        error,
        swipeleft,
        swiperight,
        swipeup,
        swipedown
    }
}
