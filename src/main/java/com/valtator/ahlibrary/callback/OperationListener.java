package com.valtator.ahlibrary.callback;

import com.valtator.ahlibrary.entity.ConnectState;
import com.valtator.ahlibrary.entity.ErrorType;

/**
 * Reports device events to the app. Only onConnectStatus must be implemented; every other method
 * defaults to doing nothing, so a listener overrides just the events it handles.
 */
public interface OperationListener {
    void onConnectStatus(ConnectState connectState);

    default void onKeyEvent(int key) {
    }

    default void onReceiveException(ErrorType errorType, int code, String msg) {
    }

    default void onElectricityLevel(int level) {
    }

    default void onAuth(boolean result) {
    }

    default void onSleepTimeResult(Boolean success) {
    }

    default void onReadSleepTime(int time) {
    }

    default void onServiceInitSuccess() {
    }
}
