/*
 * Category passed to OperationListener.onReceiveException together with a code and message.
 */
package com.valtator.ahlibrary.entity;

public enum ErrorType {
    SCAN, DATA
}
