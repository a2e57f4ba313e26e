/*
 * A plain holder for one purchase: what is bought, its price and count, and how the payment is
 * shown. The game fills it from JSON in LannoRiaPlatformJNI.pay, where a key that is left out
 * keeps the default set here. The defaults are a count of 1 and the UI shown, with every other
 * field zero, false or null.
 */
package com.lannoria.platform.data;

/**
 * The product that the game buys and how to pay for it.
 */
public class ZenBuyInfo {
    /** 0: 金币, 1: 道具 */
    public int type;
    public int coin;
    /** The product's icon under assets/ in the game's resources. */
    public String res_path;
    /**
     * Like payScene and showUi, this is not read from the game's JSON by LannoRiaPlatformJNI.pay,
     * so it keeps its default unless its field or setter is used directly.
     */
    public int dialogType;

    private String productId;
    private String productName;
    private String productDescription;
    private String payDescription;
    private double productPrice;
    /**
     * Defaults to 1, so a product sent without a count buys one unit.
     */
    private int count = 1;
    private int goodsType;
    /** 1: 快速购买, 2: 通知充值, 3: 大厅 */
    private int payScene;
    /**
     * Starts true and is not among the keys that pay reads, so only setShowUi changes it.
     */
    private boolean showUi = true;
    /**
     * needProtect and personalized default to false and follow the game's keys of the same names.
     */
    private boolean needProtect;
    private boolean personalized;

    /**
     * Plain getters and setters follow; none of them checks its value, so a negative count or a
     * null id is stored as given.
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getPayDescription() {
        return payDescription;
    }

    public void setPayDescription(String payDescription) {
        this.payDescription = payDescription;
    }

    public double getProductPrice() {
        return productPrice;
    }

    public void setProductPrice(double productPrice) {
        this.productPrice = productPrice;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getGoodsType() {
        return goodsType;
    }

    public void setGoodsType(int goodsType) {
        this.goodsType = goodsType;
    }

    public int getPayScene() {
        return payScene;
    }

    public void setPayScene(int payScene) {
        this.payScene = payScene;
    }

    public boolean isShowUi() {
        return showUi;
    }

    public void setShowUi(boolean showUi) {
        this.showUi = showUi;
    }

    public boolean getNeedProtect() {
        return needProtect;
    }

    public void setNeedProtect(boolean needProtect) {
        this.needProtect = needProtect;
    }

    public boolean getPersonalized() {
        return personalized;
    }

    public void setPersonalized(boolean personalized) {
        this.personalized = personalized;
    }
}
