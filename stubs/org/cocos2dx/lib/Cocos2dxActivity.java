/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib), which is not rebuilt here: it
 * attaches the MenuDrawer and gives the game a FrameLayout holding a plain GL view, and no more.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import net.simonvt.menudrawer.MenuDrawer;

public abstract class Cocos2dxActivity extends Activity {
    protected MenuDrawer mMenuDrawer;
    protected Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMenuDrawer = MenuDrawer.attach(this);
    }

    /**
     * Creates the game's frame with its GL view, makes it the drawer's content and returns it.
     */
    public FrameLayout init() {
        FrameLayout frame = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        frame.addView(mGLSurfaceView);
        mMenuDrawer.setContentView(frame);
        return frame;
    }
}
