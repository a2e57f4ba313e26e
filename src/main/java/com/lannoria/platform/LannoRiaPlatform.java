/*
 * A singleton through which the app starts the platform, signs the user in and passes activity
 * lifecycle events to the third-party SDK. init and login send GET requests through AsyncZenRunner
 * and report on the main thread via ZenCallback, with a state code and either the response or the
 * error message. Toasts and other helpers use the context given to setContext, so it must be set
 * before they run.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.request.NetworkParameters;

import org.json.JSONObject;

/**
 * The platform: its start (1011), the guest sign-in (1012), and the activity's lifecycle, which
 * goes on to the third-party SDK.
 */
public class LannoRiaPlatform {
    /**
     * Failures use 1013 for init and 1014 for login; the text passed with them is then the raw
     * response or the error message.
     */
    public static final int INIT_SUCCESS = 1011;
    public static final int LOGIN_SUCCESS = 1012;
    public static final int INIT_FAIL = 1013;
    public static final int LOGIN_FAIL = 1014;

    private static final LannoRiaPlatform instance = new LannoRiaPlatform();
    private Context context;
    private LannoRiaApp app;

    public static LannoRiaPlatform getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setApp(LannoRiaApp app) {
        this.app = app;
    }

    /**
     * 平台初始化：获取大厅配置
     */
    public void init(Context context, final ZenCallback callback) {
        AsyncZenRunner.request(NetworkConfig.INIT, new NetworkParameters(), "GET", new RequestListener() {
            @Override
            public void onComplete(String response) {
                JSONObject json = BaseHelper.string2JSON(response);
                // A reply is accepted only when it parses as a JSON object with ret equal to 1; a
                // missing ret reads as 0 and fails.
                if (json == null || json.optInt("ret") != 1) {
                    callback.onFinished(INIT_FAIL, response);
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // The lobby settings are stored in AppConfig before the callback runs, so the
                // callback can read them at once.
                AppConfig.lobbyEnable = data.optBoolean("lobbyEnable");
                AppConfig.lobbyXmlUrl = data.optString("lobbyXmlUrl");
                callback.onFinished(INIT_SUCCESS, response);
            }

            @Override
            public void onError(ZenException e) {
                callback.onFinished(INIT_FAIL, e.getMessage());
            }
        });
    }

    /**
     * 游客登录；切换游戏时沿用已登录的用户
     */
    public void login(Context context, final ZenCallback callback) {
        // A user already held in ZenUserInfo skips the request and is reported as success, with
        // its JSON text.
        JSONObject user = ZenUserInfo.getInstance().getUserInfo();
        if (user != null) {
            callback.onFinished(LOGIN_SUCCESS, user.toString());
            return;
        }
        NetworkParameters params = new NetworkParameters();
        // The guest is identified to the server by the device's ANDROID_ID.
        params.add("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        AsyncZenRunner.request(NetworkConfig.LOGIN, params, "GET", new RequestListener() {
            @Override
            public void onComplete(String response) {
                JSONObject json = BaseHelper.string2JSON(response);
                if (json == null || json.optInt("ret") != 1) {
                    callback.onFinished(LOGIN_FAIL, response);
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                // Stored before the callback, so later login calls in this process return this
                // user without a request.
                ZenUserInfo.getInstance().setUserInfo(data);
                callback.onFinished(LOGIN_SUCCESS, data.toString());
            }

            @Override
            public void onError(ZenException e) {
                callback.onFinished(LOGIN_FAIL, e.getMessage());
            }
        });
    }

    /**
     * Each lifecycle method below only forwards to ThirdPartySdk, so the activity has to call them
     * from its matching callbacks.
     */
    public void onResume() {
        ThirdPartySdk.getInstance().onResume();
    }

    public void onPause() {
        ThirdPartySdk.getInstance().onPause();
    }

    public void onStop() {
        ThirdPartySdk.getInstance().onStop();
    }

    public void onDestroy() {
        ThirdPartySdk.getInstance().onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        ThirdPartySdk.getInstance().onWindowFocusChanged(hasFocus);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ThirdPartySdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
