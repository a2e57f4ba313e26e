/*
 * Starts push messaging from the constructor by getting the PushAgent, then calling onAppStart and
 * enable. The register and unregister callbacks post empty runnables onto a handler bound to the
 * thread that created the object. AddTagTask adds comma-separated tags off the main thread and
 * then always chains AddAliasTask, which adds a fixed alias.
 */
package com.lannoria.basic;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;

public class UmengMsgPush {

    private PushAgent mPushAgent;
    /**
     * Built when the object is created, so it posts to that thread's looper; from
     * GameActivity.onCreate that is the main thread.
     */
    public Handler handler = new Handler();

    public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

        @Override
        public void onRegistered(final String registrationId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    };

    public IUmengUnregisterCallback mUnregisterCallback = new IUmengUnregisterCallback() {

        @Override
        public void onUnregistered(String registrationId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                }
            });
        }
    };


    public UmengMsgPush(Context context) {

        mPushAgent = PushAgent.getInstance(context);
        mPushAgent.onAppStart();
        mPushAgent.enable();
    }

    /**
     * 友盟消息推送提交tag
     *
     */
    class AddTagTask extends AsyncTask<Void, Void, String> {

        String tagString;
        String[] tags;
        public AddTagTask(String tag)
        {
            tagString = tag;
            // A tag string such as "a,b" becomes the array ["a", "b"], which is submitted in one
            // add call.
            tags = tagString.split(",");
        }
        @Override
        protected String doInBackground(Void... params) {
            try {
                TagManager.Result result = mPushAgent.getTagManager().add(tags);
                return result.toString();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            //友盟消息推送提交Alias
            new AddAliasTask("lannoRia").execute();
        }
    }

    /**
     * 友盟消息推送提交Alias
     *
     */
    class AddAliasTask extends AsyncTask<Void, Void, Boolean> {

        String alias;

        public AddAliasTask(String aliasString) {
            alias = aliasString;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean addalias = false;
            try {
                // Returns false when addAlias throws; otherwise it returns the value that addAlias
                // reports.
                addalias = mPushAgent.addAlias(alias, "SINA_WEIBO");
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return addalias;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }
}
