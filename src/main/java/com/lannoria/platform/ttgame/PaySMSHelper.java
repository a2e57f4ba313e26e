/*
 * Sends one SMS for a pay order and turns the system's sent result into a server notice and an
 * outcome. That outcome is an error or bind message to the handler, or 1021 through the callback.
 * A receiver registered per order catches the sent broadcast and removes itself on the first one.
 */
package com.lannoria.platform.ttgame;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.lannoria.platform.common.PayCallback;

import org.json.JSONObject;

/**
 * The carrier's SMS payment: sends the SMS that the pay info gives (smsPort, smsMsg) and reports
 * on its sent result. An SMS marked smsBind binds the phone first: once it is sent the pay info is
 * asked for again.
 */
public class PaySMSHelper {
    private static final String SMS_SENT = "com.lannoria.platform.SMS_SENT";

    private final Context context;
    private final int payType;
    private final JSONObject payInfoData;
    private final PayHandler handler;
    private final PayCallback callback;
    private final PayRequest request;

    public PaySMSHelper(Context context, int payType, JSONObject payInfoData, PayHandler handler,
            PayCallback callback, PayRequest request) {
        this.context = context;
        this.payType = payType;
        this.payInfoData = payInfoData;
        this.handler = handler;
        this.callback = callback;
        this.request = request;
    }

    public void pay() {
        // The order id is the pay info's "data" string, "" when absent, and it names both the
        // notices and the broadcast action.
        final String order = payInfoData.optString("data");
        String port = payInfoData.optString("smsPort");
        String msg = payInfoData.optString("smsMsg");
        // A missing port or text ends the payment before any receiver or SMS exists, and the
        // callback isn't called here.
        if (TextUtils.isEmpty(port) || TextUtils.isEmpty(msg)) {
            request.notifyPayResult(payType, order, PayHandler.SMS_MSG_NULL, "sms msg null");
            handler.sendMessage(handler.obtainMessage(PayHandler.PAY_SMS_ERROR, payType, 0));
            return;
        }
        final boolean bind = payInfoData.optBoolean("smsBind");
        // The order suffix gives each payment its own action, e.g. order "A1" listens on SMS_SENT
        // + ".A1", so concurrent sends don't answer each other's receivers.
        String action = SMS_SENT + "." + order;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Unregistering first means a single broadcast drives exactly one outcome.
                ctx.unregisterReceiver(this);
                if (getResultCode() != Activity.RESULT_OK) {
                    request.notifyPayResult(payType, order, PayHandler.SMS_SENT_FAIL, "sms sent fail");
                    handler.sendMessage(handler.obtainMessage(PayHandler.PAY_SMS_ERROR, payType, 0));
                } else if (bind) {
                    handler.sendMessage(handler.obtainMessage(PayHandler.PAY_SMS_BIND, payType, 0));
                } else {
                    request.notifyPayResult(payType, order, PayHandler.SMS_SENT_OK, "sms sent ok");
                    callback.onFinished(1021, payType, order);
                }
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        // setPackage keeps the broadcast inside this app, matching the not-exported receiver.
        // Orders are told apart by their distinct actions, since every request code is 0.
        PendingIntent sent = PendingIntent.getBroadcast(context, 0,
                new Intent(action).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        SmsManager.getDefault().sendTextMessage(port, null, msg, sent, null);
    }
}
