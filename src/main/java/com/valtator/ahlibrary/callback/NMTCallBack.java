package com.valtator.ahlibrary.callback;

import com.valtator.ahlibrary.entity.TransResp;

/**
 * Delivers one translation as a TransResp, or a failure code and message.
 */
public interface NMTCallBack {
    void onSuccess(TransResp result);

    void onFailed(int code, String msg);
}
