/*
 * Result given to OcrCallBack: the recognized text as a list of lines.
 */
package com.valtator.ahlibrary.entity;

import java.util.List;

import lombok.Data;

@Data
public class ImageOcrResp {
    private List<String> lines;
}
