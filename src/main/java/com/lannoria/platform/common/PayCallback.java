package com.lannoria.platform.common;

/**
 * A purchase's result: 1021 paid, 1022 cancelled, 1023 failed, 1027 the pay info.
 */
public abstract class PayCallback {
    private int payType;

    public abstract void onFinished(int result, int payType, String payOrder);

    public void setPayType(int payType) {
        this.payType = payType;
    }

    public int getPayType() {
        return payType;
    }
}
