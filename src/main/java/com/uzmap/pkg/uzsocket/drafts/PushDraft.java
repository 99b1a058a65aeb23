/*
 * Adds the push credentials to the client's opening handshake. setCredentials must run before the
 * client connects, because postProcessHandshakeRequestAsClient reads the fields when the handshake
 * is built. copyInstance carries the credentials into the copy the client uses.
 */
package com.uzmap.pkg.uzsocket.drafts;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ClientHandshakeBuilder;

/**
 * The WebSocket draft of the push server: the widget id, device id and user key go with the
 * opening handshake as the headers "wid", "udid" and "key".
 */
public class PushDraft extends Draft_6455 {

	private String widgetId;
	private String udid;
	private String key;

	public PushDraft() {
		super();
	}

	public void setCredentials(String widgetId, String udid, String key) {
		this.widgetId = widgetId;
		this.udid = udid;
		this.key = key;
	}

	@Override
	public ClientHandshakeBuilder postProcessHandshakeRequestAsClient(ClientHandshakeBuilder request) {
		// Super fills the standard RFC 6455 upgrade headers first; the credential headers are
		// added after them.
		super.postProcessHandshakeRequestAsClient(request);
		request.put("wid", widgetId);
		request.put("udid", udid);
		request.put("key", key);
		return request;
	}

	/**
	 * The client works on a copy of its draft, so the copy keeps the credentials.
	 */
	@Override
	public Draft copyInstance() {
		PushDraft draft = new PushDraft();
		draft.setCredentials(widgetId, udid, key);
		return draft;
	}
}
