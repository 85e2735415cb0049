package com.valtator.ahlibrary.callback;

/**
 * Delivers synthesized speech as raw bytes, or a failure code and message.
 */
public interface TTSCallBack {
    void onSuccess(byte[] result);

    void onFailed(int code, String msg);
}
