/*
 * Stand-in for the third-party billing SDKs, which are not rebuilt here. It answers unpaid (1023);
 * only a test's own call to setPaid makes it report paid (1021 with the order from the pay info).
 * It takes the activity's lifecycle calls and does nothing with them.
 */
package com.lannoria.platform;

import android.content.Context;
import android.content.Intent;

import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.data.ZenBuyInfo;

import org.json.JSONObject;

public class ThirdPartySdk {
    private static final ThirdPartySdk instance = new ThirdPartySdk();
    private boolean paid;

    public static ThirdPartySdk getInstance() {
        return instance;
    }

    /** A test's own call. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void pay(Context context, int payType, ZenBuyInfo payInfo, PayCallback callback, JSONObject payInfoData) {
        if (paid) {
            callback.onFinished(1021, payType, payInfoData == null ? null : payInfoData.optString("data"));
        } else {
            callback.onFinished(1023, payType, "未支付");
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
