/*
 * Serializable detail row of consumption for one billing type and pay type, holding the bill
 * amount and its cash, balance, coupon and arrears parts. Unlike the enclosing
 * ConsumptionProductVo and ConsumptionOverviewVo, every field here starts null, so a reader
 * summing these rows must handle unset amounts.
 */
package com.taltevik.billing.fs.newbilling.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 用户消费汇总数据
 *
 * <p/>
 * 包名: com.taltevik.billing.fs.newbilling.vo
 * 文件名: ConsumptionVo.java
 * </p>
 */
public class ConsumptionVo implements Serializable {
    /**
     * 计费方式
     */
    private Integer billingType;

    /**
     * 支付方式
     */
    private Integer payType;

    /**
     * 账单金额
     */
    private BigDecimal actualFee;

    /**
     * 现金支付实付金额
     */
    private BigDecimal cashPayFee;

    /**
     * 余额抵扣金额
     */
    private BigDecimal balancePayFee;

    /**
     * 优惠券抵扣金额
     */
    private BigDecimal cashCouponPayFee;

    /**
     * 欠费金额
     */
    private BigDecimal arrearFee;

    /**
     * billingType and payType are plain Integer values with no range check here, and either may be
     * null.
     */
    public Integer getBillingType() {
        return billingType;
    }

    public void setBillingType(Integer billingType) {
        this.billingType = billingType;
    }

    public Integer getPayType() {
        return payType;
    }

    /**
     * Accepts any Integer, including null, in which case toString prints payType=null.
     */
    public void setPayType(Integer payType) {
        this.payType = payType;
    }

    public BigDecimal getActualFee() {
        return actualFee;
    }

    /**
     * Each amount part is stored on its own; nothing checks that cash, balance, coupon and arrears
     * sum to actualFee.
     */
    public void setActualFee(BigDecimal actualFee) {
        this.actualFee = actualFee;
    }

    public BigDecimal getCashPayFee() {
        return cashPayFee;
    }

    public void setCashPayFee(BigDecimal cashPayFee) {
        this.cashPayFee = cashPayFee;
    }

    public BigDecimal getBalancePayFee() {
        return balancePayFee;
    }

    public void setBalancePayFee(BigDecimal balancePayFee) {
        this.balancePayFee = balancePayFee;
    }

    public BigDecimal getCashCouponPayFee() {
        return cashCouponPayFee;
    }

    public void setCashCouponPayFee(BigDecimal cashCouponPayFee) {
        this.cashCouponPayFee = cashCouponPayFee;
    }

    public BigDecimal getArrearFee() {
        return arrearFee;
    }

    public void setArrearFee(BigDecimal arrearFee) {
        this.arrearFee = arrearFee;
    }

    @Override
    public String toString() {
        // Every field is written even when null, appearing as the text null.
        final StringBuffer sb = new StringBuffer("ConsumptionVo{");
        sb.append("billingType=").append(billingType);
        sb.append(", payType=").append(payType);
        sb.append(", actualFee=").append(actualFee);
        sb.append(", cashPayFee=").append(cashPayFee);
        sb.append(", balancePayFee=").append(balancePayFee);
        sb.append(", cashCouponPayFee=").append(cashCouponPayFee);
        sb.append(", arrearFee=").append(arrearFee);
        sb.append('}');
        return sb.toString();
    }
}
