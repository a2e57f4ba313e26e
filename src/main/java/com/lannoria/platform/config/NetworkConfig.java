/*
 * Holds every endpoint URL, each built in init by appending a fixed path to server_url; each field
 * stays null until LannoRiaApp.init has run.
 */
package com.lannoria.platform.config;

/**
 * The URL of each request, built from server_url.
 */
public class NetworkConfig {
    public static String INIT;
    public static String LOGIN;
    public static String GAME_RES;
    public static String UPDATE_APK;
    public static String UPDATE_DELTA;
    public static String PAY_TYPE;
    public static String PAY_INFO;
    public static String PAY_NOTIFY;
    public static String PAY_LOBBY_INFO;
    public static String PAY_LOBBY_EXCHANGE;

    public static void init(String serverUrl) {
        // server_url is appended to directly, so it needs a trailing slash: a base ending in api/
        // gives api/platform/init, while one without the slash runs into its last segment.
        INIT = serverUrl + "platform/init";
        LOGIN = serverUrl + "user/guest";
        GAME_RES = serverUrl + "game/res";
        UPDATE_APK = serverUrl + "update/apk";
        UPDATE_DELTA = serverUrl + "update/delta";
        PAY_TYPE = serverUrl + "pay/type";
        PAY_INFO = serverUrl + "pay/info";
        PAY_NOTIFY = serverUrl + "pay/notify";
        PAY_LOBBY_INFO = serverUrl + "pay/lobby/info";
        PAY_LOBBY_EXCHANGE = serverUrl + "pay/lobby/exchange";
    }
}
