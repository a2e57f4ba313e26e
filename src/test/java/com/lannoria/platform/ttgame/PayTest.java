/*
 * Payment tests. Each signs a user in through start and sets up the server's carrier, pay type,
 * coins or reply to /pay/lobby/info. It then begins a purchase through LobbyPayRequest,
 * LannoRiaPlatformJNI.pay or a PayHandler message. Dialogs are answered by clicking buttons on the
 * newest dialog, SMS send results are fed back through Robolectric's SmsManager shadow, and polls
 * are fired by advancing the looper clock. Outcomes are checked in the server's notifies and
 * request counts, in the callback strings collected in results, and in the game events printed to
 * gameOut.
 */
package com.lannoria.platform.ttgame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.lannoria.basic.GameActivity;
import com.lannoria.basic.GameTestSupport;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.ThirdPartySdk;
import com.lannoria.platform.common.PayCallback;
import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.ZenDefine;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.sdk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Purchases started from the launched app, as the lobby or the game starts them. */
public class PayTest extends GameTestSupport {
    private GameActivity activity;
    /**
     * Callback outcomes as code:desc or result:order, in the order they arrive.
     */
    private final List<String> results = new ArrayList<>();

    private void start() throws Exception {
        activity = launch(GameActivity.class, null);
        waitUntil(() -> ZenUserInfo.getInstance().getUserInfo() != null);
    }

    /**
     * Every product has id p1, which order105 checks; each test sets the price.
     */
    private static ZenBuyInfo product(double price) {
        ZenBuyInfo info = new ZenBuyInfo();
        info.setProductId("p1");
        info.setProductPrice(price);
        info.res_path = "pay_icon.png";
        return info;
    }

    private void pay(ZenBuyInfo info) {
        // Each purchase uses a new LobbyPayRequest, whose callback appends code:desc to results.
        new LobbyPayRequest(activity).pay(info, (code, desc) -> results.add(code + ":" + desc));
    }

    /** Waits for a new dialog. */
    private static Dialog dialog() throws Exception {
        // A dialog counts as new by identity against the one current now, so this fails on timeout
        // if the payment opens no dialog.
        Dialog last = ShadowDialog.getLatestDialog();
        waitUntil(() -> ShadowDialog.getLatestDialog() != last);
        return ShadowDialog.getLatestDialog();
    }

