/*
 * Supplies identity values for the engine's services. The push host is read from the app's string
 * resources. The device id is random, created on first use and kept in private preferences. The
 * per-widget token is hashed from the widget id and the device id.
 */
package com.uzmap.pkg.uzkit;

import android.content.Context;
import android.content.SharedPreferences;

import com.uzmap.pkg.uzapp.UZApplication;

import java.security.MessageDigest;
import java.util.UUID;

/**
 * Values the engine hands to its services: the push server, the device id and the user token.
 */
public class UZOpenApi {

	private static final String PREFS = "uz_open_api";

	/**
	 * The push server's address, setting uz_push_host; empty when not set.
	 */
	public static String pushHost() {
		Context c = UZApplication.get();
		// getIdentifier returns 0 when the app has no string resource of that name.
		int id = c.getResources().getIdentifier("uz_push_host", "string", c.getPackageName());
		return id != 0 ? c.getString(id) : "";
	}

	/**
	 * A device id made once and kept in the app's preferences, so it stays the same across runs.
	 */
	public static synchronized String getUUID() {
		SharedPreferences sp = UZApplication.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String udid = sp.getString("udid", null);
		// The check and the write run under the class lock, so two threads asking at once cannot
		// create two different ids. commit finishes the write before returning.
		if (udid == null) {
			udid = UUID.randomUUID().toString();
			sp.edit().putString("udid", udid).commit();
		}
		return udid;
	}

	/**
	 * The token of this device's user of a widget: the SHA-1 of the widget id and the device id,
	 * in hex.
	 */
	public static String getUserToken(String widgetId) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// The hashed input is "widgetId:udid" in UTF-8, and a null widgetId enters as the text
			// "null". SHA-1 gives 20 bytes, so the token is 40 hex characters.
			byte[] digest = md.digest((widgetId + ":" + getUUID()).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking makes a negative byte print as two digits, so -1 gives "ff" rather than
				// a sign-extended value.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, in the digest or in the encoding, returns null instead of a token.
			return null;
		}
	}
}
