/*
 * Runs one payment as a chain of messages on the main looper. GET_PAY_TYPE asks PayRequest for the
 * pay type. handlePayType and handlePayInfo then show PayUI dialogs or fetch pay info at once, and
 * the pay info leads either to PaySMSHelper for SMS pay or to ThirdPartySdk. Two flags steer the
 * fallbacks. remind marks that the user has already been prompted, so PAY_SDK_ERROR shows a toast
 * instead of switching type, and shown skips the SMS dialog once after a bind reply.
 * setPayCallback must be called before any message is sent, since it creates the PayRequest that
 * every branch uses. Personalized payments hand their state to the game and park the handler in
 * the static orderMap.
 */
package com.lannoria.platform.ttgame;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.lannoria.platform.BaseHelper;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.common.ZenCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.platform.util.UIHelper;
import com.lannoria.plugin.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayHandler extends Handler {
    /**
     * Message codes for msg.what; the values below from SMS_SENT_OK on are result codes sent with
     * notifyPayResult and share no number space with these.
     */
    public static final int GET_PAY_TYPE = 1;
    public static final int GET_PAY_INFO = 2;
    public static final int HANDLE_PAY_TYPE = 3;
    public static final int HANDLE_PAY_INFO = 4;
    public static final int PAY_SMS_SEND = 5;
    public static final int PAY_SMS_BIND = 6;
    public static final int PAY_SMS_ERROR = 7;
    public static final int PAY_SDK_ERROR = 8;
    public static final int PAY_SDK_CANCEL = 9;

    public static final int SMS_SENT_OK = 1;
    public static final int SDK_PAY = 1005;
    public static final int SMS_MSG_NULL = 1001;

    public static final int SMS_SENT_BY_USER = 1002;

    public static final int SMS_SENT_FAIL = 1003;

    public static final int SMS_SENT_CANCEL = 1004;

    /**
     * Static and shared by all handlers; showPayDialog stores a handler under its order serial for
     * SMS pay, or else under its key pay type as a string, and a later handler with the same key
     * replaces an earlier one.
     */
    public static Map<String, PayHandler> orderMap = new HashMap<String, PayHandler>();

    private Context context;
    protected PayUI ui;
    protected PayRequest request;
    private ZenBuyInfo payInfo;
    private JSONObject payJson;
    private int keyPayType;
    private PayCallback payCallback;
    /**
     * Once true, a failing SDK type no longer falls back to AppConfig.payType; the error message
     * is shown as a toast instead.
     */
    private boolean remind;
    /**
     * Set by a bind reply so that the next handlePayInfo sends SMS without a dialog; handlePayInfo
     * clears it again after that one skip.
     */
    private boolean shown = false;
    /**
     * Set from the server's popType in handlePayType and read by handlePayInfo and showPayDialog.
     */
    private int dialogType; // 弹框策略，1:全都弹，2:仅付费技能时，不弹,3：仅道具和金币时，不弹,4:都不弹, 5:大厅充值不弹，6:通知充值不弹

    public PayHandler(Context ctx, ZenBuyInfo info) {
        // Bound to the main looper, so handleMessage and every dialog run on the UI thread,
        // whichever thread sends the message.
        super(Looper.getMainLooper());
        context = ctx;
        payInfo = info;
        ui = new PayUI(ctx, payInfo);
    }

    public void setPayCallback(PayCallback callback) {
        payCallback = callback;
        // The request gets this callback and handler, so a new callback needs a new request.
        request = new PayRequest(context, payInfo, payCallback, this);
    };

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
        case GET_PAY_TYPE: // 请求服务器，获取支付类型
            request.getPayType();
            break;
        case GET_PAY_INFO: // 请求服务器，获取支付信息
            request.getPayInfo(msg.arg1);
            break;
        case HANDLE_PAY_TYPE: // 针对服务器返回的支付类型做弹框处理

            handlePayType((JSONObject) msg.obj);
            break;
        case HANDLE_PAY_INFO: // 针对服务器返回的支付类信息做弹框处理

            // Pay info that came through the SDK (1027) or is for China Mobile counts as already
            // prompted.
            if (msg.arg2 == 1027 || msg.arg1 == ZenDefine.PAY_TYPE_CHINA_MOBILE) {
                remind = true;
            }

            handlePayInfo(msg.arg1, (JSONObject) msg.obj);
            break;

        case PAY_SMS_SEND: // 短代发送

            // A new PaySMSHelper is built for each send, with obj as the pay info JSON.
            new PaySMSHelper(context, msg.arg1, (JSONObject) msg.obj, PayHandler.this, payCallback, request).pay();
            break;

        case PAY_SMS_BIND: // 短代绑定回复

            // Prevents the confirmation dialog from reappearing for the pay info fetched after
            // binding.
            shown = true;
            request.getPayInfo(msg.arg1);
            break;

        case PAY_SMS_ERROR: // 短代错误

            remind = true;
            // Falls back to the carrier's SMS type and marks the user as prompted.
            request.getPayInfo(ZenDefine.payTypeByCarrier); // 获取运营商短代
            break;

        case PAY_SDK_ERROR: // 第三方支付不可用

            int payType = msg.arg1;

            // 未提示过用户时，切换到默认支付类型重新获取支付信息，否则提示错误信息
            if (payType != AppConfig.payType && !remind) {
                request.getPayInfo(AppConfig.payType);
            }
            else {
                if (msg.obj != null && !TextUtils.isEmpty((String) msg.obj)) {
                    BaseHelper.showToast((String) msg.obj);
                }

            }

            break;

        case PAY_SDK_CANCEL: // sdk支付取消
            // Only China Mobile cancels with a known order are reported to the server.
            if (msg.arg1 == ZenDefine.PAY_TYPE_CHINA_MOBILE && msg.obj != null) {
                request.notifyPayResult(msg.arg1, (String) msg.obj, SMS_SENT_CANCEL, "sdk pay cancel");
            }
            break;
        }
    }

    /**
     * 处理服务器返回的支付类型
     * 
     * @param jsonData
     */
    private void handlePayType(JSONObject jsonData) {
        // payType can be replaced below by AppConfig.payType, so the callback's type is set twice
        // when isThirdPay holds.
        int payType = jsonData.optInt("payType");
        payCallback.setPayType(payType);
        ZenDefine.setCarrier(jsonData.optString("carrier"));
        boolean isSmsPay = jsonData.optInt("payStyle") == 1;
        boolean isMMPay = isMMPayCustom(payType);
        dialogType = jsonData.optInt("popType");
        // The path for neither SMS pay nor China Mobile custom-skin pay; the SMS tips are cleared.
        if (!isSmsPay && !isMMPay) {
            //第三方支付不显示短代提示
            ui.setSMSTips(null);
            if (AppConfig.isThirdPay) {
                payType = AppConfig.payType;
                payCallback.setPayType(payType);
            }

            int paySdkType = AppConfig.payType;// 第三方sdk本身所对应的支付类型
            int payCarrierType = ZenDefine.payTypeByCarrier;// 运营商对应的支付类型

            // Example: AppConfig.payType 17 and a different carrier type lead to the two-choice
            // dialog when UI is allowed, or else to carrier pay info. An SDK type of 1, or one
            // equal to the carrier type, takes the single-dialog branch.
            if (payCarrierType != paySdkType && paySdkType != 1) {
                if (payInfo.isShowUi()) {
                    showTwoPayDialog(paySdkType, payCarrierType); // 第三方sdk和短代，弹出二选一提示框
                    return;
                }
                else {
                    request.getPayInfo(payCarrierType, jsonData);
                    return;
                }
            }
            else {
                if (payInfo.isShowUi()) {
                    // 弹框提示用户
                    final int finalPayType = payType;
                    DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            request.getPayInfo(finalPayType, jsonData); // 支付
                        }
                    };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // A lobby cancel retries through PAY_SDK_ERROR with obj null;
                            // elsewhere, protected purchases tell the game through event 104.
                            if (payInfo.getPayScene() == 3) {
                                sendMessage(obtainMessage(PayHandler.PAY_SDK_ERROR, finalPayType, 0));
                            }
                            else if (payInfo.getNeedProtect()) {
                                LannoRiaPlatformJNI.onEvent(104, "true");
                            }
                        }
                    };
                    setKeyPayType(finalPayType);
                    // showPayDialog returns true on every path, so the fetch below runs only for
                    // SMS or custom-skin pay, or when UI is off.
                    if (showPayDialog(payListener, cancelListener, false, jsonData)) {
                        return;
                    }
                }
            }
        }
        request.getPayInfo(payType, jsonData);
    }

    /**
     * 判断是否使用自定义UI
     * 
     * @param payType
     * @return
     */
    private boolean isMMPayCustom(int payType) {
        boolean isMMPay = false;
        // Only the China Mobile type can use the custom skin; sdkType 1 reads mmpayCustomSkin and
        // any other value reads thirdCustomSkin.
        if (payType == ZenDefine.PAY_TYPE_CHINA_MOBILE) {
            if (AppConfig.sdkType == 1) {
                isMMPay = AppConfig.mmpayCustomSkin;
            }
            else {
                isMMPay = AppConfig.thirdCustomSkin;
            }
        }
        return isMMPay;
    }

    /**
     * 处理服务器返回的支付信息
     * 
     * @param jsonData
     */
    private void handlePayInfo(final int payType, final JSONObject jsonData) {
        // smsFlag picks SMS pay over SDK pay; data is the order serial used for all notifications
        // below.
        final boolean isSMSPay = (jsonData.optBoolean("smsFlag"));
        final String order = jsonData.optString("data");

        if (isSMSPay) {
            // 短代支付先根据弹框策略判断是否弹出提示框
            boolean fastBuyNoTips = dialogType == 2 && payInfo.getPayScene() != 3;
            boolean marketNoTips = dialogType == 3 && payInfo.getPayScene() == 3;
            boolean bothNoTips = dialogType == 4 ;
            boolean lobbyNoTips = dialogType == 5 && payInfo.getPayScene() == 1;
            boolean notifyNoTips = dialogType == 6 && payInfo.getPayScene() == 2;
            boolean noTips = fastBuyNoTips || marketNoTips || bothNoTips || lobbyNoTips || notifyNoTips;

            String tips = jsonData.optString("xmsg");
            // Tips are set even when no dialog follows, so PayUI keeps the server text.
            ui.setSMSTips(tips);
            if (!noTips && !shown && payInfo.isShowUi()) {
                DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendMessage(obtainMessage(PayHandler.PAY_SMS_SEND, payType, 0, jsonData));
                        // sendMessage only queues the send, so the server hears about the user's
                        // choice before PaySMSHelper runs.
                        request.notifyPayResult(payType, order, SMS_SENT_BY_USER, "user send");
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (payInfo.getPayScene() == 3) {
                            // In the lobby, a cancelled SMS dialog falls back to carrier pay
                            // through PAY_SMS_ERROR and is reported as SMS_SENT_CANCEL.
                            sendEmptyMessage(PAY_SMS_ERROR);
                            request.notifyPayResult(payType, order, SMS_SENT_CANCEL, "send cancel");
                        }
                        else if (payInfo.getNeedProtect()) {
                            LannoRiaPlatformJNI.onEvent(104, "true");
                        }
                    }
                };
                setKeyPayType(payType);
                showPayDialog(payListener, cancelListener, true, jsonData);
            }
            else {
                // Clears the one-time skip so that a later pay info prompts again.
                shown = false;
                sendMessage(obtainMessage(PayHandler.PAY_SMS_SEND, payType, 0, jsonData));
            }
        }
        else {
            // 自定义UI需要显示计费点信息
            if (isMMPayCustom(payType)) {
                // The custom skin shows the charge point text built from ui.description, after any
                // description the buy info already had.
                String payTips = String.format(context.getString(R.string.pay_code_tips), ui.description);
                String payDescription = payInfo.getPayDescription();
                if (!TextUtils.isEmpty(payDescription)) {
                    payTips = payDescription + payTips;
                }
                payInfo.setPayDescription(payTips);
            }

            // The server is told of the SDK payment before control passes to the third-party SDK.
            request.notifyPayResult(payType, order, SDK_PAY, "sdk pay");

            ThirdPartySdk.getInstance().pay(context, payType, payInfo, payCallback, jsonData);
        }
    }

    /**
     * 显示支付弹框
     * 
     * @param payListener
     * @param cancelListener
     * @param showAlways
     * @param payOrderJson
     */
    private boolean showPayDialog(DialogInterface.OnClickListener payListener, DialogInterface.OnCancelListener cancelListener, boolean showAlways, final JSONObject payOrderJson) {

        // 个性化支付时，将支付参数交给游戏处理
        if (payInfo.getPersonalized()) {
            // Personalized pay hands the data to the game through event 105 instead of showing a
            // dialog; a JSON failure falls through to the normal dialogs below.
            try {
                JSONObject obj = new JSONObject();
                boolean isHandlePayType = true;
                // 获取流水号
                String orders = payOrderJson.optString("data");
                String desc = payOrderJson.optString("xmsg");
                setPayJson(payOrderJson);

                if (showAlways) {
                    // SMS dialogs key the handler by order serial and mark it for handlePayInfo;
                    // others key it by pay type and mark it for handlePayType.
                    orderMap.put(orders, this);
                    isHandlePayType = false;
                }
                else {
                    orderMap.put(String.valueOf(getKeyPayType()), this);
                }

                JSONObject jsObject = new JSONObject();

                jsObject.put("orders", orders);
                jsObject.put("getKeyPayType", getKeyPayType());
                jsObject.put("isHandlePayType", isHandlePayType);// 辨别是该调用HandlePayType还是HandlePayInfo

                // The inner object is nested as a string, not as a JSON object.
                obj.put("order", jsObject.toString());
                obj.put("goodsid", payInfo.getProductId());
                obj.put("desc", desc);

                // 将支付参数作为String发送给游戏
                LannoRiaPlatformJNI.onEvent(105, obj.toString());
                return true;
            }
            catch (Exception e) {

            }
        }

        // Only payType 1 (straight to the SDK without pay info) and payTypes 17, 21 and 9 (refetch
        // pay info) get a second button listener; others pass null.
        View.OnClickListener payMoreListener = null;
        if (AppConfig.payType == 1) {

            payMoreListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartySdk.getInstance().pay(context, AppConfig.payType, payInfo, payCallback, null);
                }
            };
        }
        else if (AppConfig.payType == 17 || AppConfig.payType == 21 || AppConfig.payType == 9) {

            payMoreListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    request.getPayInfo(AppConfig.payType, payOrderJson);
                }
            };
        }

        // Scene 1 and scene 3 use the lobby dialog with the extra listener; scene 2 picks by
        // popType; other scenes show nothing but still return true.
        switch (payInfo.getPayScene()) {
        case 1:
            ui.showLobbyPayDialog(payListener, payMoreListener);
            break;
        case 2:

            // The server's popType or the buy info's own dialogType can ask for the lobby dialog.
            if (dialogType == 1 || payInfo.dialogType == 1) {

                if (AppConfig.isLobbyExchange) {
                    showLobbyExchangeDialog(payListener, cancelListener, payOrderJson);
                    return true;
                }
                else {
                    ui.showLobbyPayDialog(payListener, null);
                }
            }
            else {

                if (AppConfig.isLobbyExchange) {
                    showLobbyExchangeDialog(payListener, cancelListener, payOrderJson);
                    return true;
                }
                else {
                    ui.showNotifyPayDialog(payListener, cancelListener);
                }
            }
            break;
        case 3:
            if (AppConfig.isLobbyExchange) {
                showLobbyExchangeDialog(payListener, cancelListener, payOrderJson);
                return true;
            }
            else {
                ui.showLobbyPayDialog(payListener, payMoreListener);
            }
            break;
        }

        return true;
    }

    /**
     * 平台币兑换vi币逻辑
     * 
     * @param payListener
     * @param cancelListener
     */
    private void showLobbyExchangeDialog(DialogInterface.OnClickListener payListener, DialogInterface.OnCancelListener cancelListener, final JSONObject payOrderJson) {

        // platCoin is the string stored by LobbyPayRequest.queryCoin; Double.parseDouble throws
        // NumberFormatException if it is empty or not numeric.
        double platCoin = Double.parseDouble(ZenUserInfo.getInstance().platCoin);
        if (platCoin <= 0) {
            ui.showBlackNotifyPayDialog(payListener, cancelListener);
        }
        else {
            // Example: price 10 with balance 4 leads to the two-choice dialog; a balance of 10 or
            // more exchanges at once.
            if (platCoin < payInfo.getProductPrice()) {
                // 当平台币大于0但少于购买商品时，跳转二选一页面
                doLobbyTwoDialog(cancelListener, payOrderJson, platCoin);

            }
            else { // 当平台币不少于商品价格时，直接兑换
                doImmediateChange(cancelListener);
            }
        }
    };

    /**
     * 当平台币大于0但少于购买商品时，跳转二选一页面
     * 
     * @param cancelListener
     * @param payOrderJson
     * @param platCoin
     */
    private void doLobbyTwoDialog(DialogInterface.OnCancelListener cancelListener, final JSONObject payOrderJson, final double platCoin) {

        BaseHelper.log("lobbyExchange", "平台币余额:" + platCoin);

        // Shadows the payCallback field; only success code 234 from queryCoin leads to the toast.
        final ZenCallback payCallback = new ZenCallback() {

            @Override
            public void onFinished(int type, String response) {
                if (type != 234) // 支付失败
                    return;
                // Toasts are posted to the main thread.
                UIHelper.runOnMainThread(new Runnable() {

                    @Override
                    public void run() {
                        BaseHelper.showToast("购买平台币成功，请再次点击购买来兑换游戏豆！");
                    }
                });

            }
        };

        ui.showLobbyTwoPayDialog(R.string.vivo_do_exchange, R.string.buy_coin, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Example: price 10 and balance 4 give a purchase of 6. payInfo is changed in
                // place, so this handler's buy info now describes that coin purchase.
                double price = payInfo.getProductPrice() - platCoin;
                String produceName = "vi币";// 设置vi币价格
                String produceDes = "购买vi币";
                payInfo.setProductPrice(price);
                payInfo.setProductName(produceName);
                payInfo.setProductDescription(produceDes);
                payInfo.setCount(1);
                payInfo.setGoodsType(1);
                // With UI off, the new payment's handlePayType fetches pay info without dialogs;
                // LobbyPayRequest also sets its scene to 3.
                payInfo.setShowUi(false);
                new LobbyPayRequest(context).pay(payInfo, payCallback);
            }

        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The second choice pays the whole price through the configured SDK type.
                request.getPayInfo(AppConfig.payType, payOrderJson);
            }
        });

    }

    /**
     * 立即兑换
     * 
     * @param cancelListener
     */
    private void doImmediateChange(DialogInterface.OnCancelListener cancelListener) {

        final DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Exchanges the balance for the item on the server; cancelling goes to the
                // caller's cancel listener.
                request.getLobbyExchangeInfo();

            }
        };

        ui.showLobbyCoinExchangeDialog(payListener, cancelListener);

    }

    /**
     * 显示二选一支付弹框
     * 
     * @param paySdkType
     * @param payCarrierType
     */
    private void showTwoPayDialog(final int paySdkType, final int payCarrierType) {
        // Set before the user chooses, so a failure of the chosen SDK shows its message instead of
        // switching type.
        remind = true;
        final DialogInterface.OnClickListener payListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.getPayInfo(payCarrierType);
            }
        };
        final DialogInterface.OnClickListener payListener2 = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.getPayInfo(paySdkType);
            }
        };

        // Four SDK types get their own label; all others keep the generic one.
        int negativeTextId = R.string.pay_sdk;
        switch (paySdkType) {
        case 17:
            negativeTextId = R.string.pay_huawei_sdk;
            break;
        case 21:
            negativeTextId = R.string.pay_uc_sdk;
            break;
        case 22:
            negativeTextId = R.string.pay_oppo_sdk;
            break;
        case 46:
            negativeTextId = R.string.pay_anzhi_sdk;
            break;
        }
        ui.showTwoPayDialog(R.string.pay_carrier, negativeTextId, payListener, payListener2);

    }

    public PayRequest getRequest() {
        return request;
    }

    public JSONObject getPayJson() {
        return payJson;
    }

    public void setPayJson(JSONObject payJson) {
        this.payJson = payJson;
    }

    /**
     * Set before showPayDialog, since personalized pay keys orderMap and the game data by this
     * value.
     */
    public void setKeyPayType(int keyPayType) {
        this.keyPayType = keyPayType;
    }

    public int getKeyPayType() {
        return keyPayType;
    }
}
