/*
 * Loads widget images by path, decodes each once and keeps it in one shared MemoryCache; get hands
 * out the single instance.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.uzmap.pkg.uzapp.UZApplication;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Images of a widget, by path, kept in a MemoryCache. A path is an asset URL
 * ("file:///android_asset/..."), a file URL ("file://...") or a plain file path.
 */
public class UzResourceCache {

	private static final String ASSET = "file:///android_asset/";

	private static UzResourceCache instance;

	/**
	 * Null when MemoryCache could not be made; images are then decoded on every call and never
	 * cached.
	 */
	private MemoryCache cache;

	private UzResourceCache() {
		try {
			cache = new MemoryCache();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so two threads cannot each make an instance.
	 */
	public static synchronized UzResourceCache get() {
		if (instance == null) {
			instance = new UzResourceCache();
		}
		return instance;
	}

	/**
	 * The image at path, read once and then served from the cache; null for an empty path or one
	 * that holds no readable image.
	 */
	public Bitmap getImage(String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		if (cache != null) {
			CacheEntity entity = cache.getCache(path);
			// Only an entry of type 1 is taken as a bitmap; any other entry means a fresh decode.
			if (entity != null && entity.type == 1) {
				return (Bitmap) entity.value;
			}
		}
		Bitmap bitmap = decode(path);
		// A failed decode is not cached, so the next call tries the file again.
		if (bitmap != null && cache != null) {
			cache.cacheImage(path, bitmap);
		}
		return bitmap;
	}

	public Drawable getDrawable(String path, Context context) {
		Bitmap bitmap = getImage(path);
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	private Bitmap decode(String path) {
		InputStream in = null;
		try {
			if (path.startsWith(ASSET)) {
				in = UZApplication.get().getAssets().open(path.substring(ASSET.length()));
			} else {
				String file = path.startsWith("file://") ? path.substring("file://".length()) : path;
				in = new FileInputStream(file);
			}
			// decodeStream gives null for data that is no image; a missing file throws and also
			// ends as null.
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		} finally {
			// Closed in every case; a failing close is ignored.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
