/*
 * Translation request; Lombok's all-args constructor takes content, from, then to, in field order.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class TransReq {
    private String content;
    private String from;
    private String to;
}
