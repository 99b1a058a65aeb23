/*
 * Wraps a cached value with a numeric type tag so its weight can be measured: tag 0 holds a
 * String, 1 a Bitmap, 2 a byte array.
 */
package com.uzmap.pkg.uzcore.external;

import android.graphics.Bitmap;

public class CacheEntity {
	
	public int type;
	
	public Object value;
	
	public CacheEntity(int type, Object value) {
		this.type = type;
		this.value = value;
	}
	
	/**
	 * A null value or any other tag weighs 0; a Bitmap with 400 row bytes and height 50 weighs
	 * 20000.
	 */
	public int size() {
		int s = 0;
		if (value == null) {
			return 0;
		}
		switch (type) {
		case 0:
			String text = (String) value;
			s = text.length();
			break;

		case 1:
			Bitmap bmp = (Bitmap) value;
			s = bmp.getRowBytes() * bmp.getHeight();
			break;

		case 2:
			byte[] bytes = (byte[]) value;
			s = bytes.length;
			break;
		}
		return s;
	}

}
