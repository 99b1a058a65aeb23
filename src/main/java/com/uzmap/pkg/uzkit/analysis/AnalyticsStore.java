/*
 * Stores analytics records in four SQLite tables, one per kind, and builds report JSON from them.
 * Each save method inserts one row. behaviorInfo and eventInfo read every row and note the highest
 * _id they saw, and clearReported deletes rows up to those marks. The order is: read, send, then
 * clear once the report is accepted. All public methods lock on the store, so no save can run
 * between a read and the setting of its marks.
 */
package com.uzmap.pkg.uzkit.analysis;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps analytics records in a SQLite database until a report of them is accepted.
 * behaviorInfo() gives {"runInfo":[{"id","duration"}],"pageInfo":[{"name","from","duration"} or
 * {"name","option","packge"}],"cashInfo":[{"title","content"}]}, eventInfo() gives
 * [{"name","count"}]; run durations are summed per session id and events counted per name. Both
 * remember the last row they read, and clearReported() deletes only rows up to it, so records
 * saved while a report is out stay for the next one.
 */
public class AnalyticsStore {

	private static final String DB_NAME = "uz_analysis.db";

	private static final String RUN = "run_info", PAGE = "page_info", CASH = "cash_info",
			EVENT = "event_info";

	private final SQLiteOpenHelper helper;

	/**
	 * Highest _id given out per table, kept in memory only. A value of 0 means nothing was given
	 * out, and since AUTOINCREMENT ids start at 1, a delete with 0 removes nothing. A new store
	 * starts at 0, so rows read by an earlier instance stay for the next report.
	 */
	private long runReported, pageReported, cashReported, eventReported;

