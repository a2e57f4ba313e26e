/*
 * Checks that the files a game needs are on disk before handing control back through
 * CheckResCallback. The app's own game only needs its engine library, while another lobby game
 * needs its resource package, which is downloaded from the server when it is absent. Paths come
 * from PathManager, which must be initialised first. On failure a toast is shown and the callback
 * is not called.
 */
package com.lannoria.framework.control;

import android.os.AsyncTask;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.LannoRiaApp;
import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.plugin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes sure that the game's engine library and resources are there before the game starts.
 */
public class GameLauncher {
    private static final GameLauncher instance = new GameLauncher();

    public interface CheckResCallback {
        void onFinish();
    }

    public static GameLauncher getInstance() {
        return instance;
    }

    /**
     * 自身游戏：资源随应用安装
     */
    public void checkGameRes(CheckResCallback callback) {
        // The library is installed with the app, so when it is missing nothing is fetched and only
        // an error toast follows.
        if (new File(PathManager.getInstance().getLibSoPath()).exists()) {
            callback.onFinish();
        } else {
            BaseHelper.showToast(R.string.unkown_error);
        }
    }

    /**
     * 大厅内其它游戏：资源包不存在时先下载
     */
    public void checkOtherGameRes(CheckResCallback callback) {
        if (new File(PathManager.getInstance().getAssetsPath()).exists()) {
            callback.onFinish();
        } else {
            LannoRiaApp app = (LannoRiaApp) LannoRiaPlatform.getInstance().getContext().getApplicationContext();
            // The server chooses the package by the game id; for example, id 7 gives
            // GAME_RES?gameId=7.
            downloadGameRes(NetworkConfig.GAME_RES + "?gameId=" + app.getGameId(), callback);
        }
    }

    /**
     * 下载游戏资源包，覆盖旧包；失败时提示网络错误
     */
    public void downloadGameRes(final String url, final CheckResCallback callback) {
        final File file = new File(PathManager.getInstance().getAssetsPath());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Data goes to a .tmp sibling first and is renamed over the target only after the
                // whole body has been read, so a broken download does not leave a partial package
                // at the path that checkOtherGameRes tests.
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return false;
                    }
                    InputStream is = conn.getInputStream();
                    OutputStream os = new FileOutputStream(tmp);
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                    os.close();
                    is.close();
                    // renameTo reports failure as false, which ends in the same network-error
                    // toast as a bad response.
                    return tmp.renameTo(file);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // Runs on the main thread, so the callback may touch the UI.
                if (ok) {
                    callback.onFinish();
                } else {
                    BaseHelper.showToast(R.string.network_error);
                }
            }
        }.execute();
    }
}
