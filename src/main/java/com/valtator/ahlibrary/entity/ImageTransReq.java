/*
 * Request with from, to and the texts to translate. The nested Response pairs each original with
 * its translation, in the form OcrTransCallBack delivers.
 */
package com.valtator.ahlibrary.entity;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ImageTransReq {
    private String from;
    private String to;
    private List<String> texts;

    @Data
    public static class Response {
        private String original;
        private String translation;
    }
}
