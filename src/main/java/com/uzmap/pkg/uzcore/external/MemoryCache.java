/*
 * A string-keyed LRU cache of CacheEntity values with a 15 MiB budget, where each entry's weight
 * comes from CacheEntity.size(). cacheText, cacheImage and cacheByte tag a value as 0, 1 or 2 and
 * store it under the key that makeKey produces. getCache passes its argument through the same
 * makeKey mapping, so reads find what the writers stored.
 */
package com.uzmap.pkg.uzcore.external;

import android.graphics.Bitmap;

import java.io.IOException;

public class MemoryCache extends UzLruCache<String, CacheEntity> {
	
	public static final int MAX_MEMORY_CACHE_SIZE = 1024 * 1024 * 15;

	public MemoryCache() throws IOException {
		super(MAX_MEMORY_CACHE_SIZE);
	}
	
	/**
	 * Dropping every entry leaves the cache empty but still usable for later puts.
	 */
	public synchronized void close() {
		evictAll();
	}	
	
	@Override
	protected CacheEntity create(String id) {
		// A miss is never filled in on demand, because no value is built here.
		return null;
	}

	@Override
	protected void entryRemoved(boolean evicted, String id,
			CacheEntity oldValue, CacheEntity newValue) {
	}
	
	@Override
	protected int sizeOf(String key, CacheEntity value) {
		// Null entries weigh nothing against the budget. Text is weighed by its character count,
		// and images and bytes by their byte count.
		if (value == null) {
			return 0;
		}
		return value.size();
	}
	
	/**
	 * The input itself is the key, so distinct inputs never share a slot; null gives "".
	 */
	public String makeKey(String anyStr) {
		String id = "";
		if (anyStr != null) {
			id = anyStr;
		}
		return id;
	}

	public void cacheText(String id, String text) {
		id = makeKey(id);
		CacheEntity entity = new CacheEntity(0, text);
		put(id, entity);
	}

	public void cacheImage(String id, Bitmap image) {
		id = makeKey(id);
		CacheEntity entity = new CacheEntity(1, image);
		put(id, entity);
	}

	public void cacheByte(String id, byte[] data) {
		id = makeKey(id);
		CacheEntity entity = new CacheEntity(2, data);
		put(id, entity);
	}

	public CacheEntity getCache(String url) {
		return super.get(makeKey(url));
	}

}
