/*
 * Holds one order's details: identifiers, type and status, times and fee amounts, plus the order's
 * item lines as OrderItemDetailVo objects. Status, types, times and the modified flag are all kept
 * as strings, unlike OrderDetailVo, which holds the matching values as int, Integer and Date.
 * Every field is read and written through plain accessors with no checks or derived values.
 * toString renders every field on one line, including the nested items.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class OrderDetailResultVo implements Serializable{
	
	private String orderNumber;
	/**
	 * status, orderType, chargeMode and payType are free-form strings, and nothing in this class
	 * restricts their values.
	 */
	private String status;
	private String orderType;
	private String chargeMode;
	private String appName;
	private String appCode;
	private String serviceName;
	private String payType;
	private String selfSupportType;
	private String siteType;
	private String createTime;
	private String payTime;
	/**
	 * Kept as a string here, while OrderDetailVo stores the same flag as an Integer.
	 */
	private String isActualFeeModified;
	/**
	 * Fee amounts are BigDecimal with no default, so an amount that was never set reads as null
	 * rather than zero.
	 */
	private BigDecimal totalFee;
	private BigDecimal actualFee;
	private BigDecimal discountFee;
	private BigDecimal paidFee;
	private BigDecimal favorableFee;
	/**
	 * Stored next to favorableFee as plain text; nothing in this class parses it or checks it
	 * against that amount.
	 */
	private String favorableFeeJson;
	/**
	 * moneyPay and balancePay are independent fields, and no code here keeps their sum equal to
	 * paidFee or actualFee.
	 */
	private BigDecimal moneyPay;
	private BigDecimal balancePay;
	private String  payUrl;

	/**
	 * Null until set. The setter stores the caller's list itself, so later changes to that list
	 * show through this object.
	 */
	private List<OrderItemDetailVo> orderItemDetails;
	public String getOrderNumber() {
		return orderNumber;
	}
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getOrderType() {
		return orderType;
	}
	public void setOrderType(String orderType) {
		this.orderType = orderType;
	}
	public String getChargeMode() {
		return chargeMode;
	}
	public void setChargeMode(String chargeMode) {
		this.chargeMode = chargeMode;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	

	public String getAppCode() {
		return appCode;
	}
	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public String getPayType() {
		return payType;
	}
	public void setPayType(String payType) {
		this.payType = payType;
	}
	public String getSelfSupportType() {
		return selfSupportType;
	}
	public void setSelfSupportType(String selfSupportType) {
		this.selfSupportType = selfSupportType;
	}
	public String getSiteType() {
		return siteType;
	}
	public void setSiteType(String siteType) {
		this.siteType = siteType;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public String getPayTime() {
		return payTime;
	}
	public void setPayTime(String payTime) {
		this.payTime = payTime;
	}
	public String getIsActualFeeModified() {
		return isActualFeeModified;
	}
	public void setIsActualFeeModified(String isActualFeeModified) {
		this.isActualFeeModified = isActualFeeModified;
	}
	public BigDecimal getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(BigDecimal totalFee) {
		this.totalFee = totalFee;
	}
	public BigDecimal getActualFee() {
		return actualFee;
	}
	public void setActualFee(BigDecimal actualFee) {
		this.actualFee = actualFee;
	}
	public BigDecimal getDiscountFee() {
		return discountFee;
	}
	public void setDiscountFee(BigDecimal discountFee) {
		this.discountFee = discountFee;
	}
	public BigDecimal getPaidFee() {
		return paidFee;
	}
	public void setPaidFee(BigDecimal paidFee) {
		this.paidFee = paidFee;
	}
	public BigDecimal getFavorableFee() {
		return favorableFee;
	}
	public void setFavorableFee(BigDecimal favorableFee) {
		this.favorableFee = favorableFee;
	}
	public String getFavorableFeeJson() {
		return favorableFeeJson;
	}
	public void setFavorableFeeJson(String favorableFeeJson) {
		this.favorableFeeJson = favorableFeeJson;
	}
	
	public BigDecimal getMoneyPay() {
		return moneyPay;
	}
	public void setMoneyPay(BigDecimal moneyPay) {
		this.moneyPay = moneyPay;
	}
	public BigDecimal getBalancePay() {
		return balancePay;
	}
	public void setBalancePay(BigDecimal balancePay) {
		this.balancePay = balancePay;
	}
	public String getPayUrl() {
		return payUrl;
	}
	public void setPayUrl(String payUrl) {
		this.payUrl = payUrl;
	}
	/**
	 * Returns the stored list reference, so changes made by the caller alter this object's item
	 * list.
	 */
	public List<OrderItemDetailVo> getOrderItemDetails() {
		return orderItemDetails;
	}
	public void setOrderItemDetails(List<OrderItemDetailVo> orderItemDetails) {
		this.orderItemDetails = orderItemDetails;
	}
	/**
	 * Appends every field in declaration order. A null field appears as the text null, and
	 * orderItemDetails prints through List.toString, which calls each OrderItemDetailVo's
	 * toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OrderDetailResultVo [orderNumber=");
		builder.append(orderNumber);
		builder.append(", status=");
		builder.append(status);
		builder.append(", orderType=");
		builder.append(orderType);
		builder.append(", chargeMode=");
		builder.append(chargeMode);
		builder.append(", appName=");
		builder.append(appName);
		builder.append(", appCode=");
		builder.append(appCode);
		builder.append(", serviceName=");
		builder.append(serviceName);
		builder.append(", payType=");
		builder.append(payType);
		builder.append(", selfSupportType=");
		builder.append(selfSupportType);
		builder.append(", siteType=");
		builder.append(siteType);
		builder.append(", createTime=");
		builder.append(createTime);
		builder.append(", payTime=");
		builder.append(payTime);
		builder.append(", isActualFeeModified=");
		builder.append(isActualFeeModified);
		builder.append(", totalFee=");
		builder.append(totalFee);
		builder.append(", actualFee=");
		builder.append(actualFee);
		builder.append(", discountFee=");
		builder.append(discountFee);
		builder.append(", paidFee=");
		builder.append(paidFee);
		builder.append(", favorableFee=");
		builder.append(favorableFee);
		builder.append(", favorableFeeJson=");
		builder.append(favorableFeeJson);
		builder.append(", moneyPay=");
		builder.append(moneyPay);
		builder.append(", balancePay=");
		builder.append(balancePay);
		builder.append(", payUrl=");
		builder.append(payUrl);
		builder.append(", orderItemDetails=");
		builder.append(orderItemDetails);
		builder.append("]");
		return builder.toString();
	}
	
	
	
	
	
}