	public AnalyticsStore(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + RUN + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid TEXT, duration INTEGER)");
				db.execSQL("CREATE TABLE " + PAGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, from_page TEXT, duration INTEGER, option INTEGER, packge TEXT)");
				db.execSQL("CREATE TABLE " + CASH + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT)");
				db.execSQL("CREATE TABLE " + EVENT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// only version 1 exists: start over with empty tables
				for (String table : new String[] { RUN, PAGE, CASH, EVENT }) {
					db.execSQL("DROP TABLE IF EXISTS " + table);
				}
				onCreate(db);
			}
		};
	}

	/** A page, or a package record when packge is set. */
	public synchronized void savePage(AnalyticsRecord r) {
		// Every column is written for both kinds of record. behaviorInfo chooses what to report by
		// whether packge is null.
		ContentValues v = new ContentValues();
		v.put("name", r.name);
		v.put("from_page", r.from);
		v.put("duration", r.duration);
		v.put("option", r.option);
		v.put("packge", r.packge);
		helper.getWritableDatabase().insert(PAGE, null, v);
	}

	public synchronized void saveRunInfo(AnalyticsRecord r) {
		ContentValues v = new ContentValues();
		v.put("sid", r.id);
		v.put("duration", r.duration);
		helper.getWritableDatabase().insert(RUN, null, v);
	}

	public synchronized void saveCashInfo(AnalyticsRecord r) {
		ContentValues v = new ContentValues();
		v.put("title", r.title);
		v.put("content", r.content);
		helper.getWritableDatabase().insert(CASH, null, v);
	}

	public synchronized void saveEvent(AnalyticsRecord r) {
		ContentValues v = new ContentValues();
		v.put("name", r.name);
		helper.getWritableDatabase().insert(EVENT, null, v);
	}

	/** Run, page and cash records as JSON text, or null when none is stored. */
	public synchronized String behaviorInfo() {
		try {
			// last[0], last[1] and last[2] hold the marks for runs, pages and cash. They become
			// the stored marks only when something is returned, so an empty read leaves the
			// earlier marks in place.
			long[] last = new long[3];
			JSONArray runs = runs(last);
			JSONArray pages = new JSONArray();
			Cursor c = helper.getReadableDatabase().rawQuery("SELECT _id, name, from_page, duration, option, packge FROM "
					+ PAGE + " ORDER BY _id", null);
			while (c.moveToNext()) {
				JSONObject o = new JSONObject();
				o.put("name", c.getString(1));
				// A package row reports option and packge. A page row reports from and duration,
				// so a package row's stored from and duration never appear.
				if (!c.isNull(5)) {
					o.put("option", c.getInt(4));
					o.put("packge", c.getString(5));
				} else {
					o.put("from", c.getString(2));
					o.put("duration", c.getLong(3));
				}
				pages.put(o);
				last[1] = c.getLong(0);
			}
			c.close();
			JSONArray cash = new JSONArray();
			c = helper.getReadableDatabase().rawQuery("SELECT _id, title, content FROM " + CASH + " ORDER BY _id", null);
			while (c.moveToNext()) {
				JSONObject o = new JSONObject();
				o.put("title", c.getString(1));
				o.put("content", c.getString(2));
				cash.put(o);
				last[2] = c.getLong(0);
			}
			c.close();
			if (runs.length() == 0 && pages.length() == 0 && cash.length() == 0) {
				return null;
			}
			runReported = last[0];
			pageReported = last[1];
			cashReported = last[2];
			JSONObject info = new JSONObject();
			info.put("runInfo", runs);
			info.put("pageInfo", pages);
			info.put("cashInfo", cash);
			return info.toString();
		} catch (JSONException e) {
			// JSON errors are rethrown unchecked rather than returned as null.
			throw new IllegalStateException(e);
		}
	}

	/** Event counts by name as JSON text, or null when no event is stored. */
	public synchronized String eventInfo() {
		try {
			JSONArray events = new JSONArray();
			long last = 0;
			// Grouping counts events per name and lists the names by first appearance. For
			// example, rows tap, open, tap with ids 1 to 3 give
			// [{"name":"tap","count":2},{"name":"open","count":1}] and a mark of 3.
			Cursor c = helper.getReadableDatabase().rawQuery("SELECT name, COUNT(*), MAX(_id) FROM "
					+ EVENT + " GROUP BY name ORDER BY MIN(_id)", null);
			while (c.moveToNext()) {
				JSONObject o = new JSONObject();
				o.put("name", c.getString(0));
				o.put("count", c.getInt(1));
				events.put(o);
				last = Math.max(last, c.getLong(2));
			}
			c.close();
			if (events.length() == 0) {
				return null;
			}
			eventReported = last;
			return events.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Deletes the records the last behaviorInfo() and eventInfo() gave out. */
	public synchronized void clearReported() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Rows saved after the last read have larger ids and survive. For example, a run mark of 3
		// with a row 4 added since then deletes only rows 1 to 3.
		db.delete(RUN, "_id <= ?", new String[] { Long.toString(runReported) });
		db.delete(PAGE, "_id <= ?", new String[] { Long.toString(pageReported) });
		db.delete(CASH, "_id <= ?", new String[] { Long.toString(cashReported) });
		db.delete(EVENT, "_id <= ?", new String[] { Long.toString(eventReported) });
		// The marks are reset, so a second call without a new read deletes nothing.
		runReported = pageReported = cashReported = eventReported = 0;
	}

	/** Run time per session, [{"id","duration"}] in seconds, or null when none is stored. */
	public synchronized String getRuntimeInfo() {
		try {
			// A throwaway mark array leaves runReported alone, so this read does not make
			// clearReported delete runs.
			JSONArray runs = runs(new long[1]);
			return runs.length() == 0 ? null : runs.toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized void clearRuntimeInfo() {
		// Deletes every run row, including rows not yet read or reported.
		helper.getWritableDatabase().delete(RUN, null, null);
	}

	/** Run time summed per session id; last[0] gets the newest row read. */
	private JSONArray runs(long[] last) throws JSONException {
		JSONArray runs = new JSONArray();
		// For example, rows (1, s1, 10), (2, s2, 5) and (3, s1, 20) give
		// [{"id":"s1","duration":30},{"id":"s2","duration":5}], ordered by each session's first
		// row, and last[0] = 3.
		Cursor c = helper.getReadableDatabase().rawQuery("SELECT sid, SUM(duration), MAX(_id) FROM "
				+ RUN + " GROUP BY sid ORDER BY MIN(_id)", null);
		while (c.moveToNext()) {
			JSONObject o = new JSONObject();
			o.put("id", c.getString(0));
			o.put("duration", c.getLong(1));
			runs.put(o);
			last[0] = Math.max(last[0], c.getLong(2));
		}
		c.close();
		return runs;
	}
}
