/*
 * Adapts WebSocketClient callbacks to a SocketListener. Each text frame is wrapped in a
 * MessageRecord and passed to the protected onMessage overload. A subclass can override that
 * overload to act on every record while still calling super for the dispatch.
 */
package com.uzmap.pkg.uzsocket.service;

import com.uzmap.pkg.uzsocket.message.BaseMessage;
import com.uzmap.pkg.uzsocket.message.MessageRecord;
import com.uzmap.pkg.uzsocket.message.MsmMessage;
import com.uzmap.pkg.uzsocket.message.NoticeMessage;
import com.uzmap.pkg.uzsocket.message.PushMessage;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client of the push server. Every callback runs on the socket's thread: the
 * connection events go to the listener as they are, and each incoming record goes as the
 * message of its kind.
 */
public class PushSocketClient extends WebSocketClient {

	private SocketListener listener;

	public PushSocketClient(URI server, Draft draft, SocketListener listener) {
		super(server, draft);
		this.listener = listener;
	}

	@Override
	public void onOpen(ServerHandshake handshake) {
		listener.onOpen();
	}

	@Override
	public void onMessage(String message) {
		onMessage(new MessageRecord(message));
	}

	/**
	 * A record without content, or of an unknown inner type, reaches no listener method.
	 */
	protected void onMessage(MessageRecord record) {
		if (!record.hasContent()) {
			return;
		}

		BaseMessage m = record.createMessage();

		// The created message is matched against the three kinds in turn; a message of none of
		// them is dropped here.
		if (m instanceof PushMessage) {
			listener.onPushMessage((PushMessage) m);
		} else if (m instanceof NoticeMessage) {
			listener.onNoticeMessage((NoticeMessage) m);
		} else if (m instanceof MsmMessage) {
			listener.onMsmMessage((MsmMessage) m);
		}
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		// remote tells whether the server side closed the connection; it is passed on unchanged.
		listener.onSocketClosed(code, reason, remote);
	}

	@Override
	public void onError(Exception ex) {
		listener.onError(ex);
	}
}
