/*
 * Holds one record's values as plain public fields, which AnalyticsStore copies into its tables.
 */
package com.uzmap.pkg.uzkit.analysis;

/**
 * One analytics record as UZAnalysis fills it; each kind uses only some of the fields: a page
 * (name, from, duration), a run (id, duration in seconds), cash (title, content), an event (name)
 * and a package (option, packge, name).
 */
public class AnalyticsRecord {

	/** session id of a run record */
	public String id;

	public String name;

	/** the page the user came from */
	public String from;

	public long duration;

	public String title;

	public String content;

	public int option;

	/**
	 * A non-null value marks a package record. behaviorInfo then reports option and packge in
	 * place of from and duration.
	 */
	public String packge;
}
