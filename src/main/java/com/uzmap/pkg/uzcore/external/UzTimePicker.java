/*
 * A cancelable 24-hour time picker dialog with a fixed title. setDefault moves the selection to
 * the "hour" and "minute" values of a JSON object.
 */
package com.uzmap.pkg.uzcore.external;

import android.app.TimePickerDialog;
import android.content.Context;

import org.json.JSONObject;

public class UzTimePicker extends TimePickerDialog {

	
	public UzTimePicker(Context context, OnTimeSetListener callBack,
			int hourOfDay, int minute) {

		super(context, callBack, hourOfDay, minute, true);
		setCancelable(true);
		setTitle("请选择时间");
	}
	
	public void setDefault(JSONObject date) {
		int hourOfDay = 0;
		int minute = 0;
		
		if (date != null) {
			// optInt yields 0 for a missing key, so {"hour":9} selects 09:00 and a null object
			// selects 00:00.
			hourOfDay = date.optInt("hour");
			minute = date.optInt("minute");
		}
		updateTime(hourOfDay, minute);
	}
}
