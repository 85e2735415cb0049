/*
 * Generic socket envelope holding a command string, an int type and typed content.
 */
package com.valtator.ahlibrary.websocket.bean;

import lombok.Data;

@Data
public class SocketBase<T> {
    private String command;
    private int type;
    private T content;
}
