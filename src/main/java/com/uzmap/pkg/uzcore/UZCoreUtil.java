/*
 * Static helpers the engine shares, all reaching the platform through the running UZApplication,
 * so the application's onCreate must have run first. Network state is reduced to one small int and
 * sizes are turned from dip into pixels. CSS-like colors and pixel values are read from strings,
 * and cookies go through the web views' CookieManager.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.external.UZCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Engine helpers: network state, units, logging, app info, colors and cookies.
 */
public class UZCoreUtil {

	private static final String TAG = "UZEngine";

	/**
	 * 0 when no network is connected, 2 on wifi, 1 on any other (mobile) network.
	 */
	public static int getConnectedType() {
		ConnectivityManager cm = (ConnectivityManager) UZApplication.get()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service and no active network both read as 0.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}

	public static int dipToPix(int dip) {
		float density = UZApplication.get().getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 5 dip at density 1.5 gives (int)(7.5 + 0.5) = 8.
		return (int) (dip * density + 0.5f);
	}

	public static void loge(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void logd(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static String getAppName() {
		Context c = UZApplication.get();
		return String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
	}

	public static String getAppVersionName() {
		Context c = UZApplication.get();
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			// Any lookup failure gives null instead of an exception.
			return null;
		}
	}

	public static String formatDate(long time) {
		// A formatter is built per call, so calls from different threads share none.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
	}

	/**
	 * Reads "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" and "rgba(r,g,b,a)" with a from 0 to 1.
	 * Anything else gives transparent.
	 */
	public static int parseColor(String color) {
		if (TextUtils.isEmpty(color)) {
			return UZCompat.transparent;
		}
		color = color.trim();
		try {
			if (color.startsWith("#")) {
				if (color.length() == 4) {
					char r = color.charAt(1), g = color.charAt(2), b = color.charAt(3);
					// The short form doubles each digit, so "#f80" becomes "#ff8800".
					color = "#" + r + r + g + g + b + b;
				}
				// An unreadable hex color throws here and ends as transparent through the catch
				// below.
				return Color.parseColor(color);
			}
			String lower = color.toLowerCase(Locale.US);
			int open = lower.indexOf('(');
			int close = lower.lastIndexOf(')');
			// Both parentheses must be present and in order; "rgba" passes the "rgb" prefix test
			// too.
			if (lower.startsWith("rgb") && open > 0 && close > open) {
				String[] parts = lower.substring(open + 1, close).split(",");
				int r = Integer.parseInt(parts[0].trim());
				int g = Integer.parseInt(parts[1].trim());
				int b = Integer.parseInt(parts[2].trim());
				int a = 255;
				if (parts.length > 3) {
					// Alpha 0.5 becomes round(127.5) = 128. Fewer than three parts throw and end
					// as transparent.
					a = Math.round(Float.parseFloat(parts[3].trim()) * 255);
				}
				return Color.argb(a, r, g, b);
			}
		} catch (Exception e) {
			loge("bad color: " + color);
		}
		return UZCompat.transparent;
	}

	/**
	 * "12" and "12px" give 12; "auto" fills the parent; null or unreadable text gives 0.
	 */
	public static int parseCssPixel(String pixel) {
		if (TextUtils.isEmpty(pixel)) {
			return 0;
		}
		pixel = pixel.trim();
		if ("auto".equalsIgnoreCase(pixel)) {
			return UZCompat.FILL;
		}
		if (pixel.endsWith("px")) {
			pixel = pixel.substring(0, pixel.length() - 2).trim();
		}
		try {
			// Fractions are cut toward zero, so "12.7px" gives 12.
			return (int) Float.parseFloat(pixel);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * The cookies the web views keep for url, so requests and pages share them.
	 */
	public static String getCookie(String url) {
		return CookieManager.getInstance().getCookie(url);
	}

	public static void setCookie(String url, String cookie) {
		CookieManager manager = CookieManager.getInstance();
		manager.setAcceptCookie(true);
		manager.setCookie(url, cookie);
		// flush writes the cookie store to storage right away instead of waiting for the manager's
		// own sync.
		manager.flush();
	}
}
