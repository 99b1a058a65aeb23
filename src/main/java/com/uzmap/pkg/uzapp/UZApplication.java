/*
 * Keeps the one running Application in a static field set in onCreate, so engine code without a
 * Context can reach it through get(), and reads the app's boolean switches from its resources by
 * name.
 */
package com.uzmap.pkg.uzapp;

import android.app.Application;
import android.content.res.Resources;

/**
 * The engine's application. Its switches come from the app's settings (res/values/uz_settings.xml).
 */
public class UZApplication extends Application {

	private static UZApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The running application, null before onCreate.
	 */
	public static UZApplication get() {
		return instance;
	}

	/** Setting uz_forbidden_analytics: true turns analytics off. */
	public boolean forbiddenAnalytics() {
		return setting("uz_forbidden_analytics");
	}

	/** Setting uz_mam_module: true when the app carries the mam module, which reports analytics. */
	public boolean containMamModule() {
		return setting("uz_mam_module");
	}

	/**
	 * The bool resource is looked up by name in the app's own package at run time. A missing
	 * resource gives id 0 and so false, so an app without the setting keeps the switch off.
	 */
	private boolean setting(String name) {
		Resources res = getResources();
		int id = res.getIdentifier(name, "bool", getPackageName());
		return id != 0 && res.getBoolean(id);
	}
}
