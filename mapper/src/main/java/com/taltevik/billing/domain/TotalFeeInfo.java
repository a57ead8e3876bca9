/*
 * Carries five BigDecimal fee amounts (total, paid, discount, coupon and arrear) as a serializable
 * value object with plain accessors. Every field starts at BigDecimal.ZERO, so a fresh instance
 * reads as zero fees rather than null. No method derives one amount from another.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.math.BigDecimal;

public class TotalFeeInfo implements Serializable {

    /**
     * Fixed serialization version, so serialized forms stay readable across compatible edits of
     * the fields.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 总费用
     */
    private BigDecimal totalFee = BigDecimal.ZERO;

    /**
     * 支付费用
     */
    private BigDecimal payFee = BigDecimal.ZERO;

    /**
     * 折扣费用
     */
    private BigDecimal disFee = BigDecimal.ZERO;

    /**
     * 优惠券费用
     */
    private BigDecimal couponFee = BigDecimal.ZERO;

    /**
     * 欠费费用
     */
    private BigDecimal arrearFee = BigDecimal.ZERO;

    public BigDecimal getTotalFee() {
        return totalFee;
    }

    /**
     * Setters store the argument as given, with no null or sign check; passing null replaces the
     * zero default, and the getter then returns null.
     */
    public void setTotalFee(BigDecimal totalFee) {
        this.totalFee = totalFee;
    }

    public BigDecimal getPayFee() {
        return payFee;
    }

    public void setPayFee(BigDecimal payFee) {
        this.payFee = payFee;
    }

    public BigDecimal getDisFee() {
        return disFee;
    }

    public void setDisFee(BigDecimal disFee) {
        this.disFee = disFee;
    }

    public BigDecimal getCouponFee() {
        return couponFee;
    }

    public void setCouponFee(BigDecimal couponFee) {
        this.couponFee = couponFee;
    }

    public BigDecimal getArrearFee() {
        return arrearFee;
    }

    public void setArrearFee(BigDecimal arrearFee) {
        this.arrearFee = arrearFee;
    }
}
