/*
 * Holds one app's configuration: descriptive strings, display and update preferences, named
 * features with their parameters, and a permission list. These are filled through addPreference,
 * addFeature and addPermission, and read back through plain fields and getters. Preferences arrive
 * as name/value strings. Background resources stay as strings until a drawable is requested; they
 * are then turned into a colour or an image loaded through UzResourceCache. The window background
 * is kept after it is first built, while the app background is rebuilt on every call.
 */
package com.uzmap.pkg.uzkit.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.UzResourceCache;
import com.uzmap.pkg.uzcore.uzmodule.args.WidgetContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 应用信息.
 */
public class UZWidgetInfo implements Serializable {
	
	private static final long serialVersionUID = -8549686409475454058L;

	/** 应用id */
	public String id;
	
	public String name;
	
	public String description;
	
	public String version;
	
	public String author;
	
	public String authorEmail;
	
	public String authorHref;
	
	public String content;
	
	public String iconPath;
	
	public String origin;
	
	public String widgetPath;
	
	public String access;
	
	public WidgetContext moduleArgs;
	
	public String sandbox;
	
	public boolean pageBounce = false;
	
	public List<String> permission;
	
	public String appBackgroundRes;
	
	public String winBackgroundRes;
	
	/**
	 * Filled lazily by getWindowBackground and then reused, so changing winBackgroundRes
	 * afterwards does not change what that getter returns.
	 */
	private Drawable winBackgroundDrawable;
	
	/**
	 * Starts transparent and is replaced only by the parsed value of the "frameBackgroundColor"
	 * preference.
	 */
	public int frameBackgroundColor = UZCompat.transparent;
	
	public boolean hScrollBarEnabled = true;
	
	public boolean vScrollBarEnabled = true;
	
	/** 扩展参数集合 */
	public Hashtable<String, Feature> featureList;
	
	public boolean autoLaunch = true;
	
	public boolean autoUpdate = true;
	
	public boolean smartUpdate = false;
	
	/**
	 * Set by the "phonegapSupport" preference.
	 */
	public boolean su = false;
	
	public boolean debug = false;
	
	public boolean guard = false;
	
	/**
	 * 按名称设置偏好属性
	 */
	public void addPreference(String name, String value) {
		// Each boolean preference becomes true only when the value equals "true" ignoring case, so
		// null or any other text gives false. Names that match no branch are ignored.
		if ("pageBounce".equals(name)) {
			pageBounce = "true".equalsIgnoreCase(value);
		} else if ("appBackground".equals(name)) {
			appBackgroundRes = value;
		} else if ("windowBackground".equals(name)) {
			winBackgroundRes = value;
		} else if ("frameBackgroundColor".equals(name)) {
			frameBackgroundColor = UZCoreUtil.parseColor(value);
		} else if ("hScrollBarEnabled".equals(name)) {
			hScrollBarEnabled = "true".equalsIgnoreCase(value);
		} else if ("vScrollBarEnabled".equals(name)) {
			vScrollBarEnabled = "true".equalsIgnoreCase(value);
		} else if ("autoLaunch".equals(name)) {
			autoLaunch = "true".equalsIgnoreCase(value);
		} else if ("autoUpdate".equals(name)) {
			autoUpdate = "true".equalsIgnoreCase(value);
		} else if ("smartUpdate".equals(name)) {
			smartUpdate = "true".equalsIgnoreCase(value);
		} else if ("debug".equals(name)) {
			debug = "true".equalsIgnoreCase(value);
		} else if ("guard".equals(name)) {
			guard = "true".equalsIgnoreCase(value);
		} else if ("phonegapSupport".equals(name)) {
			su = "true".equalsIgnoreCase(value);
		}
	}
	
	public Drawable getWindowBackground() {
		// A null result from createDrawable is not kept, so a missing image is looked up again on
		// the next call.
		if (winBackgroundDrawable != null) {
			return winBackgroundDrawable;
		} else {
			winBackgroundDrawable = createDrawable(winBackgroundRes);
			return winBackgroundDrawable;
		}
	}
	
	public Drawable getAppBackground() {
		// Not cached, so each call returns a newly built drawable.
		return createDrawable(appBackgroundRes);
	}
	
