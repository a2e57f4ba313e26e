/*
 * Stand-in for the push service's SDK (com.umeng.message), which can't be had here: one agent per
 * application, keeping its enabled state, tags and alias in memory.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.tag.TagManager;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private final TagManager tagManager = new TagManager();
    private boolean enabled;
    private String alias;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushAgent(context.getApplicationContext());
        }
        return instance;
    }

    private PushAgent(Context context) {
        this.context = context;
    }

    public void onAppStart() {
    }

    public void enable() {
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TagManager getTagManager() {
        return tagManager;
    }

    public boolean addAlias(String alias, String type) throws Exception {
        this.alias = type + ":" + alias;
        return true;
    }
}
