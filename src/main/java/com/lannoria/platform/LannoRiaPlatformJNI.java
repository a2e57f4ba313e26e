package com.lannoria.platform;

import android.content.Context;
import android.os.Handler;

import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.ttgame.LobbyPayRequest;
import com.lannoria.platform.ttgame.PayHandler;

import org.json.JSONObject;

/**
 * The bridge to the native game: the app calls the natives, and the game calls the static entries
 * below: the lobby's codes go to GameActivity's handler, a purchase and its answers to the payment.
 */
public class LannoRiaPlatformJNI {
    /**
     * Set by the game once it has initialised.
     */
    public static boolean gameInitialized;
    private static Context context;
    private static Handler handler;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setHandler(Handler h) {
        handler = h;
    }

    public static native void onEvent(int code, String data);

    public static native void onLoginBack(int code, String data);

    // 游戏调用
    public static void openLobby() {
        handler.sendEmptyMessage(1);
    }

    public static void stopLobbySwipe() {
        handler.sendEmptyMessage(2);
    }

    public static void allowLobbySwipe() {
        handler.sendEmptyMessage(3);
    }

    public static void exitGame() {
        handler.sendEmptyMessage(4);
    }

    /**
     * The game buys a product, given as JSON with ZenBuyInfo's names (a key left out keeps its
     * default); the result goes back to the game through onEvent.
     */
    public static void pay(String product) {
        JSONObject json = BaseHelper.string2JSON(product);
        ZenBuyInfo info = new ZenBuyInfo();
        info.setProductId(json.optString("productId", info.getProductId()));
        info.setProductName(json.optString("productName", info.getProductName()));
        info.setProductDescription(json.optString("productDescription", info.getProductDescription()));
        info.setPayDescription(json.optString("payDescription", info.getPayDescription()));
        info.setProductPrice(json.optDouble("productPrice", info.getProductPrice()));
        info.setCount(json.optInt("count", info.getCount()));
        info.setGoodsType(json.optInt("goodsType", info.getGoodsType()));
        info.type = json.optInt("type", info.type);
        info.coin = json.optInt("coin", info.coin);
        info.res_path = json.optString("res_path", info.res_path);
        info.setNeedProtect(json.optBoolean("needProtect", info.getNeedProtect()));
        info.setPersonalized(json.optBoolean("personalized", info.getPersonalized()));
        new LobbyPayRequest(context).pay(info, LannoRiaPlatformJNI::onEvent);
    }

    /**
     * The game's answer to event 105, with the order text that it gave: the pay info for the pay
     * type, or the SMS of the order. An order that orderMap doesn't hold does nothing.
     */
    public static void confirmPay(String order) {
        JSONObject json = BaseHelper.string2JSON(order);
        int payType = json.optInt("getKeyPayType");
        String orders = json.optString("orders");
        boolean isHandlePayType = json.optBoolean("isHandlePayType");
        PayHandler handler = PayHandler.orderMap.remove(isHandlePayType ? String.valueOf(payType) : orders);
        if (handler == null) {
            return;
        }
        if (isHandlePayType) {
            handler.getRequest().getPayInfo(payType, handler.getPayJson());
        } else {
            handler.sendMessage(handler.obtainMessage(PayHandler.PAY_SMS_SEND, payType, 0, handler.getPayJson()));
            handler.getRequest().notifyPayResult(payType, orders, PayHandler.SMS_SENT_BY_USER, "user send");
        }
    }
}
