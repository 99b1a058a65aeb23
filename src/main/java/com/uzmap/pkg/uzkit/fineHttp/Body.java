/*
 * Base of the form parts; MultipartEntity reads mName for each part's header.
 */
package com.uzmap.pkg.uzkit.fineHttp;

/**
 * One named part of a multipart/form-data body; its content comes from the BodySource methods.
 */
public abstract class Body implements BodySource {

	final String mName;

	protected Body(String name) {
		mName = name;
	}
}
