package com.valtator.ahlibrary.callback;

/**
 * Delivers recognized content with its detect string or a failure; onLevel is optional.
 */
public interface ASRCallback {
    void onSuccess(String content, String detect);

    void onFailed(int code, String msg);

    default void onLevel(double level) {
    }
}
