/*
 * Holds four amounts of a daily bill summary, the result type of dailyBillInfo in
 * BillingFundationService. They are primitive doubles, so unset fields read 0.0 rather than null,
 * and sums carry binary rounding: 0.1 + 0.2 gives 0.30000000000000004.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class DailyBillInfoVo implements Serializable {

    /**
     * Each amount is set on its own; nothing here checks that payFee equals billFee less couponFee
     * and discountFee.
     */
    private double billFee; // 账单总金额
    private double couponFee; // 优惠金额
    private double payFee; // 实收金额
    private double discountFee; // 折扣金额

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

    @Override
    public String toString() {
        return "DailyBillInfo{" +
                "billFee=" + billFee +
                ", couponFee=" + couponFee +
                ", payFee=" + payFee +
                '}';
    }

}
