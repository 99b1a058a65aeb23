/*
 * Gives android.util.LruCache a name in this package and adds only the constructor.
 */
package com.uzmap.pkg.uzcore.external;

import android.util.LruCache;

/**
 * A cache that keeps at most maxSize units (as sizeOf weighs its entries) and drops the least
 * recently used entries past that. android.util.LruCache does the work: put, get, evictAll, and
 * the create, entryRemoved and sizeOf a subclass overrides.
 */
public class UzLruCache<K, V> extends LruCache<K, V> {

	/**
	 * With the default sizeOf each entry weighs 1, so maxSize is then an entry count.
	 */
	public UzLruCache(int maxSize) {
		super(maxSize);
	}

}
