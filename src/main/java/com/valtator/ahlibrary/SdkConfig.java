/*
 * Holds process-wide static settings that any class can read or overwrite directly, as the tests
 * do with SocketUrl and authToken.
 */
package com.valtator.ahlibrary;

/**
 * Gateway addresses and the auth state shared by SdkManager, HttpUtils and AsrRecordThread.
 * setUrlTypeAndUrls overwrites the two base URLs; SocketUrl is the WebSocket address that
 * connectSocket builds on.
 */
public class SdkConfig {
    public static String BaseUrl = "https://speech-gateway.example";
    public static String TestUrl = "https://speech-gateway.example";
    public static String SocketUrl = "wss://speech-gateway.example/ws-speech";

    /**
     * authStatus starts false in each process, and the token fields stay unset until assigned.
     */
    public static boolean authStatus = false;
    public static String authToken;
    public static String refreshToken;
    public static long expiresTime;
}
