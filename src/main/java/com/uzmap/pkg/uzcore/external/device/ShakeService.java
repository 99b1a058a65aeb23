/*
 * Detects shakes from changes in the accelerometer. Readings are sampled at most once per 70 ms,
 * and the change since the previous sample is turned into a speed. A speed of 3000 or more
 * vibrates the device and notifies the ShakeListener. start registers for events, and stop
 * unregisters, dropping the listener and the cached vibrator.
 */
package com.uzmap.pkg.uzcore.external.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import com.uzmap.pkg.uzapp.UZApplication;

public class ShakeService implements SensorEventListener {

	private SensorManager sensorManager;

	private Sensor accelerometer;

	private ShakeListener shakeListener;

	private long lastUpdateTime;

	private float lastX;

	private float lastY;

	private float lastZ;

	private Vibrator vibrator;

	public void start() {
		sensorManager = (SensorManager) UZApplication.get().getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stop() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			setOnShakeListener(null);
			vibrator = null;
		}
	}

	public void setOnShakeListener(ShakeListener listener) {
		shakeListener = listener;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentUpdateTime = System.currentTimeMillis();
		long timeInterval = currentUpdateTime - lastUpdateTime;
		// Events closer than 70 ms to the last sample are dropped and do not move the baseline.
		if (timeInterval < 70) {
			return;
		}
		lastUpdateTime = currentUpdateTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		// The size of the change per millisecond, scaled by 10000: a change of 21 over 70 ms gives
		// 21 / 70 * 10000 = 3000, just enough to trigger. The first event is compared against the
		// starting values of zero.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
		if (speed >= 3000) {
			performShake();
		}
	}

	private void performShake() {
		if (vibrator == null) {
			try {
				vibrator = (Vibrator) UZApplication.get().getSystemService(Context.VIBRATOR_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (vibrator != null) {
			// Waits 500 ms, vibrates for 200 ms, pauses 500 ms and vibrates for 200 ms, once,
			// without repeating.
			vibrator.vibrate(new long[] { 500, 200, 500, 200 }, -1);
		}
		if (shakeListener != null) {
			shakeListener.onShake();
		}
	}
}
