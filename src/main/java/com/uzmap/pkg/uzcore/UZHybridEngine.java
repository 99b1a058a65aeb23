/*
 * Wraps a UZHybridController for a UZAppActivity and forwards lifecycle, key, back, widget and
 * callback events to it. Most forwarding methods do nothing until setController has run. Execution
 * requests made before onStartupFinished are held in pendingArgs, which keeps only the latest.
 * They run once startup finishes, and then the startup page is removed. The class also shows one
 * floating icon view, added straight to the activity's WindowManager. The floatBoxShown flag makes
 * repeated show or hide calls no-ops.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.external.UzResourceCache;
import com.uzmap.pkg.uzcore.external.layout.UZFloatBox;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;
import com.uzmap.pkg.uzcore.uzmodule.args.JsonArgs;
import com.uzmap.pkg.uzcore.uzmodule.args.WidgetContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

public class UZHybridEngine {

    /**
     * The flag is static, so it is shared by every engine. enable() sets it, and disable() and
     * onPause clear it.
     */
    private static boolean enabled = false;

    private boolean started;

    private UZFloatBox floatBox;

    private boolean floatBoxShown;

    /**
     * Holds only the most recent request made before startup. A second early call replaces the
     * first.
     */
    private FrameBaseContext pendingArgs;

    private UZHybridController controller;

    private UZAppActivity activity;

    /**
     * The context must be a UZAppActivity, because the cast throws ClassCastException for any
     * other Context.
     */
    public UZHybridEngine(Context context) {
        activity = (UZAppActivity) context;
    }

    public void setController(UZHybridController controller) {
        this.controller = controller;
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Unlike the guarded forwarders, this calls the controller directly, so setController must
     * have run first.
     */
    public UZWidgetInfo getWidgetInfo() {
        return controller.getWidgetInfo();
    }

    protected void onResume() {
        if (controller != null) {
            controller.onResume();
        }
    }

    /**
     * disable() is reached only when a controller is set, so onPause without one leaves the static
     * flag unchanged.
     */
    protected void onPause() {
        if (controller != null) {
            disable();
            controller.onPause();
        }
    }

    /**
     * Like getWidgetInfo, this needs a controller already set.
     */
    protected Bitmap getSnapshot() {
        return controller.getSnapshot();
    }

    /**
     * The started flag is set only when a controller exists. Without one, execute keeps buffering
     * requests. The buffered request runs before the startup page is removed.
     */
    protected void onStartupFinished() {
        if (controller != null) {
            started = true;
            if (pendingArgs != null) {
                execute(pendingArgs);
                pendingArgs = null;
            }
            activity.removeStartupPage(false);
        }
    }

    protected boolean isStarted() {
        return started;
    }

    protected void onStop() {
        if (controller != null) {
            controller.onStop();
        }
    }

    public void onStart() {
        if (controller != null) {
            controller.onStart();
        }
    }

    public void onDestroy() {
        if (controller != null) {
            controller.onDestroy();
        }
    }

    public void setConnected(boolean connected) {
        if (controller != null) {
            controller.setConnected(connected);
        }
    }

    /**
     * Before startup the request is stored rather than run. After startup it goes straight to the
     * controller.
     */
    public final void execute(FrameBaseContext args) {
        if (!isStarted()) {
            pendingArgs = args;
        } else {
            controller.execute(args);
        }
    }

    public void onKeyDown(int keyCode) {
        if (controller != null) {
            controller.onKeyDown(keyCode);
        }
    }

    /**
     * Returns false when no controller is set, so the caller falls back to its own back handling.
     */
    public boolean onBackPressed() {
        return controller != null && controller.onBackPressed();
    }

    public void onWidgetChanged(UZWidgetInfo wgtInfo) {
        if (controller != null) {
            controller.onWidgetChanged(wgtInfo);
        }
    }

    public void callback(WidgetContext args) {
        if (controller != null) {
            controller.callback(args);
        }
    }

    protected void onWidgetAttached(UZHybridWidget widget) {
        if (controller != null) {
            controller.onWidgetAttached(widget);
        }
    }

    /**
     * The icon is sized at 1.1 times the system app icon size, truncated to an int; for example 48
     * px becomes 52. The display time defaults to 5000 when the args lack "duration". The
     * UZFloatBox is built once and reused by later shows.
     */
    public void showFloatBox(JsonArgs args, UZWidgetInfo wInfo) {
        if (!floatBoxShown) {
            int appsize = activity.getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
            appsize = (int) (appsize * 1.1f);

            if (floatBox == null) {
                floatBox = new UZFloatBox(activity, appsize);
            }

            String iconPath = args.optString("iconPath");
            int duration = args.optInt("duration", 5000);

            iconPath = UZUtility.makeRealPath(iconPath, wInfo);
            // Falls back to the bundled uz_icon when the cache yields no drawable for the resolved
            // path.
            Drawable drawable = UzResourceCache.get().getDrawable(iconPath, activity);
            if (drawable == null) {
                drawable = activity.getResources().getDrawable(UZResources.uz_icon);
            }
            floatBox.setInfo(drawable, duration);
            floatBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click passes a null WidgetContext to the controller's callback.
                    controller.callback(null);
                }
            });

            WindowManager wmg = activity.getWindowManager();
            // The view is added to the window on every show, which is why floatBoxShown guards
            // this whole method.
            wmg.addView(floatBox, floatBox.getParams());
            floatBoxShown = true;
        }
    }

    /**
     * removeViewImmediate detaches the view synchronously. Clearing the flag lets the next
     * showFloatBox add the same view again.
     */
    public void hideFloatBox() {
        if (floatBox != null && floatBoxShown) {
            WindowManager wmg = activity.getWindowManager();
            wmg.removeViewImmediate(floatBox);
            floatBoxShown = false;
        }
    }
}
