/*
 * Serializable holder for one set of fee totals: a total, the paid part, a discount, a coupon part
 * and an arrears amount. Each is a BigDecimal that stays null until its setter runs, the getters
 * and setters pass references through unchanged, and toString writes all five in declaration order
 * for logs.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 *
 * <p/>
 * 包名: com.taltevik.billing.fs
 * 文件名: TotalFeeInfoVo.java
 * </p>
 */
public class TotalFeeInfoVo implements Serializable {

	/**
	 * Stream version for Java serialization; changing it makes previously serialized instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -6112139053841126336L;

	/**
	 * 总费用
	 */
	private BigDecimal totalFee;

	/**
	 * 支付费用
	 */
	private BigDecimal payFee;

	/**
	 * 折扣费用
	 */
	private BigDecimal disFee;

	/**
	 * 优惠券费用
	 */
	private BigDecimal couponFee;

	/**
	 * 欠费费用
	 */
	private BigDecimal arrearFee;

	public BigDecimal getTotalFee() {
		return totalFee;
	}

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

	@Override
	public String toString() {
		// A null amount is written as the text null, because StringBuilder.append(Object) does
		// that for a null reference.
		StringBuilder builder = new StringBuilder();
		builder.append("TotalFeeInfoVo [totalFee=");
		builder.append(totalFee);
		builder.append(", payFee=");
		builder.append(payFee);
		builder.append(", disFee=");
		builder.append(disFee);
		builder.append(", couponFee=");
		builder.append(couponFee);
		builder.append(", arrearFee=");
		builder.append(arrearFee);
		builder.append("]");
		return builder.toString();
	}
	
}
