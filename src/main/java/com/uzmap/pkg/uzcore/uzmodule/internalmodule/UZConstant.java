/*
 * Converts option words to integers through one static table that is filled when the class loads.
 * Each lookup trims and lower-cases the word first.
 */
package com.uzmap.pkg.uzcore.uzmodule.internalmodule;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Maps the words a page uses in its options to the numbers the native side works with. Words are
 * matched without regard to case; each word has one number:
 * <ul>
 * <li>window animation types: none 0, push 1, fade 2, movein 3, reveal 4, flip 5</li>
 * <li>animation sub types (directions): from_right 0, from_left 1, from_top 2, from_bottom 3</li>
 * <li>progress animation: fade 2 (as above), zoom 6</li>
 * <li>sliding types of a two-pane window: all 0, left 1, right 2</li>
 * </ul>
 */
public class UZConstant {

	/**
	 * One table serves all groups, so a word is found whatever group the caller means. Words in
	 * different groups also share numbers: none, from_right and all are each 0.
	 */
	private static final HashMap<String, Integer> WORDS = new HashMap<String, Integer>();

	static {
		WORDS.put("none", 0);
		WORDS.put("push", 1);
		WORDS.put("fade", 2);
		WORDS.put("movein", 3);
		WORDS.put("reveal", 4);
		WORDS.put("flip", 5);
		WORDS.put("zoom", 6);

		WORDS.put("from_right", 0);
		WORDS.put("from_left", 1);
		WORDS.put("from_top", 2);
		WORDS.put("from_bottom", 3);

		WORDS.put("all", 0);
		WORDS.put("left", 1);
		WORDS.put("right", 2);
	}

	/**
	 * Returns def for a null, empty or unknown word.
	 */
	public static int mapInt(String word, int def) {
		if (TextUtils.isEmpty(word)) {
			return def;
		}
		// Locale.US keeps lower-casing the same in every device language. For example, " Push "
		// becomes "push" and gives 1.
		Integer value = WORDS.get(word.trim().toLowerCase(Locale.US));
		return value != null ? value : def;
	}
}
