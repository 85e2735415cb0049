/*
 * WebSocket client that logs each connection event and mirrors the open state in isConnect, which
 * onOpen sets and onClose clears. In this class, text and binary messages are only logged, not
 * kept or passed on.
 */
package com.valtator.ahlibrary;

import com.blankj.utilcode.util.LogUtils;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

class WsClient extends WebSocketClient {

	private final String TAG = WsClient.class.getName();
	/**
	 * onError leaves this flag as it is; only onClose sets it back to false.
	 */
	public boolean isConnect = false;

	public WsClient(URI serverUri) {
		super(serverUri);
	}

	@Override
	public void onClose(int code, String reason, boolean remote) {
		LogUtils.d(TAG, "=======> WebSocket连接取消" + " --code:" + code + " --reason:" + reason + " --remote:" + remote);
		isConnect = false;
	}

	@Override
	public void onError(Exception ex) {
		LogUtils.e(TAG, "=======> WebSocket连接异常" + ": " + ex.getMessage());
	}

	@Override
	public void onMessage(String message) {
		LogUtils.i(TAG, "=======> WebSocket接收消息: " + message);
	}

	@Override
	public void onOpen(ServerHandshake serverHandshake) {
		LogUtils.i(TAG, "=======> WebSocket连接成功" + " HttpStatus: "
				+ (serverHandshake == null ? null : serverHandshake.getHttpStatus())
				+ " HttpStatusMessage: "
				+ (serverHandshake == null ? null : serverHandshake.getHttpStatusMessage()));
		isConnect = true;
	}

	@Override
	public void onMessage(ByteBuffer message) {
		super.onMessage(message);
		// Decoding moves the buffer's position to its limit, so the bytes are consumed, and
		// invalid UTF-8 is replaced rather than rejected.
		LogUtils.i(TAG, "=======> WebSocket接收消息: " + StandardCharsets.UTF_8.decode(message).toString());
	}
}
