/*
 * Recognition result; Lombok's @Data generates its accessors, equals and toString.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;

@Data
public class AsrBean {
    private String content;
    private String detect;
}
