/*
 * Generic envelope holding a code, a msg and a typed data payload.
 */
package com.valtator.ahlibrary.entity;

import lombok.Data;

@Data
public class ResponseBean<T> {
    private int code;
    private String msg;
    private T data;
}
