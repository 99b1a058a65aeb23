/*
 * Drives the service's keep-alive and reconnect timing on the main looper, so the service calls
 * run on the main thread.
 */
package com.uzmap.pkg.uzsocket.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.uzmap.pkg.uzsocket.UPnsService;

public class HeartbeatHandler extends Handler {

	private final static int ID_HEART_BEAT = 0;
	private final static int ID_RECONNECT = 1;

	private UPnsService service;

	public HeartbeatHandler(UPnsService service) {
		super(Looper.getMainLooper());

		this.service = service;
	}

	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case ID_HEART_BEAT:
			// Each heartbeat queues the next one 60 seconds later, so the chain runs until
			// cancelHeartbeat or cancelAll removes the pending message.
			service.sendHeartbeat();
			scheduleHeartbeat();
			break;

		case ID_RECONNECT:
			service.reconnect();
			break;
		}
	}
	
	/**
	 * Each call queues one more message.
	 */
	public void scheduleHeartbeat() {
		sendEmptyMessageDelayed(ID_HEART_BEAT, 60000L);
	}

	public void cancelHeartbeat() {
		removeMessages(ID_HEART_BEAT);
	}

	public boolean scheduleReconnect(int delay) {
		// delay is in seconds, e.g. 5 becomes 5000 ms.
		long ms = delay * 1000L;
		return sendEmptyMessageDelayed(ID_RECONNECT, ms);
	}

	public void cancelReconnect() {
		removeMessages(ID_RECONNECT);
	}
	
	public void cancelAll() {
		removeMessages(ID_RECONNECT);
		removeMessages(ID_HEART_BEAT);
	}
	
	public void postTask(Runnable task) {
		post(task);
	}
}
