/*
 * Holds one declared feature's name and its string parameters, kept in a serializable Hashtable.
 */
package com.uzmap.pkg.uzkit.data;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * An extension the widget declares in config.xml, with its parameters.
 */
public class Feature implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name;

	public Hashtable<String, String> params = new Hashtable<String, String>();

	public Feature(String name) {
		this.name = name;
	}

	/**
	 * A null name or value is not stored.
	 */
	public void addParameter(String name, String value) {
		// Hashtable throws on a null key or value, so such pairs are dropped here instead.
		if (name != null && value != null) {
			params.put(name, value);
		}
	}
}
