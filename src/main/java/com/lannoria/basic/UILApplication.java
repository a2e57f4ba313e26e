/*
 * Sets up the shared Universal Image Loader once per process, so that each displayed image is
 * cached both in memory and on disk unless a call passes other options.
 */
package com.lannoria.basic;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片缓存：大厅游戏图标
 */
public class UILApplication {
    private static final UILApplication instance = new UILApplication();

    public static UILApplication getInstance() {
        return instance;
    }

    public void initImageLoader(Context context) {
        // ImageLoader is a process-wide singleton, so returning early lets any number of callers
        // run this without setting it up again.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(options).build());
    }
}
