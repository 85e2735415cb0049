/*
 * Speech request; the all-args constructor takes content, language, then sex as an int.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TtsReq {
    private String content;
    private String language;
    private int sex;
}
