/*
 * Builds and shows the purchase dialogs for one ZenBuyInfo order using the shared dialog builder.
 * The constructor works out the formatted price and the item description once, and every dialog
 * reuses those two fields in its text. The tip text is a spannable string built either from a
 * server tip set through setSMSTips, whose {text[colour]} markers become coloured spans, or from a
 * localized format in which the phone number becomes a tel: link. Dialogs whose text can hold a
 * link look up the message view after show() and give it LinkMovementMethod. The lobby variants
 * also show the player's platCoin from the ZenUserInfo singleton.
 */
package com.lannoria.platform.ttgame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.lannoria.dialog.LannoRiaDialog;
import com.lannoria.dialog.LannoRiaDialog.Builder;
import com.lannoria.framework.control.PathManager;
import com.lannoria.platform.LannoRiaPlatformJNI;
import com.lannoria.platform.data.ZenBuyInfo;
import com.lannoria.platform.data.ZenUserInfo;
import com.lannoria.plugin.R;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayUI {
    Context context;
    ZenBuyInfo payInfo;
    /**
     * Server tip template; when non-empty, buildTips uses it instead of the pay_tips format.
     * buildWebString rewrites this field in place, so after the first build its markers are
     * already stripped.
     */
    private String smsTips;
    /**
     * Filled once by the constructor; later changes to payInfo do not reach this or price.
     */
    protected String description;
    protected String price;

    public PayUI(Context context, ZenBuyInfo payInfo) {
        this.context = context;
        this.payInfo = payInfo;
        // These two calls read context and payInfo, so they must stay after both assignments.
        description = buildDescription();
        price = buildPrice();
    }

    /**
     * Only takes effect if called before a show method, because the tip text is built when the
     * dialog is shown.
     */
    public void setSMSTips(String msg) {
        smsTips = msg;
    }

    public void showLobbyCoinExchangeDialog(DialogInterface.OnClickListener payOnClickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // Single-button dialog whose message comes from buildLobbyTips; the cancel listener is
        // attached only when one is given.
        Builder builder = new Builder(context);
        builder.setTitle(R.string.vivo_exchange);
        builder.setMessage(buildLobbyTips());
        builder.setPositiveButton(R.string.immediacy_exchange, payOnClickListener);
        builder.setCancelable(false);

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        // The message view exists only after show(). Setting LinkMovementMethod there is what
        // makes the tel: span tappable.
        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showBlackNotifyPayDialog(DialogInterface.OnClickListener payOnClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        Builder builder = new Builder(context);
        builder.setTitle(R.string.tips);
        builder.setMessage(buildTips());
        builder.setPositiveButton(R.string.ok, payOnClickListener);
        builder.setCancelable(false);

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Two-button lobby dialog; both button labels are string resource ids from the caller, and the
     * message uses the lobby_pay_lack_tips format.
     */
    public void showLobbyTwoPayDialog(int okbuttonText, int cancelbuttonText,
            DialogInterface.OnClickListener payOnClickListener, DialogInterface.OnClickListener cancelOnClickListener) {

        Builder builder = new Builder(context);
        builder.setTitle(R.string.pay_title);
        builder.setMessage(buildLobbyTips2());
        builder.setPositiveButton(okbuttonText, payOnClickListener);
        builder.setNegativeButton(cancelbuttonText, cancelOnClickListener);
        builder.setCancelable(false);

        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showLobbyPayDialog(DialogInterface.OnClickListener payOnClickListener,
            final OnClickListener payMoreListener) {

        Builder builder = new Builder(context);
        // Uses the dialog_purchase layout. The buttons are registered with empty labels, and
        // initPayView fills the layout's price and description views after show().
        builder.setLayoutResID(R.layout.dialog_purchase);
        builder.setPositiveButton("", payOnClickListener);
        builder.setNeutralButton("", null);
        builder.setCancelable(false);

        final LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        // Set on the shown dialog rather than on the builder; it reports event 104 only when the
        // order needs protection.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            public void onCancel(DialogInterface dialog) {
                if (payInfo.getNeedProtect()) {
                    LannoRiaPlatformJNI.onEvent(104, "true");
                }
            }
        });
        Button btn_goto_more_pay = (Button) window.findViewById(R.id.btn_goto_more_pay);

        // With no payMoreListener the button is hidden, so the dialog offers only the positive
        // button.
        if (payMoreListener != null) {
            OnClickListener listener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    payMoreListener.onClick(v);
                    // Runs after the caller's listener, so the dialog closes once the other pay
                    // path has started.
                    dialog.dismiss();
                }
            };

            btn_goto_more_pay.setOnClickListener(listener);
            btn_goto_more_pay.setVisibility(View.VISIBLE);
        } else {
            btn_goto_more_pay.setVisibility(View.GONE);
        }

        // Looks its views up in the window, so it can only run after show().
        initPayView(window);

    }

    public void showNotifyPayDialog(DialogInterface.OnClickListener payOnClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        Builder builder = new Builder(context);
        // dialog_fast_pay layout, which still takes the standard title and the buildTips message.
        builder.setLayoutResID(R.layout.dialog_fast_pay);
        builder.setTitle(R.string.tips);
        builder.setMessage(buildTips());
        builder.setPositiveButton("", payOnClickListener);
        builder.setCancelable(false);

        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void showTwoPayDialog(int okbuttonText, int cancelbuttonText,
            DialogInterface.OnClickListener payOnClickListener, DialogInterface.OnClickListener cancelOnClickListener) {

        // Generic two-button dialog that takes its message from buildTips rather than the lobby
        // formats.
        Builder builder = new Builder(context);
        builder.setTitle(R.string.pay_title);
        builder.setMessage(buildTips());
        builder.setPositiveButton(okbuttonText, payOnClickListener);
        builder.setNegativeButton(cancelbuttonText, cancelOnClickListener);
        builder.setCancelable(false);

        LannoRiaDialog dialog = builder.show();
        Window window = dialog.getWindow();
        TextView tv = (TextView) window.findViewById(R.id.message);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initPayView(Window window) {
        TextView tv_bouns = (TextView) window.findViewById(R.id.tv_bouns);
        TextView tv_fee = (TextView) window.findViewById(R.id.tv_fee);
        TextView tv_tips = (TextView) window.findViewById(R.id.tv_tips);

        tv_bouns.setText(description);
        // The price string is inserted into the pay_price format; for example, a unit price of 2.5
        // with count 3 puts "7.50" into it.
        String strPrice = String.format(context.getString(R.string.pay_price), price);
        tv_fee.setText(strPrice);

        tv_tips.setText(buildTips());
        // Without this the tel: span in the tips would show but could not be tapped.
        tv_tips.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView iv_icon = (ImageView) window.findViewById(R.id.iv_icon);
        setImageView(context, payInfo, iv_icon);
    }

    /**
     * The result starts with a four-space indent, then the order's pay description and a space if
     * it has one, then either the server tip or the default pay_tips text.
     */
    public SpannableStringBuilder buildTips() {

        // Used as the phone number in the default text and compared against the server tip's
        // marked texts to decide which one gets a tel: link.
        String phone = "400-000-0000";

        StringBuilder sb = new StringBuilder();
        sb.append("    ");

        if (!TextUtils.isEmpty(payInfo.getPayDescription())) {
            sb.append(payInfo.getPayDescription()).append(" ");
        }

        SpannableStringBuilder builder = null;

        // 有服务端提示信息时，拼写该提示信息
        if (!TextUtils.isEmpty(smsTips)) {

            // Appends the cleaned server tip to sb and colours each marked text.
            builder = buildWebString(phone, sb);

        } else { // 拼写默认描述
            String format = context.getString(R.string.pay_tips);
            // The pay_tips format gets description, price and phone, in that order.
            String paytips = String.format(format, description, price, phone); // default
            // payDescription有值的情况下,在paytips前添加描述
            sb.append(paytips);

            String str = sb.toString();

            builder = new SpannableStringBuilder(str);

            // setSpan marks only the first occurrence; the tel: target is the same number with its
            // hyphens removed.
            setSpan(builder, str, phone, new URLSpan("tel:" + "4000000000"));
            setSpan(builder, str, description, new ForegroundColorSpan(Color.parseColor("#ff7800")));

        }

        return builder;

    }

    private SpannableStringBuilder buildLobbyTips() {
        String fomat = context.getString(R.string.lobby_pay_enough_tips);
        // Format arguments are the player's platCoin, the price string and the coin amount of the
        // order; both coin values are then coloured.
        String message = String.format(fomat, ZenUserInfo.getInstance().platCoin, price, payInfo.coin);
        message = "    " + message;
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        setSpan(builder, message, ZenUserInfo.getInstance().platCoin, new ForegroundColorSpan(Color
                .parseColor("#ffd100")));
        setSpan(builder, message, String.valueOf(payInfo.coin), new ForegroundColorSpan(Color.parseColor("#ffd100")));
        return builder;
    }

    private SpannableStringBuilder buildLobbyTips2() {
        String format = context.getString(R.string.lobby_pay_lack_tips);
        String message = String.format(format, ZenUserInfo.getInstance().platCoin, price, payInfo.coin);
        message = "    " + message;
        SpannableStringBuilder builder = new SpannableStringBuilder(message);
        setSpan(builder, message, ZenUserInfo.getInstance().platCoin, new ForegroundColorSpan(Color
                .parseColor("#ffd100")));
        setSpan(builder, message, String.valueOf(payInfo.coin), new ForegroundColorSpan(Color.parseColor("#ffd100")));

        return builder;
    }

    // 将提示中的 {文字[颜色]} 替换为文字，并按颜色着色
    private SpannableStringBuilder buildWebString(String phone, StringBuilder sb) {

        // The lookbehinds leave the braces and brackets out of the match. For "Pay {6.00[12ab34]}
        // now", tag is "6.00[12ab34]", colorTag is "12ab34", and the stored text is "6.00".
        String regex = "(?<=\\{)[^\\}]+";
        String colorReg = "(?<=\\[)[^\\]]+";
        Matcher matcher = Pattern.compile(regex).matcher(smsTips);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();

        // The matcher scans the original string, so rewriting smsTips inside the loop does not
        // change what it finds.
        while (matcher.find()) {
            String tag = matcher.group();
            try {
                Matcher colorMatcher = Pattern.compile(colorReg).matcher(tag);
                // A tag without [..] makes group() throw; the catch then skips it, and that tag
                // keeps its braces in the final text.
                colorMatcher.find();
                String colorTag = colorMatcher.group();

                String str = tag.replace("[" + colorTag + "]", "");

                // LinkedHashMap keeps marker order; if the same text is marked twice, the last
                // colour wins.
                map.put(str, colorTag);

                smsTips = smsTips.replace("{" + tag + "}", str);
            } catch (Exception e) {
            }

        }
        sb.append(smsTips);
        String tips = sb.toString();

        SpannableStringBuilder builder = new SpannableStringBuilder(tips);

        Set<String> keys = map.keySet();
        for (String key : keys) {
            String color = map.get(key);
            // Colours of six or more characters are cut to their last six, so "aa12ab34" becomes
            // "12ab34" before parsing.
            if (color.length() > 5) {
                color = color.substring(color.length() - 6, color.length());
            }
            setSpan(builder, tips, key, new ForegroundColorSpan(Color.parseColor("#" + color)));

            // Only a marked text equal to the phone string, hyphens included, also becomes a tel:
            // link.
            if (phone.equals(key)) {
                setSpan(builder, tips, key, new URLSpan("tel:" + key.replace("-", "")));
            }
        }

        return builder;
    }

    @SuppressLint("DefaultLocale")
    private String buildPrice() {
        // Total is unit price times count; for example, 2.5 × 3 gives 7.5, formatted as "7.50".
        double fee_origin = payInfo.getProductPrice() * payInfo.getCount();

        // Uses the default locale, so the decimal separator follows the device settings.
        String value = String.format("%.2f", fee_origin);

        return value;
    }

    private String buildDescription() {

        StringBuilder sb = new StringBuilder();
        // Type 0 shows coin × count with grouping, e.g. 10000 × 2 gives "20,000" plus the pay_coin
        // text. Type 1 shows the product description, with " x 3" appended when count is 3. Any
        // other type gives an empty string.
        if (payInfo.type == 0) {
            sb.append(new DecimalFormat(",###").format(payInfo.coin * payInfo.getCount()));
            sb.append(context.getString(R.string.pay_coin));
        } else if (payInfo.type == 1) {
            sb.append(payInfo.getProductDescription());
            if (payInfo.getCount() > 1) {
                sb.append(" x ").append(payInfo.getCount());
            }
        }

        return sb.toString();
    }

    private void setSpan(SpannableStringBuilder builder, String str, String key, Object span) {

        // Empty or absent keys are skipped, and only the first match is marked; str must be the
        // exact text the builder was made from, or the offsets would be off.
        if (!TextUtils.isEmpty(key) && str.indexOf(key) >= 0) {
            builder.setSpan(span, str.indexOf(key), str.indexOf(key) + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private void setImageView(final Context context, ZenBuyInfo orderInfo, ImageView imageView) {
        try {
            // Opens the expansion zip at the assets path and reads the image named by res_path
            // under "assets/". On IOException the trace is printed and the ImageView is left as it
            // was.
            ZipResourceFile file = APKExpansionSupport.getResourceZipFile(new String[] { PathManager.getInstance()
                    .getAssetsPath() });
            InputStream is = file.getInputStream("assets/" + orderInfo.res_path);
            Bitmap bit = BitmapFactory.decodeStream(is);
            is.close();
            imageView.setImageBitmap(bit);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
