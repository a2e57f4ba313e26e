/*
 * Resolves the engine library and game resource paths from the application context that init sets,
 * so init must be called before either getter.
 */
package com.lannoria.framework.control;

import android.content.Context;

import com.lannoria.platform.LannoRiaApp;

import java.io.File;

/**
 * Where the game's engine library and resources are.
 */
public class PathManager {
    private static final PathManager instance = new PathManager();
    private Context context;

    public static PathManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * 引擎库：应用的原生库目录下的libgame.so
     */
    public String getLibSoPath() {
        return context.getApplicationInfo().nativeLibraryDir + "/libgame.so";
    }

    /**
     * 游戏资源包：自身游戏为APK，大厅内其它游戏为下载到files目录的资源包
     */
    public String getAssetsPath() {
        LannoRiaApp app = (LannoRiaApp) context.getApplicationContext();
        // When the current game is the app itself, its resources are the APK. Otherwise, for
        // example gameId 7 in app 3, the package is game_7.zip in the files directory.
        if (app.getGameId() == app.getAppId()) {
            return context.getPackageResourcePath();
        }
        return new File(context.getFilesDir(), "game_" + app.getGameId() + ".zip").getPath();
    }
}
