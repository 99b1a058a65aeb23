/*
 * Posts a notification that opens the entrance activity when tapped. init must run first to supply
 * the context and notification manager. The id counter gives each notification its own slot.
 */
package com.uzmap.pkg.uzsocket.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.UZBootConfig;
import com.uzmap.pkg.uzcore.UZCoreUtil;

public class NotificationHelper {

	private Context context;
	private int notificationId;
	private NotificationManager notificationManager;

	public void init(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationId = 10000;
	}

	@SuppressWarnings("deprecation")
	public void showNotification(String title, String content, boolean sound) {

		// The small icon is the app's own icon from the boot configuration.
		int iconId = UZBootConfig.get().mAppInfo.icon;

		Intent intent = new Intent(context, EntranceActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The request code is the counter before it is incremented, so each call gets a distinct
		// one-shot PendingIntent instead of reusing an earlier one.
		PendingIntent pi = PendingIntent.getActivity(context, notificationId,
				intent, PendingIntent.FLAG_ONE_SHOT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		builder.setContentIntent(pi);
		builder.setSmallIcon(iconId);
		builder.setTicker(UZCoreUtil.getAppName());
		// An empty or null title falls back to the app name.
		builder.setContentTitle(TextUtils.isEmpty(title) ? UZCoreUtil
				.getAppName() : title);
		builder.setContentText(content);
		builder.setAutoCancel(true);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);

		Notification notification = builder.build();

		// Replaces the DEFAULT_ALL set on the builder: the default sound when sound is asked for,
		// otherwise no defaults.
		notification.defaults = sound ? Notification.DEFAULT_SOUND : 0;

		// Incrementing before notify makes the first id 10001, and later notifications never
		// replace earlier ones.
		notificationId += 1;
		notificationManager.notify(notificationId, notification);
	}
}
