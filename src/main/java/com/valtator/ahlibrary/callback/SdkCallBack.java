/*
 * Reports SDK-level results: the language dictionary, the auth outcome, and errors carrying an SDK
 * code and a server code.
 */
package com.valtator.ahlibrary.callback;

import com.valtator.ahlibrary.entity.DictResp;

public interface SdkCallBack {
    void onDictResult(int code, String msg, DictResp dictResp);

    void onAuthResult(boolean success, String msg);

    void onSdkError(int code, String msg, int serverCode);
}
