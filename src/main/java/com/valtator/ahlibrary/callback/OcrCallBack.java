package com.valtator.ahlibrary.callback;

import com.valtator.ahlibrary.entity.ImageOcrResp;

/**
 * Delivers recognized image text as an ImageOcrResp, or a failure code and message.
 */
public interface OcrCallBack {
    void onSuccess(ImageOcrResp result);

    void onFailed(int code, String msg);
}
