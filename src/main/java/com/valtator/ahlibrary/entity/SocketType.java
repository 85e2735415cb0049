/*
 * Each constant carries a fixed code, so reordering the constants does not change what is sent.
 */
package com.valtator.ahlibrary.entity;

/**
 * The kinds of streaming session; code is the type the gateway is sent.
 */
public enum SocketType {
    RECOGNIZE(1),
    RECOGNIZE_TRANSLATE(2);

    public final int code;

    SocketType(int code) {
        this.code = code;
    }
}