	/**
	 * Null or empty res gives a transparent ColorDrawable, and a first character of '#' or 'r'
	 * gives a parsed ColorDrawable. Anything else is resolved against content and loaded from the
	 * image cache. For example, "#ffffff" becomes a colour, and "bg.png" becomes
	 * makeAbsUrl(content, "bg.png"). The result is null when the cache has no bitmap for that
	 * path.
	 */
	private Drawable createDrawable(String res) {
		Drawable result = null;
		if (!TextUtils.isEmpty(res)) {
			char lead = res.charAt(0);
			if (('#' == lead) || ('r' == lead)) {
				int color = UZCoreUtil.parseColor(res);
				result = new ColorDrawable(color);
			} else {
				String imgPath = UZUtility.makeAbsUrl(content, res);
				Bitmap bitmap = UzResourceCache.get().getImage(imgPath);
				if (bitmap != null) {
					result = new BitmapDrawable(UZApplication.get().getResources(), bitmap);
				}
			}
		} else {
			result = new ColorDrawable(UZCompat.transparent);
		}
		return result;
	}
	
	public int getFrameBackgroundColor() {
		return frameBackgroundColor;
	}

	public void addFeature(String name, String paramName, String paramValue) {
		// A null name is ignored, and the table is created on first use. A new feature gets the
		// pair only when both paramName and paramValue are non-empty. For an existing feature the
		// pair is passed on unchecked.
		if (name != null) {
			if (featureList == null) {
				featureList = new Hashtable<String, Feature>();
			}
			Feature feature = featureList.get(name);
			if (feature != null) {
				feature.addParameter(paramName, paramValue);
			} else {
				feature = new Feature(name);
				if (!TextUtils.isEmpty(paramName) && !TextUtils.isEmpty(paramValue)) {
					feature.addParameter(paramName, paramValue);
				}
				featureList.put(name, feature);
			}
		}
	}
	
	public Feature getFeature(String name) {
		// Returns null before any feature is added, or when name is null.
		if (featureList == null || name == null) {
			return null;
		}
		return featureList.get(name);
	}
	
	public void addPermission(String name) {
		// The list is created on first use, and duplicates are kept.
		if (permission == null) {
			permission = new ArrayList<String>();
		}
		permission.add(name);
	}
	
	/**
	 * 获取动画类型
	 */
	public int getAnimType() {
		return moduleArgs == null ? 0 : moduleArgs.animType;
	}
	
	/**
	 * 获取动画具体类型
	 */
	public int getAnimSubType() {
		return moduleArgs == null ? 0 : moduleArgs.animSubType;
	}
	
	/**
	 * 获取动画时间
	 */
	public long getAnimDuration() {
		// Without moduleArgs the duration defaults to 300, while type and subtype default to 0.
		return moduleArgs == null ? 300 : moduleArgs.animDuration;
	}
	
	public String getWidgetPath() {
		// widgetPath must be non-null. The last segment is stripped, so "a/b/index.html" gives
		// "a/b". With no slash, or a slash only at index 0, the path is returned unchanged.
		String result = widgetPath;
		int index = result.lastIndexOf('/');
		return index > 0 ? result.substring(0, index) : result;
	}
	
	/**
	 * Needs an exact, case-sensitive match, and returns false when no permission was ever added.
	 */
	public boolean checkPermission(String permission) {
		boolean granted = false;
		if (this.permission != null) {
			for (String per : this.permission) {
				if (per.equals(permission)) {
					granted = true;
					break;
				}
			}
		}
		return granted;
	}

	@Override
	public String toString() {
		// Lists only descriptive fields, one per line. Paths, preferences, features and
		// permissions are left out.
		StringBuffer result = new StringBuffer();
		result.append("widgetInfo: ");
		result.append("\n");
		result.append("id: " + id);
		result.append("\n");
		result.append("name: " + name);
		result.append("\n");
		result.append("description: " + description);
		result.append("\n");
		result.append("author: " + author);
		result.append("\n");
		result.append("authorEmail: " + authorEmail);
		result.append("\n");
		result.append("authorHref: " + authorHref);
		result.append("\n");
		result.append("content: " + content);
		result.append("\n");
		result.append("access: " + access);
		result.append("\n");
		result.append("version: " + version);
		result.append("\n");
		return result.toString();
	}
}
