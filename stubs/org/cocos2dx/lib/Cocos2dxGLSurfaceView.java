/*
 * Stand-in for the cocos2d-x engine's GL view, which is not rebuilt here: a plain view that takes
 * the keys handed to it, as the engine does for the game.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }
}
