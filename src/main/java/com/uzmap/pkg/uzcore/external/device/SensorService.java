/*
 * Streams readings to a JSON callback context from five sensor kinds, chosen by an int type 0 to
 * 4: accelerometer, gyroscope, magnetic field, proximity, and an orientation derived from the
 * accelerometer and magnetic field together. startSensor fetches the SensorManager on first use
 * and registers at most one listener per kind. stopSensor unregisters that kind's listener and
 * interrupts its context, and onClean drops every listener along with the manager. Every reading
 * is sent as an object with the keys x, y, z, proximity and status, so callers can treat all kinds
 * alike.
 */
package com.uzmap.pkg.uzcore.external.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.uzmodule.args.JsonArgs;

import org.json.JSONObject;

public class SensorService {

	/**
	 * Fetched on the first startSensor call and cleared by onClean.
	 */
	private SensorManager sensorManager;
	/**
	 * One listener field per kind, where null means that kind is stopped; each listener holds the
	 * context its readings go to.
	 */
	private AccelerometerListener accelerometerListener;
	private GyroscopeListener gyroscopeListener;
	private MagneticFieldListener magneticFieldListener;
	private ProximityListener proximityListener;
	private OrientationListener orientationListener;

	/**
	 * Returns true when the kind's sensor exists, including when that kind is already running; in
	 * that case the new callback context is ignored and readings keep going to the first one.
	 * Returns false if the manager or a needed sensor is missing, or if the type is outside 0 to
	 * 4.
	 */
	public boolean startSensor(int type, int interval, JsonArgs callbackContext) {
		boolean isOK = false;
		// A negative interval falls back to SENSOR_DELAY_GAME. Any other value goes to
		// registerListener unchanged, where small values are the SensorManager delay constants and
		// larger ones are a sampling period in microseconds.
		interval = interval < 0 ? SensorManager.SENSOR_DELAY_GAME : interval;
		if (sensorManager == null) {
			sensorManager = (SensorManager) UZApplication.get().getSystemService(Context.SENSOR_SERVICE);
		}
		if (sensorManager == null) {
			return isOK;
		}
		Sensor sensor;
		switch (type) {
		case 0:// accelerometer
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor == null) {
				return false;
			}
			if (accelerometerListener == null) {
				accelerometerListener = new AccelerometerListener(
						callbackContext);
				sensorManager.registerListener(accelerometerListener, sensor,
						interval);
			}
			isOK = true;
			break;
		case 1:// gyroscope
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (sensor == null) {
				return false;
			}
			if (gyroscopeListener == null) {
				gyroscopeListener = new GyroscopeListener(callbackContext);
				sensorManager.registerListener(gyroscopeListener, sensor,
						interval);
			}
			isOK = true;
			break;
		case 2:// magneticField
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (sensor == null) {
				return false;
			}
			if (magneticFieldListener == null) {
				magneticFieldListener = new MagneticFieldListener(
						callbackContext);
				sensorManager.registerListener(magneticFieldListener, sensor,
						interval);
			}
			isOK = true;
			break;
		case 3:// proximity
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (sensor == null) {
				return false;
			}
			if (proximityListener == null) {
				proximityListener = new ProximityListener(callbackContext);
				sensorManager.registerListener(proximityListener, sensor,
						interval);
			}
			isOK = true;
			break;
		case 4:// orientation
			// Orientation needs both sensors, and if either one is missing nothing is registered.
			Sensor accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer == null) {
				return false;
			}
			Sensor magneticField = sensorManager
					.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticField == null) {
				return false;
			}
			if (orientationListener == null) {
				orientationListener = new OrientationListener(callbackContext);
				// The same listener receives events from both sensors and tells them apart by
				// sensor type.
				sensorManager.registerListener(orientationListener, accelerometer,
						interval);
				sensorManager.registerListener(orientationListener, magneticField,
						interval);
			}
			isOK = true;
		}
		return isOK;
	}

	/**
	 * Does nothing for a type that is not running or is outside 0 to 4. Otherwise the listener is
	 * unregistered from all of its sensors, so orientation stops both, and its context is
	 * interrupted after the field is cleared.
	 */
	public void stopSensor(int type) {
		JsonArgs callbackContext = null;
		switch (type) {
		case 0:
			if (accelerometerListener != null) {
				sensorManager.unregisterListener(accelerometerListener);
				callbackContext = accelerometerListener.getCallbackContext();
				accelerometerListener = null;
			}
			break;
		case 1:
			if (gyroscopeListener != null) {
				sensorManager.unregisterListener(gyroscopeListener);
				callbackContext = gyroscopeListener.getCallbackContext();
				gyroscopeListener = null;
			}
			break;
		case 2:
			if (magneticFieldListener != null) {
				sensorManager.unregisterListener(magneticFieldListener);
				callbackContext = magneticFieldListener.getCallbackContext();
				magneticFieldListener = null;
			}
			break;
		case 3:
			if (proximityListener != null) {
				sensorManager.unregisterListener(proximityListener);
				callbackContext = proximityListener.getCallbackContext();
				proximityListener = null;
			}
			break;
		case 4:
			if (orientationListener != null) {
				sensorManager.unregisterListener(orientationListener);
				callbackContext = orientationListener.getCallbackContext();
				orientationListener = null;
			}
			break;
		}
		if (callbackContext != null) {
			callbackContext.interrupt();
		}
	}

	/**
	 * Unlike stopSensor, this interrupts no callback context. The next startSensor fetches the
	 * manager again.
	 */
	public void onClean() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(accelerometerListener);
			sensorManager.unregisterListener(gyroscopeListener);
			sensorManager.unregisterListener(magneticFieldListener);
			sensorManager.unregisterListener(proximityListener);
			if (orientationListener != null) {
				sensorManager.unregisterListener(orientationListener);
			}
			sensorManager = null;
			accelerometerListener = null;
			gyroscopeListener = null;
			magneticFieldListener = null;
			proximityListener = null;
			orientationListener = null;
		}
	}

	/**
	 * Sends accelerometer readings with each axis negated, so the reported signs are the opposite
	 * of the platform's.
	 */
	private class AccelerometerListener implements SensorEventListener {
		private JsonArgs callbackContext;

		public AccelerometerListener(JsonArgs callbackContext) {
			this.callbackContext = callbackContext;
		}

		public JsonArgs getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = -1f * event.values[0];
			float y = -1f * event.values[1];
			float z = -1f * event.values[2];
			JSONObject json = new JSONObject();
			try {
				json.put("x", x);
				json.put("y", y);
				json.put("z", z);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Each reading goes to the same context for as long as the listener stays registered.
			callbackContext.success(json, false);
		}
	}
	
	/**
	 * Same shape as the accelerometer listener: gyroscope rates, with each axis negated.
	 */
	private class GyroscopeListener implements SensorEventListener {
		private JsonArgs callbackContext;

		public GyroscopeListener(JsonArgs callbackContext) {
			this.callbackContext = callbackContext;
		}

		public JsonArgs getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = -1f * event.values[0];
			float y = -1f * event.values[1];
			float z = -1f * event.values[2];
			JSONObject json = new JSONObject();
			try {
				json.put("x", x);
				json.put("y", y);
				json.put("z", z);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

	/**
	 * Reports raw magnetic field values, without the sign flip that the motion listeners apply.
	 */
	private class MagneticFieldListener implements SensorEventListener {
		private JsonArgs callbackContext;

		public MagneticFieldListener(JsonArgs callbackContext) {
			this.callbackContext = callbackContext;
		}

		public JsonArgs getCallbackContext() {
			return callbackContext;
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			JSONObject json = new JSONObject();
			try {
				json.put("x", x);
				json.put("y", y);
				json.put("z", z);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

	private class ProximityListener implements SensorEventListener {
		private JsonArgs callbackContext;

		public ProximityListener(JsonArgs callbackContext) {
			this.callbackContext = callbackContext;
		}

		public JsonArgs getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Values under 1 count as near, so a reading of 0 gives true and 5 gives false; x, y
			// and z are sent as 0.
			boolean proximity = event.values[0] < 1;
			JSONObject json = new JSONObject();
			try {
				json.put("x", 0);
				json.put("y", 0);
				json.put("z", 0);
				json.put("proximity", proximity);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}

	}

	/**
	 * Keeps the latest accelerometer and magnetic field vectors and recomputes the orientation on
	 * every event from either sensor.
	 */
	private class OrientationListener implements SensorEventListener {
		private float[] gravity = new float[3];
		private float[] geomagnetic = new float[3];

		private float[] orientationAngles = new float[3];
		private float[] rotationMatrix = new float[9];

		private JsonArgs callbackContext;

		public OrientationListener(JsonArgs callbackContext) {
			this.callbackContext = callbackContext;
		}

		public JsonArgs getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				gravity = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = event.values;
			}
			// No inclination matrix is needed, so null is passed. The rotation matrix feeds
			// getOrientation, which yields azimuth, pitch and roll in radians.
			SensorManager.getRotationMatrix(rotationMatrix, null, gravity,
					geomagnetic);
			SensorManager.getOrientation(rotationMatrix, orientationAngles);
			// Only the azimuth is converted to degrees, while pitch and roll stay in radians. All
			// three are then negated, so an azimuth of pi/2 radians is sent as x = -90.
			orientationAngles[0] = (float) Math.toDegrees(orientationAngles[0]);
			JSONObject json = new JSONObject();
			try {
				json.put("x", -1 * orientationAngles[0]);
				json.put("y", -1 * orientationAngles[1]);
				json.put("z", -1 * orientationAngles[2]);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}

	}
}
