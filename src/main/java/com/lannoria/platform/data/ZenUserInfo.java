/*
 * A process-wide holder of the signed-in user's JSON, with userId and platCoin copied out as
 * strings when it is set; a null user means no one has signed in yet, which is what
 * LannoRiaPlatform.login checks.
 */
package com.lannoria.platform.data;

import org.json.JSONObject;

/**
 * The signed-in user.
 */
public class ZenUserInfo {
    private static final ZenUserInfo instance = new ZenUserInfo();

    public String userId;
    public String platCoin;
    private JSONObject userInfo;

    public static ZenUserInfo getInstance() {
        return instance;
    }

    public void setUserInfo(JSONObject json) {
        userInfo = json;
        userId = json.optString("userId");
        platCoin = json.optString("platCoin");
    }

    public JSONObject getUserInfo() {
        return userInfo;
    }
}
