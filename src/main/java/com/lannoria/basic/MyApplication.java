package com.lannoria.basic;

import com.lannoria.platform.LannoRiaApp;

public class MyApplication extends LannoRiaApp {
    /**
     * A protocol message waiting for the game; GameActivity.onResume hands it to AppConfig once.
     */
    public static String protcolMsg;
}
