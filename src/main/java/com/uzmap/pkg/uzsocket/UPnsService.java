package com.uzmap.pkg.uzsocket;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZBootConfig;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZOpenApi;
import com.uzmap.pkg.uzsocket.drafts.PushDraft;
import com.uzmap.pkg.uzsocket.message.BaseMessage;
import com.uzmap.pkg.uzsocket.message.MessageRecord;
import com.uzmap.pkg.uzsocket.message.MsmMessage;
import com.uzmap.pkg.uzsocket.message.NoticeMessage;
import com.uzmap.pkg.uzsocket.message.NotificationMessage;
import com.uzmap.pkg.uzsocket.message.PushMessage;
import com.uzmap.pkg.uzsocket.service.HeartbeatHandler;
import com.uzmap.pkg.uzsocket.service.NotificationHelper;
import com.uzmap.pkg.uzsocket.service.PushSocketClient;
import com.uzmap.pkg.uzsocket.service.SocketListener;
import com.uzmap.pkg.uzsocket.service.WakeLockManager;

import java.net.URI;

/**
 * The push service. It keeps a socket to the push server (port 80 of the host of setting
 * uz_push_host) open with the widget's credentials, beats every 60 s while open, reconnects 5 s
 * after a close, acknowledges each message it handles and shows a notification for a record that
 * carries a title.
 */
public class UPnsService extends Service {

	private static final int PUSH_PORT = 80;
	private static final int RECONNECT_DELAY = 5;

	private String widgetId;
	private String version;

	private PushSocketClient socketClient;
	private HeartbeatHandler heartbeatHandler;
	private WakeLockManager wakeLockManager;
	private NotificationHelper notificationHelper;

	/**
	 * data holds the widget id ("wid") and its version ("cur_wgt_version").
	 */
	public static void start(Context context, Bundle data) {
		Intent intent = new Intent(context, UPnsService.class);
		intent.putExtras(data);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The service may run without the app's activity, which otherwise builds the config the
		// notifications read their icon from.
		UZBootConfig.createInstance(this);

		heartbeatHandler = new HeartbeatHandler(this);
		wakeLockManager = new WakeLockManager();
		wakeLockManager.init(this);
		notificationHelper = new NotificationHelper();
		notificationHelper.init(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Later starts overwrite these fields without touching an open socket; the new values take
		// effect at the next connect.
		widgetId = intent.getStringExtra("wid");
		version = intent.getStringExtra("cur_wgt_version");

		if (socketClient == null) {
			connect();
		}

		// If the process is killed, the system restarts the service with the last intent, so wid
		// and version are read again.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	private void connect() {
		URI hostUri = URI.create(UZOpenApi.pushHost());
		// Only the host of the setting is kept; its scheme, port and path are replaced. Example: a
		// port of 8443 in the setting is dropped in favour of 80.
		URI server = URI.create("ws://" + hostUri.getHost() + ":" + PUSH_PORT);

		PushDraft draft = new PushDraft();
		draft.setCredentials(widgetId, UZOpenApi.getUUID(), UZOpenApi.getUserToken(widgetId));

		// The client is assigned before connect is called, so socketClient is non-null once
		// connect returns and a second start opens no further socket.
		socketClient = new ServiceClient(server, draft);
		socketClient.addHeader("version", version);
		// The java-websocket connect returns at once and opens the socket on its own thread; the
		// outcome arrives through ServiceListener.
		socketClient.connect();
	}

	/**
	 * A WebSocket ping, sent only while the socket is open.
	 */
	public void sendHeartbeat() {
		// Checked so that a beat firing after a close sends nothing.
		if (socketClient.isOpen()) {
			socketClient.sendPing();
		}
	}

	/**
	 * Opens a new socket with the same credentials.
	 */
	public void reconnect() {
		// Reads widgetId and version as they are now, so values from a later start are used.
		connect();
	}

	private void acknowledge(BaseMessage m) {
		// Sent on the current socketClient; the ack text comes from the message itself.
		socketClient.send(m.toAckJson());
	}

	/**
	 * Holds the wake lock while a record is handled: its message goes to the listener, then a
	 * record with a title is shown as a notification.
	 */
	private class ServiceClient extends PushSocketClient {

		ServiceClient(URI server, PushDraft draft) {
			super(server, draft, new ServiceListener());
		}

		@Override
		protected void onMessage(MessageRecord record) {
			// The lock is held across dispatch and notification, so the device stays awake until
			// both have finished.
			wakeLockManager.acquire();

			super.onMessage(record);

			// Runs after super, so the record has been acknowledged before the notification is
			// shown.
			if (record.hasContent() && !TextUtils.isEmpty(record.title)) {
				NotificationMessage nm = record.createNotificationMessage();
				notificationHelper.showNotification(nm.title, nm.getString("content"), true);
			}

			wakeLockManager.release();
		}
	}

	private class ServiceListener implements SocketListener {

		@Override
		public void onOpen() {
			// A reconnect still pending from an earlier close is dropped once a socket is open.
			heartbeatHandler.cancelReconnect();
			heartbeatHandler.scheduleHeartbeat();
		}

		@Override
		public void onSocketClosed(int code, String reason, boolean remote) {
			// The heartbeat is stopped before the reconnect is queued, so no beat targets the
			// closed socket.
			heartbeatHandler.cancelAll();
			heartbeatHandler.scheduleReconnect(RECONNECT_DELAY);
		}

		@Override
		public void onError(Exception ex) {
			// A close follows an error that ends the socket, and schedules the reconnect.
			UZCoreUtil.loge("push socket: " + ex);
		}

		@Override
		public void onPushMessage(PushMessage message) {
			acknowledge(message);
		}

		@Override
		public void onNoticeMessage(NoticeMessage message) {
			acknowledge(message);
		}

		@Override
		public void onMsmMessage(MsmMessage message) {
			acknowledge(message);
		}
	}
}
