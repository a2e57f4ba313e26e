package com.lannoria.platform.config;

/**
 * The app's settings: read from assets/build_game.properties by LannoRiaApp.init, and the lobby's
 * settings that the server gives when the platform starts.
 */
public class AppConfig {
    public static int appId;
    public static int gameId;
    public static String serverUrl;

    public static boolean lobbyEnable;
    public static String lobbyXmlUrl;
    public static String msgResult;

    // 支付参数
    public static int payType;
    public static int sdkType;
    public static boolean isThirdPay;
    public static boolean mmpayCustomSkin;
    public static boolean thirdCustomSkin;
    public static boolean isLobbyExchange;
}
