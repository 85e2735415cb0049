package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's JavaScript callback (DCloud's SDK is not served by any
 * registry here): invoke delivers a result once, invokeAndKeepAlive keeps the callback for more.
 */
public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
