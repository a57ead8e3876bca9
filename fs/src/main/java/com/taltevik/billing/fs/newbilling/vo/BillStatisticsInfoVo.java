/*
 * Serializable summary of bill amounts: the original price, how it was settled by cash, by cash
 * coupon and by balance, and what is left in arrears. All five start null, and toString lists them
 * in the same order for logging.
 */
package com.taltevik.billing.fs.newbilling.vo;

import java.io.Serializable;
import java.math.BigDecimal;

public class BillStatisticsInfoVo implements Serializable{

	/**
	 * Stream version for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -7273278304939036687L;

	/**
     * 原价
     */
    private BigDecimal totalFee;

    /**
     * 现金支付
     */
    private BigDecimal cashPayFee;

    /**
     * 现金券支付
     */
    private BigDecimal cashCouponPayFee;

    /**
     * 余额支付
     */
    private BigDecimal balancePayFee;

    /**
     * 欠费
     */
    private BigDecimal arrearFee;

	public BigDecimal getTotalFee() {
		return totalFee;
	}

	/**
	 * Each setter stores its value on its own, and nothing checks that the payment parts and the
	 * arrears add up to this total.
	 */
	public void setTotalFee(BigDecimal totalFee) {
		this.totalFee = totalFee;
	}

	public BigDecimal getCashPayFee() {
		return cashPayFee;
	}

	public void setCashPayFee(BigDecimal cashPayFee) {
		this.cashPayFee = cashPayFee;
	}

	public BigDecimal getCashCouponPayFee() {
		return cashCouponPayFee;
	}

	public void setCashCouponPayFee(BigDecimal cashCouponPayFee) {
		this.cashCouponPayFee = cashCouponPayFee;
	}

	public BigDecimal getBalancePayFee() {
		return balancePayFee;
	}

	public void setBalancePayFee(BigDecimal balancePayFee) {
		this.balancePayFee = balancePayFee;
	}

	public BigDecimal getArrearFee() {
		return arrearFee;
	}

	public void setArrearFee(BigDecimal arrearFee) {
		this.arrearFee = arrearFee;
	}

    @Override
    public String toString() {
        // The buffer is local to this call; a null amount is written as the text null.
        final StringBuffer sb = new StringBuffer("BillStatisticsInfoVo{");
        sb.append("totalFee=").append(totalFee);
        sb.append(", cashPayFee=").append(cashPayFee);
        sb.append(", cashCouponPayFee=").append(cashCouponPayFee);
        sb.append(", balancePayFee=").append(balancePayFee);
        sb.append(", arrearFee=").append(arrearFee);
        sb.append('}');
        return sb.toString();
    }
}
