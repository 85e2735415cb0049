package com.valtator.ahlibrary.websocket.bean;

/**
 * Socket session events: a start result with a time, each message, close and error.
 */
public interface MessageCallBack {
    void onStart(boolean success, long time);

    void onMessage(SocketMsg socketMsg);

    void onClose();

    void onError(String msg);
}
