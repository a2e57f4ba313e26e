package com.lannoria.platform.config;

public class ZenDefine {
    public static final int PAY_TYPE_CHINA_MOBILE = 33;
    public static final String CARRIER_CHINA_MOBILE = "CMCC";

    public static boolean isNotLobbyGamePay;
    public static String carrier;
    /**
     * The carrier's SMS pay type; a carrier with no SMS payment pays through the SDK's type.
     */
    public static int payTypeByCarrier;

    public static void setCarrier(String carrier) {
        ZenDefine.carrier = carrier;
        payTypeByCarrier = CARRIER_CHINA_MOBILE.equals(carrier) ? PAY_TYPE_CHINA_MOBILE : AppConfig.payType;
    }
}
