package com.uzmap.pkg.uzcore.external;

import android.content.Context;
import android.content.SharedPreferences;

import com.uzmap.pkg.uzapp.UZApplication;

import java.util.Set;

/**
 * Wraps one SharedPreferences file named UzSimpleStorage, opened in the mode from UZCompat, as a
 * lazily created singleton. Every put or remove goes through one shared editor and commits right
 * away. Each value is therefore written before the call returns, and reads go straight to the
 * preferences.
 */
public class UZSimpleStorage {
	private static UZSimpleStorage instance;

	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	private UZSimpleStorage(Context context) {
		preferences = context.getSharedPreferences("UzSimpleStorage",
				UZCompat.mode);
		// One editor is created here and reused for every later write, rather than a new one per
		// call.
		editor = preferences.edit();
	}

	/**
	 * @return the singleton instance of this class
	 */
	public static UZSimpleStorage get() {
		// The instance is built on first use with the application context.
		if (instance == null) {
			instance = new UZSimpleStorage(UZApplication.get());
		}

		return instance;
	}

	public void putBoolean(String key, boolean value) {
		editor.putBoolean(key, value);
		commit();
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public void putFloat(String key, float value) {
		editor.putFloat(key, value);
		commit();
	}

	public float getFloat(String key, float defValue) {
		return preferences.getFloat(key, defValue);
	}

	public void putInt(String key, int value) {
		editor.putInt(key, value);
		commit();
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public void putLong(String key, long value) {
		editor.putLong(key, value);
		commit();
	}

	/**
	 * Despite its name, this overload reads a long, matching what putLong stores.
	 */
	public long getInt(String key, long defValue) {
		return preferences.getLong(key, defValue);
	}

	public void putString(String key, String value) {
		editor.putString(key, value);
		commit();
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public void putStringSet(String key, Set<String> values) {
		editor.putStringSet(key, values);
		commit();
	}

	public Set<String> getStringSet(String key, Set<String> defValue) {
		return preferences.getStringSet(key, defValue);
	}

	public boolean contains(String key) {
		return preferences.contains(key);
	}

	public void remove(String key) {
		editor.remove(key);
		commit();
	}

	/**
	 * Commits at once, which writes synchronously and blocks the caller on disk I/O.
	 */
	private void commit() {
		editor.commit();
	}

}
