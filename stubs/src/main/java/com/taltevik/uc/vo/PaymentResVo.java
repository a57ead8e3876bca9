// Stand-in for the user center's deduction result (com.taltevik.uc.vo); not the real client.
package com.taltevik.uc.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 扣费结果
 */
public class PaymentResVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 账单号 */
    private String billNumber;

    /** 余额支付 */
    private BigDecimal balancePay;

    /** 优惠券支付 */
    private BigDecimal couponPay;

    /** 折扣金额 */
    private BigDecimal discountPay;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public BigDecimal getBalancePay() {
        return balancePay;
    }

    public void setBalancePay(BigDecimal balancePay) {
        this.balancePay = balancePay;
    }

    public BigDecimal getCouponPay() {
        return couponPay;
    }

    public void setCouponPay(BigDecimal couponPay) {
        this.couponPay = couponPay;
    }

    public BigDecimal getDiscountPay() {
        return discountPay;
    }

    public void setDiscountPay(BigDecimal discountPay) {
        this.discountPay = discountPay;
    }

    @Override
    public String toString() {
        return "PaymentResVo{" +
                "billNumber='" + billNumber + '\'' +
                ", balancePay=" + balancePay +
                ", couponPay=" + couponPay +
                ", discountPay=" + discountPay +
                '}';
    }
}
