/*
 * Holds Android version-dependent helpers for the rest of the package. These include a shared
 * preferences mode, layout-params factories, a background setter, and density scaling of margin
 * layout params. It also copies RelativeLayout params into LinearLayout params. A contact-picker
 * intent and parseContact work as a pair: the intent's result data is handed to parseContact. That
 * method queries the contacts provider and returns a JSON object with status, name and phone.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZBootConfig;
import com.uzmap.pkg.uzcore.external.layout.UZAbsoluteLayout;

import org.json.JSONObject;

public class UZCompat {
	
	public static int SDK_INT = Build.VERSION.SDK_INT;

	/**
	 * Multi-process mode is used from Honeycomb on, so other processes that open the same
	 * preferences file can see its changes.
	 */
	public static int mode = SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS;

	public static final int transparent = SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 0 : 16777216;	
	public static int FILL = ViewGroup.LayoutParams.FILL_PARENT;
	public static int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

	public static int MediaOutputFormat;
	static {
		MediaOutputFormat = MediaRecorder.OutputFormat.AMR_NB;
	}
	

	public static ViewGroup.LayoutParams GLP(int width, int height) {
		return new ViewGroup.LayoutParams(width, height);
	}
	
	public static RelativeLayout.LayoutParams RLP(int width, int height) {
		return new RelativeLayout.LayoutParams(width, height);
	}

	public static LinearLayout.LayoutParams LLP(int width, int height) {
		return new LinearLayout.LayoutParams(width, height);
	}

	public static FrameLayout.LayoutParams FLP(int width, int height) {
		return new FrameLayout.LayoutParams(width, height);
	}

	public static UZAbsoluteLayout.LayoutParams UZALP(int width, int height,
			int x, int y) {
		return new UZAbsoluteLayout.LayoutParams(width, height, x, y);
	}

	/**
	 * setBackground only exists from Jelly Bean on, so older releases fall back to the older
	 * setBackgroundDrawable call.
	 */
	public static void setBackground(View v, Drawable d) {
		if (SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

	/**
	 * Always reports false, whatever the device.
	 */
	public static boolean compatModel() {
		return false;
	}

	/**
	 * Adds 0.5 before truncating so the result rounds to the nearest pixel: 3 at density 1.5 gives
	 * 4.5 + 0.5, which truncates to 5.
	 */
	private static int dipToPix(int value, float density) {
		return (int) (value * density + 0.5f);
	}

	/**
	 * Only MarginLayoutParams are changed; any other params object is left as it was.
	 */
	public static void fixLayoutFromPixelToDip(ViewGroup.LayoutParams outLp) {
		if (outLp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams outLpa = (ViewGroup.MarginLayoutParams) outLp;
			int top = outLpa.topMargin;
			int left = outLpa.leftMargin;
			int bottom = outLpa.bottomMargin;
			int right = outLpa.rightMargin;
			int width = outLpa.width;
			int height = outLpa.height;
			float density = UZBootConfig.get().density;
			top = dipToPix(top, density);
			left = dipToPix(left, density);
			bottom = dipToPix(bottom, density);
			right = dipToPix(right, density);
			// Negative widths and heights are the MATCH_PARENT and WRAP_CONTENT flags, so they are
			// kept rather than scaled.
			if (width >= 0) {
				width = dipToPix(width, density);
			}
			if (height >= 0) {
				height = dipToPix(height, density);
			}
			outLpa.topMargin = top;
			outLpa.leftMargin = left;
			outLpa.bottomMargin = bottom;
			outLpa.rightMargin = right;
			outLpa.width = width;
			outLpa.height = height;
			// FrameLayout params are also pinned to the top, so the scaled margins measure from
			// the top edge.
			if (outLp instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams) outLpa).gravity = Gravity.TOP;
			}
		}
	}

	/**
	 * Copies only the size and the four margins; the relative positioning rules are not carried
	 * into the new params.
	 */
	public static LinearLayout.LayoutParams transLayout(
			RelativeLayout.LayoutParams inLp) {
		int top = inLp.topMargin;
		int left = inLp.leftMargin;
		int bottom = inLp.bottomMargin;
		int right = inLp.rightMargin;
		int width = inLp.width;
		int height = inLp.height;

		LinearLayout.LayoutParams outllp = new LinearLayout.LayoutParams(width,
				height);

		outllp.leftMargin = left;
		outllp.topMargin = top;
		outllp.bottomMargin = bottom;
		outllp.rightMargin = right;
		return outllp;
	}

	public static Intent getOpenContactIntent() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setData(CommonDataKinds.Phone.CONTENT_URI);
		// Below Honeycomb the phone data URI is replaced by the contacts URI, so the picker lists
		// contacts instead.
		if (SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			intent.setData(Contacts.CONTENT_URI);
		}
		return intent;
	}

	public static JSONObject parseContact(Context context, Intent data) {
		String name = "";
		String phoneNumber = "";
		boolean status = true;
		if (null != data) {
			Uri uri = data.getData();
			if (uri != null) {
				ContentResolver resolver = context.getContentResolver();
				final String ID = CommonDataKinds.Phone._ID;
				final String NAME = CommonDataKinds.Phone.DISPLAY_NAME;
				final String PHONE = CommonDataKinds.Phone.DATA1;
				Cursor cursor = null;
				// Older releases query the picked URI for all columns. Newer ones ask for the ID,
				// name and phone columns of the row whose ID matches the URI's last path segment.
				if (SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					cursor = resolver.query(uri, null, null, null, null);
				} else {
					String lastPathSegment = uri.getLastPathSegment();
					final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
							ID, NAME, PHONE };
					final String SELECTION = ID + "=?";
					final String[] SELECTION_ARG_VALUE = { lastPathSegment };
					cursor = resolver.query(uri, CONTACTS_SUMMARY_PROJECTION,
							SELECTION, SELECTION_ARG_VALUE, null);
				}
				if (cursor != null && cursor.moveToFirst()) {
					int columnId = cursor.getColumnIndex(ID);
					int columnName = cursor.getColumnIndex(NAME);
					int columnPhone = cursor.getColumnIndex(PHONE);
					if (columnName > 0) {
						name = cursor.getString(columnName);
					}
					// When the cursor has no phone column, a second query of the phone table uses
					// the contact ID, and the first row's phone is taken.
					if (columnPhone > 0) {						
						phoneNumber = cursor.getString(columnPhone);
					} else {
						String contactId = cursor.getString(columnId);
						Cursor phoneCursor = resolver.query(
								CommonDataKinds.Phone.CONTENT_URI, null,
								"contact_id=" + contactId, null, null);
						if (phoneCursor != null && phoneCursor.moveToFirst()) {
							phoneNumber = phoneCursor.getString(phoneCursor
									.getColumnIndex(PHONE));
						}
						if (phoneCursor != null) {
							phoneCursor.close();
						}
					}
				}
				if (cursor != null) {
					cursor.close();
				}
			}

			// When data is present, status is set to false if either the name or the phone came
			// back empty.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phoneNumber)) {
				status = false;
			}
		}
		JSONObject info = new JSONObject();
		try {
			info.put("status", status);
			info.put("name", name);
			info.put("phone", phoneNumber);
		} catch (Exception e) {

		}
		return info;
	}

}
