/*
 * Captures screen metrics, status bar height, network connection type and package info once, at
 * creation, into one process-wide instance whose fields are public. createInstance must run before
 * get(), which returns null until then. Later createInstance calls ignore their context and return
 * the first instance.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

public class UZBootConfig {
        public static final float DEFAULT_FONT_SIZE = 15.0f;

    private static UZBootConfig instance;

    public DisplayMetrics displayMetrics;

    public int connectionType;

    public PackageInfo mPackageInfo;

    public ApplicationInfo mAppInfo;

    public int heightPixels;

    public int widthPixels;

    public int densityDpi;

    public float density;

    public int validHeightPixels;

    public int statusBarHeight;
    public int defaultRefreshHeaderHeight;

    /**
     * 连续滑动的速率
     */
    public static final int SWIPE_RATE = 1000;

    /**
     * Every field is filled by init during construction, so an instance is complete once
     * createInstance returns.
     */
    private UZBootConfig(Context context) {
        init(context);
    }

    /**
     * The check is not synchronized, and the first caller's context decides every stored value.
     */
    public static UZBootConfig createInstance(Context context) {
        if (instance == null)
            instance = new UZBootConfig(context);
        return instance;
    }

    public static UZBootConfig get() {
        return instance;
    }

    /**
     * The steps run in order because validHeightPixels needs statusBarHeight. Example:
     * heightPixels 1920 with a 72 px status bar gives validHeightPixels 1848, and density 3.0
     * gives defaultRefreshHeaderHeight 135.
     */
    private void init(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.displayMetrics = metrics;
        this.heightPixels = metrics.heightPixels;
        this.widthPixels = metrics.widthPixels;
        this.density = metrics.density;
        this.densityDpi = metrics.densityDpi;
        computeStatusBarHeight(context);
        // Must run after computeStatusBarHeight, which sets the value subtracted here.
        validHeightPixels = heightPixels - statusBarHeight;
        connectionType = UZCoreUtil.getConnectedType();
        defaultRefreshHeaderHeight=(int) (density*45);
        initAppInfo(context);
    }

    /**
     * Reads the status bar dimension's resource id from the platform's internal R class by
     * reflection. Any exception leaves statusBarHeight at 0, so validHeightPixels then equals
     * heightPixels.
     */
    private final void computeStatusBarHeight(Context context) {
        Class<?> dimenClass = null;
        Object dimenObj = null;
        Field field = null;
        int resId = 0;
        try {
            dimenClass = Class.forName("com.android.internal.R$dimen");
            dimenObj = dimenClass.newInstance();
            field = dimenClass.getField("status_bar_height");
            resId = Integer.parseInt(field.get(dimenObj).toString());
            this.statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            
        }
    }

    /**
     * If the package lookup throws NameNotFoundException, the stack trace is printed and
     * mPackageInfo and mAppInfo stay null.
     */
    private void initAppInfo(Context context) {
        String pkg = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        final int flags = 65535;

        try {
            mPackageInfo = packageManager.getPackageInfo(pkg, flags);
            mAppInfo = packageManager.getApplicationInfo(pkg, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
