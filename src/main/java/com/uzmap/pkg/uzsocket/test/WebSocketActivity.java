/*
 * Test screen for the push socket. One button connects a PushSocketClient and starts the push
 * service, another sends an echo request, and every SocketListener callback is logged to the
 * screen and to logcat. The activity itself is the listener. The client field doubles as
 * connection state: connect does nothing while it is set, and a close or error clears it so the
 * button can connect again.
 */
package com.uzmap.pkg.uzsocket.test;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZOpenApi;
import com.uzmap.pkg.uzsocket.UPnsService;
import com.uzmap.pkg.uzsocket.drafts.PushDraft;
import com.uzmap.pkg.uzsocket.message.MsmMessage;
import com.uzmap.pkg.uzsocket.message.NoticeMessage;
import com.uzmap.pkg.uzsocket.message.PushMessage;
import com.uzmap.pkg.uzsocket.service.PushSocketClient;
import com.uzmap.pkg.uzsocket.service.SocketListener;

import java.net.URI;

import org.json.JSONObject;

public class WebSocketActivity extends Activity implements SocketListener {

	private LogView logView;
	private PushSocketClient socketClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout is built in code as a vertical column, with the two buttons above a log view
		// that fills the rest.
		LinearLayout root = new LinearLayout(this);
		root.setPadding(20, 0, 20, 20);
		root.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		root.setLayoutParams(lp);
		setContentView(root);
		
		Button connect = new Button(this);
		connect.setText("打开推送");
		LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp.topMargin = 20;
		connect.setLayoutParams(blp);
		root.addView(connect);
		connect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				connect();
			}
		});
		
		Button send = new Button(this);
		send.setText("发送消息");
		blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		blp.topMargin = 20;
		send.setLayoutParams(blp);
		root.addView(send);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendEchoMessage();
			}
		});
		
		logView = new LogView(this);
		blp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		blp.topMargin = 50;
		logView.setLayoutParams(blp);
		root.addView(logView);
		logView.appendLog("收到消息：");
		
	}
	
	private void connect() {
		if (socketClient == null) {

			// Nothing happens when no push host is configured.
			String server = UZOpenApi.pushHost();
			if (!TextUtils.isEmpty(server)) {

				URI hostUri = URI.create(server);
				// Only the host of the configured push address is kept; the scheme becomes ws and
				// the port is fixed at 80.
				server = "ws://" + hostUri.getHost() + ":" + 80;

				URI.create(server);
				
				PushDraft draft = new PushDraft();

				String udid = UZOpenApi.getUUID();

				String key = UZOpenApi.getUserToken("YOUR_WIDGET_ID");

				// The widget id, device UUID and user token are passed to the draft as
				// credentials.
				draft.setCredentials("YOUR_WIDGET_ID", udid, key);
				socketClient = new PushSocketClient(URI.create(server), draft, this);
				socketClient.connect();

				// The same widget id and the app's version name are passed to UPnsService.start in
				// a Bundle.
				Bundle data = new Bundle();
				data.putString("wid", "YOUR_WIDGET_ID");
				data.putString("cur_wgt_version", UZCoreUtil.getAppVersionName());
				
				UPnsService.start(this, data);
			}
		}

	}

	protected void sendEchoMessage() {

		// The payload is {"subject":"mobile.echo","content":"hello server"}; it is dropped when no
		// client is connected.
		JSONObject message = new JSONObject();

		try {
			message.put("subject", "mobile.echo");
			message.put("content", "hello server");
		} catch (Exception e) {
		}

		if (socketClient == null) {
			return;
		}

		socketClient.send(message.toString());
	}

	@Override
	public void onOpen() {
		Log.d("SocketTest", " ++++++ onOpen ");

		logView.appendLog("Socket Opened!");

	}

	@Override
	public void onSocketClosed(int code, String reason, boolean remote) {
		Log.d("SocketTest", " ++++++ Closed: " + code + " , " + reason + " , "
				+ remote);

		logView.appendLog("Socket Close: " + reason);

		// Clearing the client lets the connect button open a new connection.
		socketClient = null;
	}

	@Override
	public void onError(Exception ex) {
		Log.d("SocketTest", " ++++++ Error: ");

		logView.appendLog("Socket Error!");

		ex.printStackTrace();

		// An error also clears the client, as a close does.
		socketClient = null;
	}

	/**
	 * Scrollable white panel whose single text view accumulates log entries.
	 */
	class LogView extends ScrollView {

		private TextView logText;

		public LogView(Context context) {
			super(context);
			
			logText = new TextView(context);
			logText.setTextColor(Color.BLACK);
			logText.setTextSize(13);
			
			setBackgroundColor(Color.WHITE);
			addView(logText);
		}

		/**
		 * Null messages are ignored. The update is posted with runOnUiThread, so any thread may
		 * call this.
		 */
		public void appendLog(final String msg) {
			if (msg != null) {
				Runnable task = new Runnable() {

					@Override
					public void run() {
						String text = logText.getText().toString();
						if (text == null) {
							text = "";
						}

						// Each entry is appended after a newline, a row of 30 equals signs and
						// another newline, e.g. "Socket Opened!" becomes the new last line below
						// its separator.
						StringBuffer sb = new StringBuffer(text);
						sb.append('\n');
						sb.append("==============================");
						sb.append('\n');
						sb.append(msg);

						logText.setText(sb.toString());
					}
				};
				
				runOnUiThread(task);
			}
		}
	}

	@Override
	public void onPushMessage(PushMessage pm) {

		Log.d("SocketTest", " ++++++ onPushMessage: " + pm);

		logView.appendLog("onPushMessage: " + pm);
	}

	@Override
	public void onNoticeMessage(NoticeMessage nm) {

		Log.d("SocketTest", " ++++++ onNoticeMessage: " + nm);

		logView.appendLog("onNoticeMessage: " + nm);
	}

	@Override
	public void onMsmMessage(MsmMessage mm) {

		Log.d("SocketTest", " ++++++ onMsmMessage: " + mm);

		logView.appendLog("onMsmMessage: " + mm);
	}
}
