// Stand-in for the user center's bulk deduction item result (com.taltevik.uc.vo); not the real client.
package com.taltevik.uc.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 逐条扣费的单条结果，deductStatus 为 0 表示扣费成功
 */
public class BulkPaymentResVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 账单号 */
    private String billNumber;

    private int deductStatus;

    /** 余额支付 */
    private BigDecimal balancePay;

    /** 优惠券支付 */
    private BigDecimal couponPay;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public int getDeductStatus() {
        return deductStatus;
    }

    public void setDeductStatus(int deductStatus) {
        this.deductStatus = deductStatus;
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

    @Override
    public String toString() {
        return "BulkPaymentResVo{" +
                "billNumber='" + billNumber + '\'' +
                ", deductStatus=" + deductStatus +
                ", balancePay=" + balancePay +
                ", couponPay=" + couponPay +
                '}';
    }
}
