/*
 * Loads the build's settings from assets/build_game.properties into AppConfig and derives every
 * request URL from the server address. It also holds the game that is currently running, which in
 * the lobby may differ from the app's own id. It adds both ids to the parameters of each later
 * request.
 */
package com.lannoria.platform;

import android.app.Application;

import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The application: its settings come from assets/build_game.properties.
 */
public class LannoRiaApp extends Application {
    /**
     * The game now running; it is not read from the properties and only changes through setGameId.
     */
    private int gameId;

    /**
     * 读取build_game.properties
     */
    public void init() {
        Properties properties = new Properties();
        // A missing or unreadable file is only logged; the lookups below then fall back to their
        // defaults, so for example app_id becomes 0 and the booleans become false.
        try {
            InputStream inputStream = getAssets().open("build_game.properties");
            properties.load(inputStream);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        AppConfig.appId = Integer.parseInt(properties.getProperty("app_id", "0"));
        AppConfig.gameId = Integer.parseInt(properties.getProperty("game_id", "0"));
        AppConfig.serverUrl = properties.getProperty("server_url");
        AppConfig.payType = Integer.parseInt(properties.getProperty("pay_type", "0"));
        AppConfig.sdkType = Integer.parseInt(properties.getProperty("sdk_type", "0"));
        AppConfig.isThirdPay = Boolean.parseBoolean(properties.getProperty("is_third_pay"));
        AppConfig.mmpayCustomSkin = Boolean.parseBoolean(properties.getProperty("mmpay_custom_skin"));
        AppConfig.thirdCustomSkin = Boolean.parseBoolean(properties.getProperty("third_custom_skin"));
        AppConfig.isLobbyExchange = Boolean.parseBoolean(properties.getProperty("is_lobby_exchange"));
        NetworkConfig.init(AppConfig.serverUrl);
    }

    public int getAppId() {
        return AppConfig.appId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public int getGameId() {
        return gameId;
    }

    /**
     * 每个请求带上游戏id和应用id
     */
    public void addGameHttpParams() {
        // Should run after setGameId, because the current value is copied into the shared map;
        // calling again replaces the earlier entries, since the keys repeat.
        AsyncZenRunner.commonParams.add("gameId", String.valueOf(gameId));
        AsyncZenRunner.commonParams.add("appId", String.valueOf(getAppId()));
    }
}
