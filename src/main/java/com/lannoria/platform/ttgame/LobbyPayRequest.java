/*
 * Starts a lobby payment and follows the order until the server confirms it, then refreshes the
 * user's platform coin balance. pay builds a PayHandler for the buy info with scene 3 and gives it
 * a PayCallback that turns SDK result codes into handler messages. On code 1021 the callback polls
 * reqLobbyOrderInfo until the server reports ret 1, then calls queryCoin. queryCoin stores the
 * balance in the ZenUserInfo singleton and reports it with code 234. The context is held in a
 * static field, so every instance shares whichever context was passed last.
 */
package com.lannoria.platform.ttgame;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.lannoria.dialog.DialogHelper;
import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.request.NetworkParameters;
import com.lannoria.plugin.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LobbyPayRequest {

    public static final String PREFERENCE_NAME = "365youSDKLobby";
    public static final String PLAT_COIN = "plat_coin";
    /**
     * Static and overwritten by each constructor call; pay and the 1021 dialog use whichever
     * context was set last.
     */
    private static Context mContext;

    public LobbyPayRequest(Context context) {
        mContext = context;
    }

    /**
     * 大厅内支付
     * 
     * @param payInfo
     */
    public void pay(ZenBuyInfo payInfo) {
        // With a null callback the order is still polled and the balance still stored in
        // ZenUserInfo, but nothing is told the result.
        pay(payInfo, null);
    }

    public void pay(ZenBuyInfo payInfo, final ZenCallback lobbyPayback) {
        // Scene 3 makes PayHandler route dialog cancels through PAY_SDK_ERROR or PAY_SMS_ERROR,
        // and picks the lobby dialog in showPayDialog.
        payInfo.setPayScene(3);
        final PayHandler handler = new PayHandler(mContext, payInfo);
        PayCallback callback = new PayCallback() {
            // Set only in case 1021 when its condition holds, so it may still be null when onError
            // runs.
            private Dialog sending;

            public void onFinished(int result, int payType, String payOrder) {
                switch (result) {
                case 1021: // 下单成功，查询订单信息
                    if (!ZenDefine.isNotLobbyGamePay && !AppConfig.isLobbyExchange && (payType == ZenDefine.PAY_TYPE_CHINA_MOBILE || payType == 59)) { // 游戏内，非兑换标识
                        sending = DialogHelper.showDialog(mContext, mContext.getString(R.string.pay_send)); // 发送中
                    }
                    // Polls until the server reports ret 1, then refreshes the coin balance and
                    // passes it on to lobbyPayback. A failed query closes the sending dialog and
                    // passes 1023 on instead.
                    reqLobbyOrderInfo(payOrder, new RequestListener() {

                        @Override
                        public void onComplete(String response) {
                            queryCoin(lobbyPayback);
                        }

                        @Override
                        public void onError(ZenException e) {
                            if (sending != null)
                                sending.dismiss();
                            if (lobbyPayback != null)
                                lobbyPayback.onFinished(1023, e.getMessage()); // 支付失败
                        }
                    });
                    break;
                case 1022: // 用户取消支付
                    // arg1 is the pay type, arg2 the result code and obj the order string;
                    // PayHandler reports the cancel only for China Mobile with a non-null order.
                    handler.sendMessage(handler.obtainMessage(PayHandler.PAY_SDK_CANCEL, payType, 1022, payOrder));
                    break;
                case 1023: // 支付失败
                    handler.sendMessage(handler.obtainMessage(PayHandler.PAY_SDK_ERROR, payType, 1023, payOrder));
                    break;
                case 1027: // 返回支付信息
                    // For 1027 the third argument carries pay info as JSON text rather than an
                    // order id; arg2 1027 makes PayHandler set its remind flag.
                    JSONObject jsonPayInfo = BaseHelper.string2JSON(payOrder);
                    handler.sendMessage(handler.obtainMessage(PayHandler.HANDLE_PAY_INFO, payType, 1027, jsonPayInfo));
                    break;
                }
            };
        };
        // Must come before any message, because setPayCallback creates the PayRequest that every
        // handler branch calls, and it is null until then.
        handler.setPayCallback(callback);// 充值回调
        // Starts the message chain; GET_PAY_TYPE makes the handler call request.getPayType on the
        // main thread.
        handler.sendEmptyMessage(PayHandler.GET_PAY_TYPE);// 开始充值，获取支付类型
    }

    /**
     * 查询平台币
     */
    public static void queryCoin() {
        // Only refreshes ZenUserInfo.platCoin; no one is notified.
        queryCoin(null);
    }

    public static void queryCoin(final ZenCallback lobbyPayback) {
        NetworkParameters params = new NetworkParameters();
        params.add("userId", ZenUserInfo.getInstance().userId);
        AsyncZenRunner.request(NetworkConfig.PAY_LOBBY_INFO, params,
                "GET", new RequestListener() {

                    @Override
                    public void onComplete(String response) {
                        BaseHelper.log("lobby", "lobby_pay_info:" + response);
                        try {
                            // Expects a body like {"data":{"platCoin":...}}; optString stores an
                            // empty string when platCoin is absent.
                            JSONObject jObject = new JSONObject(response)
                                    .getJSONObject("data");
                            ZenUserInfo.getInstance().platCoin = jObject
                                    .optString("platCoin");
                            if (lobbyPayback != null)
                                lobbyPayback.onFinished(234, ZenUserInfo.getInstance().platCoin);
                        } catch (JSONException e) {
                            // A body without a data object ends here with no callback; onError
                            // below is empty too, so failures reach no caller.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(ZenException e) {
                    }
                });
    }

    /**
     * 请求订单信息
     * 
     * @param paymentId
     * @param listener
     */
    public static void reqLobbyOrderInfo(final String paymentId, final RequestListener listener) {
        NetworkParameters params = new NetworkParameters();
        // Same endpoint as queryCoin, but keyed by the payment id instead of the user id.
        params.add("paymentId", paymentId);
        AsyncZenRunner.request(NetworkConfig.PAY_LOBBY_INFO, params, "GET",
                new RequestListener() {
                    public void onComplete(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // 当ret为1时，返回给游戏充值信息，否则10秒后重新查询
                            if (json.optInt("ret") == 1) {
                                // This call sits inside the try, so an exception thrown by the
                                // listener's onComplete is also passed to its onError.
                                listener.onComplete(response);
                            } else {
                                // The Handler binds to the looper of the thread running
                                // onComplete. The retry has no limit, so it repeats every 10 s
                                // until ret is 1 or a request fails. A response that is not JSON
                                // ends polling as a failed request does, through listener.onError.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        reqLobbyOrderInfo(paymentId, listener);
                                    }
                                }, 10000);
                            }
                        } catch (Exception e) {
                            listener.onError(new ZenException(e.toString()));
                        }
                    }

                    public void onError(ZenException e) {
                        // A network failure is passed on unchanged and stops polling.
                        listener.onError(e);
                    }
                });
    }

}
