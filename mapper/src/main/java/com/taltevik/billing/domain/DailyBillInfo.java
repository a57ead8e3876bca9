/*
 * Groups four money amounts as primitive doubles that default to 0.0, so an absent amount cannot
 * be told apart from a zero one.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;

public class DailyBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 账单总金额
     */
    private double billFee;

    /**
     * 优惠金额
     */
    private double couponFee;

    /**
     * 实收金额
     */
    private double payFee;

    /**
     * 折扣金额
     */
    private double discountFee;

    /**
     * Unlike Bill's BigDecimal fields, these are binary doubles, so adding 0.1 and 0.2 gives
     * 0.30000000000000004; round before comparing or displaying.
     */
    public double getBillFee() {
        return billFee;
    }

    public void setBillFee(double billFee) {
        this.billFee = billFee;
    }

    public double getCouponFee() {
        return couponFee;
    }

    public void setCouponFee(double couponFee) {
        this.couponFee = couponFee;
    }

    public double getPayFee() {
        return payFee;
    }

    public void setPayFee(double payFee) {
        this.payFee = payFee;
    }

    public double getDiscountFee() {
        return discountFee;
    }

    public void setDiscountFee(double discountFee) {
        this.discountFee = discountFee;
    }
}
