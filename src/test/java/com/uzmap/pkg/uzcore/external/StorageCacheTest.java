/*
 * Checks that two key/value stores keep values after their singletons are rebuilt, that
 * MemoryCache evicts by recent use, and that UzResourceCache loads and reuses widget images.
 * forget() clears a class's static "instance" field, so the next get() must build a new object;
 * values that survive this must come from storage, not from the old object. The resource test
 * first copies a real PNG into the app's files directory, because the cache reads the file from
 * disk.
 */
package com.uzmap.pkg.uzcore.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.uzmap.pkg.uzapp.UZApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stores and caches of the app. */
@RunWith(RobolectricTestRunner.class)
public class StorageCacheTest {

	/** Drops a singleton, so the next get() makes a new instance. */
	static void forget(Class<?> type) throws Exception {
		// The field is static, so set(null, null) clears it without an instance; this throws if
		// the class has no field named "instance".
		Field f = type.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void storesKeepValuesAcrossInstances() throws Exception {
		UzLocalStorage.get().setItem("k", "v");
		UzLocalStorage.get().setItem("gone", "x");
		UzLocalStorage.get().removeItem("gone");
		UZSimpleStorage.get().putString("s", "text");
		UZSimpleStorage.get().putLong("l", 1L << 40);
		UZSimpleStorage.get().putBoolean("b", true);
		UZSimpleStorage.get().putStringSet("set", Collections.singleton("a"));
		forget(UzLocalStorage.class);
		forget(UZSimpleStorage.class);
		assertEquals("v", UzLocalStorage.get().getItem("k"));
		// A removed key reads back as an empty string, not null.
		assertEquals("", UzLocalStorage.get().getItem("gone"));
		assertEquals("text", UZSimpleStorage.get().getString("s", null));
		// 1L << 40 is 1099511627776, beyond int range, so this passes only if all 64 bits were
		// stored and read back.
		assertEquals(1L << 40, UZSimpleStorage.get().getInt("l", 0L));
		assertTrue(UZSimpleStorage.get().getBoolean("b", false));
		assertEquals(Collections.singleton("a"), UZSimpleStorage.get().getStringSet("set", null));
	}

	@Test
	public void memoryCacheKeepsByKeyAndEvicts() throws Exception {
		MemoryCache cache = new MemoryCache();
		// A 4x4 ARGB_8888 bitmap takes 64 bytes, so the two large byte arrays alone decide when
		// the limit is crossed.
		Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		cache.cacheText("t", "hello");
		cache.cacheImage("i", image);
		cache.cacheByte("a", new byte[10 * 1024 * 1024]);
		assertEquals("hello", cache.getCache("t").value);
		assertSame(image, cache.getCache("i").value);
		assertEquals(10 * 1024 * 1024, ((byte[]) cache.getCache("a").value).length);
		// Past 15 MB the least recently used entry ("a", once t and i are read again) goes.
		cache.getCache("t");
		cache.getCache("i");
		// 10 MB + 6 MB is 16 MB, so one large entry must go; dropping "a" brings the total to
		// about 6 MB.
		cache.cacheByte("b", new byte[6 * 1024 * 1024]);
		assertNull(cache.getCache("a"));
		assertNotNull(cache.getCache("b"));
		assertEquals("hello", cache.getCache("t").value);
		// close() empties the cache, so later lookups miss.
		cache.close();
		assertNull(cache.getCache("t"));
	}

	@Test
	public void resourceCacheLoadsWidgetImages() throws Exception {
		File png = new File(UZApplication.get().getFilesDir(), "widget/image/icon.png");
		png.getParentFile().mkdirs();
		// The PNG must sit under widget/image in the files directory; this throws if the file
		// already exists.
		Files.copy(new File("src/main/res/drawable/uz_icon.png").toPath(), png.toPath());
		Bitmap image = UzResourceCache.get().getImage("file://" + png.getPath());
		assertNotNull(image);
		// The second lookup returns the same Bitmap object, which shows the first load was cached.
		assertSame(image, UzResourceCache.get().getImage("file://" + png.getPath()));
		assertNotNull(UzResourceCache.get().getDrawable(png.getPath(), UZApplication.get()));
		// A missing asset, a missing file and a null path all give null rather than an exception.
		assertNull(UzResourceCache.get().getImage("file:///android_asset/widget/image/none.png"));
		assertNull(UzResourceCache.get().getImage(png.getParent() + "/none.png"));
		assertNull(UzResourceCache.get().getImage(null));
	}
}
