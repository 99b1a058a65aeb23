/*
 * Holds user-facing strings chosen once, when the class loads, from the default locale, plus
 * drawable and style IDs that init fills in. init must succeed before the IDs are used, for
 * example by the startup page's background.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

import java.util.Locale;

/**
 * define the resource used in widget.
 * 
 */
public class UZResources {

	public static String back;
	public static String prompt;
	public static String exit_app_title;
	public static String exit_app_msg;
	public static String app_error_title;
	public static String app_error_msg;
	public static String confirm;
	public static String cancel;

	public static int uz_splash_bg;
	public static int uz_icon;
	public static int uz_pull_down_refresh_arrow;

	public static int uz_actionSheet_style;
	
	static {
		// Locale.equals compares language and country, so only zh, zh_CN and zh_TW get Chinese;
		// zh_HK, for example, falls through to English.
		Locale locale = Locale.getDefault();
		if (locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE) ||
			locale.equals(Locale.TAIWAN) || locale.equals(Locale.TRADITIONAL_CHINESE) ||
			locale.equals(Locale.SIMPLIFIED_CHINESE) || locale.equals(Locale.PRC)) {
			
			// 返 回
			back = "返回";
			// 确 定
			confirm = "确定";
			// 取 消
			cancel = "取消";
			// 提 示
			prompt = "提示";
			// 确定要退出程序吗？
			exit_app_msg = "确定要退出程序吗？";
			// 退出提示
			exit_app_title = "退出提示";
			// 错误提示
			app_error_title = "错误提示";
			// 缺少引擎必须的资源!
			app_error_msg = "缺少引擎必须的资源!";
		} else {

			back = "Back";
			confirm = "Ok";
			cancel = "Cancel";
			prompt = "Prompt";
			exit_app_msg = "exit application?";
			exit_app_title = "Exit Application";
			app_error_title = "Error";
			app_error_msg = "Application broken!";
		}
	}

	/**
	 * Looks up the IDs by resource name and returns false if any lookup gives 0, so the caller can
	 * detect missing engine resources.
	 */
	public static boolean init(Context context) {
		uz_splash_bg = UZResourcesIDFinder.getResDrawableID("uz_splash_bg");

		uz_icon = UZResourcesIDFinder.getResDrawableID("uz_icon");

		uz_pull_down_refresh_arrow = UZResourcesIDFinder.getResDrawableID("uz_pull_down_refresh_arrow");
		
		uz_actionSheet_style = UZResourcesIDFinder.getResStyleID("ActionSheet");

		return uz_splash_bg != 0 && uz_icon != 0 && 
			uz_pull_down_refresh_arrow != 0 && uz_actionSheet_style != 0;
	}
}
