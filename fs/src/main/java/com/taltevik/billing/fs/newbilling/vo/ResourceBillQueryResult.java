/*
 * Serializable result of a resource bill query for one pin: the original price, the cash, cash
 * coupon and balance parts, the arrears, and a Page of ResourceBillQueryResultItem rows. It
 * matches ConsumeBillQueryResult except that its amounts have no initializer, so any amount that
 * is not set stays null and toString prints it as null.
 */
package com.taltevik.billing.fs.newbilling.vo;

import com.taltevik.billing.fs.Page;

import java.io.Serializable;
import java.math.BigDecimal;

public class ResourceBillQueryResult implements Serializable{
	
	/**
	 * Stream version for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 2073343671116553510L;
	
	/**
     * 用户PIN
     */
    private String pin;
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

    /**
     * Page of resource line items, null until setPage is called; the getter returns the same Page
     * object that was set.
     */
    private Page<ResourceBillQueryResultItem> page;

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public BigDecimal getTotalFee() {
		return totalFee;
	}

	/**
	 * Callers reading the totals must handle null, because no zero default is applied here as it
	 * is in ConsumeBillQueryResult.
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

    public Page<ResourceBillQueryResultItem> getPage() {
        return page;
    }

    public void setPage(Page<ResourceBillQueryResultItem> page) {
        this.page = page;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ResourceBillQueryResult{");
        sb.append("pin='").append(pin).append('\'');
        sb.append(", totalFee=").append(totalFee);
        sb.append(", cashPayFee=").append(cashPayFee);
        sb.append(", cashCouponPayFee=").append(cashCouponPayFee);
        sb.append(", balancePayFee=").append(balancePayFee);
        sb.append(", arrearFee=").append(arrearFee);
        sb.append(", page=").append(page);
        sb.append('}');
        return sb.toString();
    }
}
