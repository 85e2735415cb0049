package com.valtator.ahlibrary.entity;

/**
 * Connection states; the tests see CONNECTED after connecting and DISCONNECTED after an ACL drop.
 */
public enum ConnectState {
    CONNECTED, CONNECTING, DISCONNECTED
}
