/*
 * Sends a purchase's steps to the server as POSTs. The product requests go through request(),
 * which checks each answer's ret before the step's own listener runs. getPayType and getPayInfo
 * pass their answer to the handler, and getLobbyExchangeInfo finishes the purchase through the
 * callback. notifyPayResult reports an outcome outside that check. Each product request carries
 * the same user and product fields from productParams, read at call time.
 */
package com.lannoria.platform.ttgame;

import android.content.Context;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.common.net.AsyncZenRunner;
import com.lannoria.platform.config.NetworkConfig;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.request.NetworkParameters;

import org.json.JSONObject;

/**
 * A purchase's requests to the server. The answers go to PayHandler as its messages; a request that
 * fails reports 1023 with its message.
 */
public class PayRequest {
    private final ZenBuyInfo payInfo;
    private final PayCallback callback;
    private final PayHandler handler;

    /**
     * The context argument isn't kept; only the pay info, callback and handler are held for later
     * calls.
     */
    public PayRequest(Context context, ZenBuyInfo payInfo, PayCallback callback, PayHandler handler) {
        this.payInfo = payInfo;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * 获取支付类型
     */
    public void getPayType() {
        // Only the answer's "data" object reaches the handler, as the message's obj, and it
        // arrives on the handler's looper thread rather than the network callback's.
        request(NetworkConfig.PAY_TYPE, productParams(), new RequestListener() {
            @Override
            public void onComplete(String response) {
                JSONObject data = BaseHelper.string2JSON(response).optJSONObject("data");
                handler.sendMessage(handler.obtainMessage(PayHandler.HANDLE_PAY_TYPE, data));
            }

            // request() never calls this listener's onError, because it already reports a failed
            // request as 1023 itself.
            @Override
            public void onError(ZenException e) {
            }
        });
    }

    public void getPayInfo(int payType) {
        // No payTypeData field is sent in this form.
        getPayInfo(payType, null);
    }

    /**
     * 获取订单及支付信息
     */
    public void getPayInfo(final int payType, JSONObject payTypeData) {
        NetworkParameters params = productParams();
        params.add("payType", String.valueOf(payType));
        if (payTypeData != null) {
            params.add("payTypeData", payTypeData.toString());
        }
        request(NetworkConfig.PAY_INFO, params, new RequestListener() {
            @Override
            public void onComplete(String response) {
                // payType goes back as arg1 so the handler knows which pay type the order is for,
                // with the whole parsed answer as obj.
                handler.sendMessage(handler.obtainMessage(PayHandler.HANDLE_PAY_INFO, payType, 0,
                        BaseHelper.string2JSON(response)));
            }

            @Override
            public void onError(ZenException e) {
            }
        });
    }

    /**
     * 通知服务器支付状态
     */
    public void notifyPayResult(int payType, String order, int state, String message) {
        // This call carries no product fields and bypasses request(). The callback is not called
        // whatever the server answers, and a failure is only logged under the "pay" tag.
        NetworkParameters params = new NetworkParameters();
        params.add("payType", String.valueOf(payType));
        params.add("order", order);
        params.add("state", String.valueOf(state));
        params.add("message", message);
        AsyncZenRunner.request(NetworkConfig.PAY_NOTIFY, params, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
            }

            @Override
            public void onError(ZenException e) {
                BaseHelper.log("pay", "notify failed: " + e.getMessage());
            }
        });
    }

    /**
     * 平台币兑换：服务器扣除平台币并生成已支付的订单
     */
    public void getLobbyExchangeInfo() {
        request(NetworkConfig.PAY_LOBBY_EXCHANGE, productParams(), new RequestListener() {
            @Override
            public void onComplete(String response) {
                // The purchase ends here with 1021, the callback's own pay type and the answer's
                // "data" string, and no handler message is sent.
                callback.onFinished(1021, callback.getPayType(), BaseHelper.string2JSON(response).optString("data"));
            }

            @Override
            public void onError(ZenException e) {
            }
        });
    }

    /**
     * Each call builds a fresh set, so getPayInfo can add fields without affecting other requests.
     * Numbers go as decimal strings, e.g. a count of 3 becomes "3".
     */
    private NetworkParameters productParams() {
        NetworkParameters params = new NetworkParameters();
        params.add("userId", ZenUserInfo.getInstance().userId);
        params.add("productId", payInfo.getProductId());
        params.add("productName", payInfo.getProductName());
        params.add("price", String.valueOf(payInfo.getProductPrice()));
        params.add("count", String.valueOf(payInfo.getCount()));
        params.add("goodsType", String.valueOf(payInfo.getGoodsType()));
        return params;
    }

    /**
     * Hands an answer whose ret is 1 on; any other answer, or a failed request, reports 1023.
     */
    private void request(String url, NetworkParameters params, final RequestListener listener) {
        AsyncZenRunner.request(url, params, "POST", new RequestListener() {
            @Override
            public void onComplete(String response) {
                JSONObject json = BaseHelper.string2JSON(response);
                // An answer that doesn't parse, or whose ret is missing (optInt gives 0) or
                // anything but 1, takes the failure branch.
                if (json != null && json.optInt("ret") == 1) {
                    listener.onComplete(response);
                } else {
                    // Without parsable JSON the raw response is the message; otherwise it is the
                    // server's "msg", or "" when absent.
                    callback.onFinished(1023, callback.getPayType(), json == null ? response : json.optString("msg"));
                }
            }

            @Override
            public void onError(ZenException e) {
                callback.onFinished(1023, callback.getPayType(), e.getMessage());
            }
        });
    }
}
