/*
 * Checks UZCoreUtil's parsers and lookups: CSS-style colors, pixel sizes, the active connection
 * type, and cookies stored per URL.
 */
package com.uzmap.pkg.uzcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.external.UZCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UZCoreUtilTest {

	@Test
	public void parsesColors() {
		// "#f00" expands each digit to give 0xffff0000. Six digits get an opaque alpha, eight
		// digits put alpha first, and rgba's 0.5 becomes alpha 128. Text that cannot be read gives
		// UZCompat.transparent.
		assertEquals(Color.RED, UZCoreUtil.parseColor("#f00"));
		assertEquals(0xff123456, UZCoreUtil.parseColor("#123456"));
		assertEquals(0x80123456, UZCoreUtil.parseColor("#80123456"));
		assertEquals(Color.argb(128, 10, 20, 30), UZCoreUtil.parseColor("rgba(10, 20, 30, 0.5)"));
		assertEquals(Color.rgb(10, 20, 30), UZCoreUtil.parseColor("rgb(10,20,30)"));
		assertEquals(UZCompat.transparent, UZCoreUtil.parseColor("blue-ish"));
	}

	@Test
	public void parsesCssPixels() {
		// A bare number and "px" give the same value, "auto" gives UZCompat.FILL, and null gives
		// 0.
		assertEquals(12, UZCoreUtil.parseCssPixel("12"));
		assertEquals(12, UZCoreUtil.parseCssPixel("12px"));
		assertEquals(UZCompat.FILL, UZCoreUtil.parseCssPixel("auto"));
		assertEquals(0, UZCoreUtil.parseCssPixel(null));
	}

	@Test
	public void tellsTheConnectionType() {
		ConnectivityManager cm = (ConnectivityManager) UZApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network reads as 0, mobile as 1 and Wi-Fi as 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(0, UZCoreUtil.getConnectedType());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
		assertEquals(1, UZCoreUtil.getConnectedType());
		shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
		assertEquals(2, UZCoreUtil.getConnectedType());
	}

	private static NetworkInfo network(int type) {
		// A connected, available network of the given type with subtype 0.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	@Test
	public void cookiesSetForAUrlComeBack() {
		// A round trip through the cookie store; contains is used because the returned string can
		// hold other cookies for the same URL.
		UZCoreUtil.setCookie("http://localhost/app", "sid=42");
		assertTrue(UZCoreUtil.getCookie("http://localhost/app").contains("sid=42"));
	}
}
