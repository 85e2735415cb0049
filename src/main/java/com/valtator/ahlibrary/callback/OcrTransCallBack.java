package com.valtator.ahlibrary.callback;

import com.valtator.ahlibrary.entity.ImageTransReq;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Delivers translated image text as lists of ImageTransReq.Response pairs keyed by string, or a
 * failure code and message.
 */
public interface OcrTransCallBack {
    void onSuccess(HashMap<String, ArrayList<ImageTransReq.Response>> result);

    void onFailed(int code, String msg);
}
