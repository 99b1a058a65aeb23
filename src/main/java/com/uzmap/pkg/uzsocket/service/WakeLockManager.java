/*
 * Holds a partial CPU wake lock and can release it on a timer posted to the main looper. init must
 * be called before acquire, which otherwise fails inside its catch.
 */
package com.uzmap.pkg.uzsocket.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

public class WakeLockManager {

	private Handler handler = null;
	private PowerManager.WakeLock wakeLock = null;
	private Runnable releaseTask = new ReleaseTask();

	public WakeLockManager() {
		handler = new Handler(Looper.getMainLooper());
	}

	public void init(Context context) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"APP3C-UPNS");

		// Not reference counted, so a single release undoes any number of acquire calls.
		wakeLock.setReferenceCounted(false);
	}

	public boolean isHeld() {
		return wakeLock != null && wakeLock.isHeld();
	}

	public void acquire() {
		try {
			// Cancels any pending timed release, so a plain acquire keeps the lock until release
			// is called.
			handler.removeCallbacks(releaseTask);
			wakeLock.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void acquireFor(long timeout) {
		acquire();
		// For example, acquireFor(10000) followed by acquireFor(3000) releases three seconds after
		// the second call, because acquire removed the first timer.
		handler.postDelayed(releaseTask, timeout);
	}

	public void release() {
		handler.removeCallbacks(releaseTask);

		if (isHeld()) {
			try {
				wakeLock.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void finalize() {
		release();
	}

	class ReleaseTask implements Runnable {
		@Override
		public void run() {
			WakeLockManager.this.release();
		}
	}
}
