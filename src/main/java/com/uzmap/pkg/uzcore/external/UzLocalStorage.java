/*
 * Stores string key/value pairs in a shared preferences file named "UzLocalStorage", opened with
 * the application context through one lazily created instance. Each write, removal or clear
 * commits at once through a single shared editor. A key that was never set reads back as an empty
 * string.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.uzmap.pkg.uzapp.UZApplication;

public class UzLocalStorage {

	private static UzLocalStorage instance;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	
	private UzLocalStorage() {
		Context context = UZApplication.get();
		preferences = context.getSharedPreferences(
			"UzLocalStorage", UZCompat.mode);
		editor = preferences.edit();
	}

	public static UzLocalStorage get() {
		if (instance == null) {
			instance = new UzLocalStorage();
		}
		return instance;
	}
	
	public void setItem(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}
	
	public String getItem(String key) {
		return preferences.getString(key, "");
	}
	
	public void removeItem(String key) {
		editor.remove(key);
		editor.commit();
	}
	
	public void clear() {
		editor.clear();
		editor.commit();
	}
}
