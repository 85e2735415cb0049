/*
 * Translation result for NMTCallBack: translation, originContent and detect.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;

@Data
public class TransResp {
    private String translation;
    private String originContent;
    private String detect;
}
