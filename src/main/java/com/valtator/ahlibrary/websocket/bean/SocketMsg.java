/*
 * One streamed result: text, translation, an end flag and a direction value.
 */
package com.valtator.ahlibrary.websocket.bean;

import lombok.Data;

@Data
public class SocketMsg {
    private String text;
    private String translation;
    private boolean end;
    private int direction;
}
