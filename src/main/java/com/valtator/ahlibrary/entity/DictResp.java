/*
 * Payload of SdkCallBack.onDictResult: a map from string keys to string values.
 */
package com.valtator.ahlibrary.entity;

import java.util.Map;

import lombok.Data;

@Data
public class DictResp {
    private Map<String, String> languages;
}
