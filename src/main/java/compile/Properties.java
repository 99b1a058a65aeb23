/*
 * Looks the setting up by name at run time. getIdentifier returns 0 when the app has no such
 * string, so an app built without the setting gets an empty string instead of a missing-resource
 * error.
 */
package compile;

import com.uzmap.pkg.uzapp.UZApplication;

/**
 * Build-time properties of the app, read from its settings (res/values/uz_settings.xml).
 */
public class Properties {

	/**
	 * The analytics server's base URL, setting uz_analysis_host; empty when not set.
	 */
	public static String analysisHost() {
		UZApplication app = UZApplication.get();
		int id = app.getResources().getIdentifier("uz_analysis_host", "string", app.getPackageName());
		return id != 0 ? app.getString(id) : "";
	}
}
