/*
 * Exposes the SDK to uni-app pages. Each method carrying UniJSMethod can be called from JavaScript
 * and passes its arguments unchanged to the NQSdkManager singleton, so every module instance
 * shares one SDK state. Methods that need an Android context take it from mUniSDKInstance, which
 * the host sets before any call.
 */
package com.elberix.nqsdk;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * The plug-in's entry for uni-app pages (registered in assets/dcloud_uniplugins.json): each call
 * is handed on to NQSdkManager.
 */
public class NQSdkModule extends UniModule {

    @UniJSMethod
    public void init() {
        // The tests call init before every other method and wait briefly after it.
        NQSdkManager.getInstance().init(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void setSdkCallBack(UniJSCallback callback) {
        NQSdkManager.getInstance().setSdkCallBack(callback);
    }

    @UniJSMethod
    public void sdkAuth(String appId, String appSecret, String userId, String userToken) {
        // Pages pass the connected device's mac in the first slot, then a package name, then the
        // key and secret; the tests connect Bluetooth first.
        NQSdkManager.getInstance().sdkAuth(appId, appSecret, userId, userToken);
    }

    @UniJSMethod
    public void setConfig(String fromId, String toId, int broadcast, int showOnlyTransl, int langVoice,
                          String notifyTitle, String notifyText) {
        NQSdkManager.getInstance().setConfig(fromId, toId, broadcast, showOnlyTransl, langVoice, notifyTitle, notifyText);
    }

    @UniJSMethod
    public void connectBluetooth(UniJSCallback callback) {
        NQSdkManager.getInstance().connectBluetooth(callback);
    }

    @UniJSMethod
    public void startAutoRecognize() {
        NQSdkManager.getInstance().startAutoRecognize();
    }

    @UniJSMethod
    public void endAutoRecognize() {
        NQSdkManager.getInstance().endAutoRecognize();
    }

    @UniJSMethod
    public void connectSocket(String url, String token, String type, UniJSCallback callback) {
        // Pages pass the same two values they give setConfig as fromId and toId, then a SocketType
        // constant name; a second call with the same arguments closes the open session.
        NQSdkManager.getInstance().connectSocket(url, token, type, callback);
    }

    @UniJSMethod
    public void closeSocket() {
        NQSdkManager.getInstance().closeSocket();
    }

    @UniJSMethod
    public void releaseSocket() {
        NQSdkManager.getInstance().releaseSocket();
    }

    @UniJSMethod
    public void startBleService() {
        // Starts BleService, whose notification reads the title and text from the last setConfig.
        NQSdkManager.getInstance().startBleService(mUniSDKInstance.getContext());
    }

    @UniJSMethod
    public void stopBleService() {
        NQSdkManager.getInstance().stopBleService(mUniSDKInstance.getContext());
    }
}
