/*
 * Checks the texts PayUI builds from a ZenBuyInfo on the application context. It checks price and
 * description, and the Spanned that buildTips returns, whose colour and link spans spans reads
 * back. The product costs 0.1 per unit, with a count of 3 and 10000 coins per unit.
 */
package com.lannoria.platform.ttgame;

import static org.junit.Assert.assertEquals;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import com.lannoria.platform.data.ZenBuyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The texts of the payment dialogs. */
@RunWith(RobolectricTestRunner.class)
public class PayUITest {

    private static PayUI ui() {
        ZenBuyInfo info = new ZenBuyInfo();
        info.setProductPrice(0.1);
        info.setCount(3);
        // The coins are multiplied by the count: 10000 × 3 shows as 30,000, grouped with a comma.
        info.coin = 10000;
        return new PayUI(RuntimeEnvironment.getApplication(), info);
    }

    /** Each span of the kind: the text under it, and its colour or link. */
    private static String spans(Spanned text, Class<?> kind) {
        StringBuilder sb = new StringBuilder();
        for (Object span : text.getSpans(0, text.length(), kind)) {
            // URL spans give their URL. Every other span is cast to ForegroundColorSpan, so kind
            // must be one of the two.
            sb.append(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span))).append(' ').append(span instanceof URLSpan
                    ? ((URLSpan) span).getURL() : Integer.toHexString(((ForegroundColorSpan) span).getForegroundColor())).append(';');
        }
        return sb.toString();
    }

    @Test
    public void priceAndDescription() {
        PayUI ui = ui();
        assertEquals("0.30", ui.price);
        assertEquals("30,000游戏豆", ui.description);
    }

    @Test
    public void tipsAreColouredAndPhoneIsLink() {
        PayUI ui = ui();
        Spanned tips = ui.buildTips();
        assertEquals("30,000游戏豆 ffff7800;", spans(tips, ForegroundColorSpan.class));
        assertEquals("400-000-0000 tel:4000000000;", spans(tips, URLSpan.class));
        ui.setSMSTips("本次支付{0.3元[80ff7800]}，客服电话{400-000-0000[ff0000]}");
        tips = ui.buildTips();
        // The braces and their [colour] suffix are dropped from the text, and the result is
        // indented by four spaces.
        assertEquals("    本次支付0.3元，客服电话400-000-0000", tips.toString());
        // 80ff7800 in the template comes out as ffff7800, and ff0000 as ffff0000, so the alpha
        // byte is made full.
        assertEquals("0.3元 ffff7800;400-000-0000 ffff0000;", spans(tips, ForegroundColorSpan.class));
        // The phone number is linked as tel: with its dashes removed, from the default tips and
        // from the template alike.
        assertEquals("400-000-0000 tel:4000000000;", spans(tips, URLSpan.class));
    }
}
