/*
 * Posts a status bar notification built from a NotificationContext, with sound and lights as
 * platform defaults, the app icon and an optional vibration pattern. It can also vibrate the
 * device on demand. A counter gives each notification from this instance its own id, so later
 * notifications do not replace earlier ones.
 */
package com.uzmap.pkg.uzcore.external.device;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZBootConfig;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.uzmodule.args.NotificationContext;

public class NotifyService {

	private int notificationId;

	private Vibrator vibratorService;

	public void notification(NotificationContext notifyContext) {
		// Bit flags OR'd together: a sound set and light true give DEFAULT_SOUND | DEFAULT_LIGHTS,
		// and with neither set the value is 0, so there is no default sound or light.
		int defaults = 0;
		if (notifyContext.sound != null) {
			defaults |= Notification.DEFAULT_SOUND;
		}
		if (notifyContext.light) {
			defaults |= Notification.DEFAULT_LIGHTS;
		}
		String title = notifyContext.getTitle();
		String content = notifyContext.getContent();
		Context c = UZApplication.get();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
		builder.setContentTitle(title);
		builder.setContentText(content);
		builder.setTicker("");
		builder.setAutoCancel(true);
		// Every notification needs a small icon, or the platform refuses to post it.
		UZBootConfig conf = UZBootConfig.get();
		int iconId = conf.mAppInfo.icon;
		builder.setSmallIcon(iconId);
		// A tap opens EntranceActivity only in this case; otherwise the notification has no
		// content intent and the ticker stays empty.
		if (notifyContext.hasNotify()) {
			Intent notificationIntent = new Intent(c, EntranceActivity.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The request code is the counter before its increment, so the first notification uses
			// 0 here and is posted under id 1.
			PendingIntent contentIntent = PendingIntent.getActivity(c, notificationId, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
			builder.setContentIntent(contentIntent);
			builder.setTicker(UZCoreUtil.getAppName());
		}
		if (notifyContext.vibratePattern != null) {
			builder.setVibrate(notifyContext.vibratePattern);
		}
		builder.setDefaults(defaults);
		Notification notification = builder.build();
		notificationId++;
		NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notificationId, notification);
	}

	public void onClean() {
	}

	/**
	 * Repeat index -1 plays the pattern once. The vibrator service is looked up on first use and
	 * then cached.
	 */
	protected void vibrator(long[] pattern) {
		if (pattern != null) {
			if (vibratorService == null) {
				try {
					vibratorService = (Vibrator) UZApplication.get().getSystemService(Context.VIBRATOR_SERVICE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (vibratorService != null) {
				vibratorService.vibrate(pattern, -1);
			}
		}
	}
}
