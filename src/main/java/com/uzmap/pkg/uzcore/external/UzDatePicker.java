/*
 * A DatePickerDialog that can be cancelled and has a fixed title. setDefault moves the selection
 * to the year, month and day read from JSON, and falls back to today's value for each field that
 * is missing or out of range.
 */
package com.uzmap.pkg.uzcore.external;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Calendar;

import org.json.JSONObject;

public class UzDatePicker extends DatePickerDialog {

	public UzDatePicker(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		setCancelable(true);
		setTitle("请选择日期");
	}

	public void setDefault(JSONObject json) {
		int y = 0;
		int m = 0;
		int d = 0;
		if (json != null) {
			y = json.optInt("year");
			m = json.optInt("month") - 1;
			d = json.optInt("day");
		}
		Calendar cal = Calendar.getInstance();
		if (y == 0) {
			y = cal.get(Calendar.YEAR);
		}
		// month is zero-based here; a missing month becomes -1
		if (m < 0) {
			m = cal.get(Calendar.MONTH);
		}
		// A missing day reads as 0 and is replaced, but a day over 31 is also replaced, while 30
		// or 31 is kept for short months.
		if (d <= 0 || d > 31) {
			d = cal.get(Calendar.DAY_OF_MONTH);
		}
		this.updateDate(y, m, d);
	}
}
