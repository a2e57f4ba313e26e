package com.lannoria.basic;

import android.os.Bundle;

/**
 * The second game activity, in its own process: a switch from it goes back to GameActivity.
 */
public class GameActivity1 extends GameActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPid = PROCESS_ANOTHER;
    }
}
