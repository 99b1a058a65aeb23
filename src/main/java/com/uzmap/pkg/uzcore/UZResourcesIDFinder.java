/*
 * Looks up drawable and style ids by name through the application context and
 * Resources.getIdentifier.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzapp.UZApplication;

/**
 * Finds resource ids by name in the app's package; 0 when absent.
 */
public class UZResourcesIDFinder {

	public static int getResDrawableID(String name) {
		return getResID(name, "drawable");
	}

	public static int getResStyleID(String name) {
		return getResID(name, "style");
	}

	/**
	 * Nothing is cached; each call asks Resources by name again.
	 */
	private static int getResID(String name, String type) {
		Context context = UZApplication.get();
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