    private static void click(int id) throws Exception {
        // Acts on the next new dialog, so each click must follow an action that opens one.
        dialog().findViewById(id).performClick();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int count(String path) {
        // Counts exact path matches over a copy of the list taken at call time.
        return (int) new ArrayList<>(server.requests).stream().filter(path::equals).count();
    }

    /** Waits for the SMS, then gives the radio's result to its sent intent. */
    private ShadowSmsManager.TextSmsParams sentSms(int result) throws Exception {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Waits for the send, then clears the params so the next sentSms waits for a fresh
        // message.
        waitUntil(() -> sms.getLastSentTextMessageParams() != null);
        ShadowSmsManager.TextSmsParams params = sms.getLastSentTextMessageParams();
        sms.clearLastSentTextMessageParams();
        // Fires the sent PendingIntent with result as its resultCode, as the radio would report
        // it.
        params.getSentIntent().send(activity, result, null);
        return params;
    }

    private void smsCarrier() {
        // These values make the server steer the purchase to SMS, which the tests then wait for.
        server.carrier = "CMCC";
        server.payType = 33;
        server.payStyle = 1;
    }

    @Test
    public void gameBuysProductGivenAsJsonAndGetsBalanceOnceOrderIsPaidWithPollEvery10s() throws Exception {
        start();
        // With setPaid(true), the SDK purchase succeeds and the flow moves on to polling the
        // order.
        ThirdPartySdk.getInstance().setPaid(true);
        server.setCoins("u1", "5");
        // A price of 3 times a count of 2 gives the 6.00 shown, and the description with the count
        // forms the bonus text.
        LannoRiaPlatformJNI.pay("{productDescription:'宝石',productPrice:3,count:2,type:1,res_path:'pay_icon.png'}");
        Dialog purchase = dialog();
        assertEquals("宝石 x 2 价格：6.00元", text(purchase, com.lannoria.plugin.R.id.tv_bouns) + " "
                + text(purchase, com.lannoria.plugin.R.id.tv_fee));
        purchase.findViewById(R.id.button1).performClick();
        waitUntil(() -> count("/pay/lobby/info") == 1);
        settle();
        // 9999 ms after the first query, no second query has run. Paying the order and moving one
        // more ms reaches the 10 s poll, which passes the balance 5 to the game as event 234.
        idleFor(9999);
        settle();
        assertEquals(1, count("/pay/lobby/info"));
        server.payOrder("O1");
        idleFor(1);
        waitUntil(() -> gameOut.toString().contains("game: onEvent(234, 5)"));
        assertEquals(List.of("O1:1005"), server.notifies);
    }

    @Test
    public void unpaidSdkFallsBackOnceToConfiguredTypeThenToasts() throws Exception {
        start();
        pay(product(6));
        click(R.id.button1);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        settle();
        assertEquals("未支付", ShadowToast.getTextOfLatestToast());
        // Two orders, each reported with 1005: the first attempt and exactly one fallback to the
        // configured type, then the toast.
        assertEquals(List.of("O1:1005", "O2:1005"), server.notifies);
    }

    @Test
    public void smsPaymentRetriesAfterFailedSendThenReportsSent() throws Exception {
        start();
        smsCarrier();
        pay(product(6));
        click(R.id.button1);
        // The first SMS carries PAY and the order id. The generic failure brings the dialog back
        // for another try, which creates order O2.
        assertEquals("PAYO1", sentSms(SmsManager.RESULT_ERROR_GENERIC_FAILURE).getText());
        click(R.id.button1);
        ShadowSmsManager.TextSmsParams sms = sentSms(Activity.RESULT_OK);
        assertEquals("10658000 PAYO2", sms.getDestinationAddress() + " " + sms.getText());
        waitUntil(() -> count("/pay/lobby/info") == 1);
        // O1 is notified with 1002 then 1003 for the failed send, and O2 with 1002 then 1. Only
        // the successful send leads to the order query.
        assertEquals(List.of("O1:1002", "O1:1003", "O2:1002", "O2:1"), server.notifies);
        assertEquals("发送中…", text(ShadowDialog.getLatestDialog(), R.id.tv_progress));
    }

    /** An error reply to the coin query, then a failed order query: not JSON, then no server. */
    @Test
    public void failedLobbyInfoKeepsBalanceAndClosesSendingDialogWithGameTold() throws Exception {
        start();
        // A reply with ret 0 and a message leaves platCoin at 0, and the callback is never called.
        server.lobbyInfoReply = "{\"ret\":0,\"msg\":\"用户不存在\"}";
        LobbyPayRequest.queryCoin((code, desc) -> results.add(code + ":" + desc));
        waitUntil(() -> count("/pay/lobby/info") == 1);
        settle();
        assertEquals("0", ZenUserInfo.getInstance().platCoin);
        assertEquals(List.of(), results);
        smsCarrier();
        // A reply that is not JSON makes the order query fail: the game gets event 1023 with a
        // JSONException and the sending dialog closes.
        server.lobbyInfoReply = "busy";
        Dialog sending = paySms(2);
        assertEquals("发送中…", text(sending, R.id.tv_progress));
        assertTrue(gameOutput().contains("game: onEvent(1023, org.json.JSONException"));
        assertFalse(sending.isShowing());
        // With the reply cleared, the third query leaves the dialog open. Stopping the server
        // makes the poll 10 s later fail to connect, which closes the dialog and sends event 1023
        // with a ConnectException.
        server.lobbyInfoReply = null;
        Dialog polling = paySms(3);
        assertEquals("发送中…", text(polling, R.id.tv_progress));
        server.stop();
        idleFor(10000);
        waitUntil(() -> !polling.isShowing());
        assertTrue(gameOutput().contains("game: onEvent(1023, java.net.ConnectException"));
    }

    /** The game buys by SMS; returns the latest dialog once the order has been queried. */
    private Dialog paySms(int queries) throws Exception {
        LannoRiaPlatformJNI.pay("{productId:'p1',productPrice:6,res_path:'pay_icon.png'}");
        click(R.id.button1);
        sentSms(Activity.RESULT_OK);
        // queries is the running total of /pay/lobby/info requests expected after this purchase,
        // not a count for this call alone.
        waitUntil(() -> count("/pay/lobby/info") == queries);
        settle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void smsPayInfoWithoutSmsFailsAndWithBindAsksAgain() throws Exception {
        start();
        ZenDefine.setCarrier("CMCC");
        ZenBuyInfo info = product(6);
        info.setPayScene(3);
        PayHandler handler = new PayHandler(activity, info);
        handler.setPayCallback(new PayCallback() {
            public void onFinished(int result, int payType, String order) {
                results.add(result + ":" + order);
            }
        });
        // arg1 is pay type 33. The data has no smsPort or smsMsg, so O8 is reported as 1001, a new
        // dialog opens and /pay/info is requested once.
        handler.obtainMessage(PayHandler.PAY_SMS_SEND, 33, 0, new JSONObject("{data:'O8'}")).sendToTarget();
        dialog();
        assertEquals(List.of("O8:1001"), server.notifies);
        assertEquals(1, count("/pay/info"));
        handler.obtainMessage(PayHandler.PAY_SMS_SEND, 33, 0,
                new JSONObject("{data:'O9',smsPort:'1',smsMsg:'BIND',smsBind:true}")).sendToTarget();
        assertEquals("BIND", sentSms(Activity.RESULT_OK).getText());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("PAYO2", sentSms(Activity.RESULT_OK).getText());
        waitUntil(() -> !results.isEmpty());
        assertEquals(List.of("1021:O2"), results);
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void smsOrSdkChoiceAsksPayInfoOfEachType() throws Exception {
        start();
        server.carrier = "CMCC";
        pay(product(6));
        Dialog choice = dialog();
        // With only the carrier set, the buyer chooses between phone-bill and SDK payment. Each
        // choice asks pay info for its own type, so /pay/info is requested twice.
        assertEquals("话费支付 华为支付", text(choice, R.id.button1) + " " + text(choice, R.id.button2));
        choice.findViewById(R.id.button1).performClick();
        assertTrue(text(dialog(), com.lannoria.plugin.R.id.tv_tips).contains("本次支付6.0元"));
        pay(product(6));
        click(R.id.button2);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        settle();
        assertTrue(server.notifies.contains("O2:1005"));
        assertEquals(2, count("/pay/info"));
    }

    @Test
    public void noPlatformCoinsShowNoticeAndEnoughAreExchanged() throws Exception {
        start();
        AppConfig.isLobbyExchange = true;
        pay(product(10));
        assertEquals("提示", text(dialog(), R.id.tv_title));
        server.setCoins("u1", "25");
        // Fetches the 25 coins just set into ZenUserInfo.platCoin, which the wait below checks.
        LobbyPayRequest.queryCoin();
        waitUntil(() -> "25".equals(ZenUserInfo.getInstance().platCoin));
        pay(product(10));
        click(R.id.button1);
        waitUntil(() -> !results.isEmpty());
        // 25 coins cover a price of 10; the exchange reports 234 with the 15 coins left.
        assertEquals(List.of("234:15"), results);
    }

    @Test
    public void fewerPlatformCoinsBuyShortfallOrProduct() throws Exception {
        // Set before start, so the server already holds 4 coins when the activity signs in.
        server.setCoins("u1", "4");
        start();
        AppConfig.isLobbyExchange = true;
        ThirdPartySdk.getInstance().setPaid(true);
        pay(product(10));
        click(R.id.button2);
        waitUntil(() -> server.notifies.contains("O1:1005"));
        ZenBuyInfo info = product(10);
        pay(info);
        click(R.id.button1);
        waitUntil(() -> count("/pay/lobby/info") == 2);
        settle();
        assertEquals(List.of("O1:1005", "O2:1005"), server.notifies);
        // button1 buys only the shortfall, 10 minus 4 = 6, and writes that price back into info.
        assertEquals(6, info.getProductPrice(), 0);
        server.payOrder("O2");
        // Paying O2 and moving 10 s reaches the poll. Buying coins ends in a toast rather than a
        // callback, so results stay empty.
        idleFor(10000);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("购买平台币成功，请再次点击购买来兑换游戏豆！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.size());
        ShadowToast.reset();
        // When the order reply after a shortfall purchase is not JSON, the purchase must end with
        // no toast.
        server.lobbyInfoReply = "busy";
        pay(product(10));
        click(R.id.button1);
        waitUntil(() -> server.notifies.size() == 3);
        settle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** The order text of the game's last event 105, after checking its product. */
    private String order105() throws Exception {
        // The greedy leading .* makes the regex keep the JSON of the last event 105 before its
        // closing bracket and newline. If there is no such event, the whole output fails to parse.
        JSONObject event = new JSONObject(gameOutput().replaceAll("(?s).*game: onEvent\\(105, (.*?)\\)\\n.*", "$1"));
        assertEquals("p1", event.get("goodsid"));
        return event.getString("order");
    }

    @Test
    public void personalizedPaymentWaitsForGameAnswerAtPayTypeThenAtSmsPayInfo() throws Exception {
        start();
        server.payType = 33;
        // orderMap is static, so it is cleared to let the containsKey waits see only this payment.
        PayHandler.orderMap.clear();
        LannoRiaPlatformJNI.pay("{productId:'p1',productPrice:6,personalized:true}");
        waitUntil(() -> PayHandler.orderMap.containsKey("33"));
        String payType = order105();
        // The game is first asked to handle pay type 33 with no order; no pay info is requested
        // until it confirms.
        assertEquals("{\"orders\":\"\",\"getKeyPayType\":33,\"isHandlePayType\":true}", payType);
        assertEquals(0, count("/pay/info"));
        LannoRiaPlatformJNI.confirmPay(payType);
        waitUntil(() -> PayHandler.orderMap.containsKey("O1"));
        String payInfo = order105();
        assertEquals("{\"orders\":\"O1\",\"getKeyPayType\":33,\"isHandlePayType\":false}", payInfo);
        // A confirm for an unknown order O9 is ignored: nothing reaches the server.
        LannoRiaPlatformJNI.confirmPay("{\"orders\":\"O9\",\"getKeyPayType\":33,\"isHandlePayType\":false}");
        settle();
        assertEquals(List.of(), server.notifies);
        LannoRiaPlatformJNI.confirmPay(payInfo);
        ShadowSmsManager.TextSmsParams sms = sentSms(Activity.RESULT_OK);
        assertEquals("10658000 PAYO1", sms.getDestinationAddress() + " " + sms.getText());
        waitUntil(() -> server.notifies.size() == 2);
        assertEquals(List.of("O1:1002", "O1:1"), server.notifies);
        // Still one /pay/info, because the second round of event 105 asks the game, not the
        // server.
        assertEquals(1, count("/pay/info"));
    }

    @Test
    public void cancellingInLobbySceneTellsGameOrFallsBackToSdk() throws Exception {
        start();
        ZenBuyInfo info = product(6);
        info.setNeedProtect(true);
        pay(info);
        // With needProtect, closing the dialog gives the game event 104 true and requests no pay
        // info.
        click(R.id.btn_finish);
        settle();
        assertTrue(gameOutput().contains("game: onEvent(104, true)"));
        assertEquals(0, count("/pay/info"));
        AppConfig.isLobbyExchange = true;
        pay(product(6));
        // With lobby exchange on, closing the dialog falls back to the SDK, and the order is
        // reported as O1:1005.
        click(R.id.btn_finish);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(List.of("O1:1005"), server.notifies);
    }
}
