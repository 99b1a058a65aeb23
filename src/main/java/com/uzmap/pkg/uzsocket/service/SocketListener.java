/*
 * Callbacks for the socket lifecycle and for each typed message. WebSocketActivity implements it
 * and hands itself to PushSocketClient to receive them.
 */
package com.uzmap.pkg.uzsocket.service;

import com.uzmap.pkg.uzsocket.message.MsmMessage;
import com.uzmap.pkg.uzsocket.message.NoticeMessage;
import com.uzmap.pkg.uzsocket.message.PushMessage;

public interface SocketListener {
	public void onOpen();

	public void onSocketClosed(int code, String reason, boolean remote);

	public void onError(Exception ex);

	public void onPushMessage(PushMessage message);

	public void onNoticeMessage(NoticeMessage message);

	public void onMsmMessage(MsmMessage message);
}
