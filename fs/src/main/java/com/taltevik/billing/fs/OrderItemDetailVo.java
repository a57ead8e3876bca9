/*
 * Describes one line item of an order. It holds a price snapshot, quantity, unit and charge
 * duration, fees, service and site, status, and three ExtraInfoVo lists labelled before, after and
 * current. Dates here are strings, and unlike the other value objects in this package the class
 * does not implement Serializable. Only accessors and a toString over every field are defined.
 */
package com.taltevik.billing.fs;

import java.math.BigDecimal;
import java.util.List;

public class OrderItemDetailVo {

	/**
	 * Stored as the given text; nothing in this class parses or validates it.
	 */
	private String priceSnapshot;
	/**
	 * The three lists are independent. Nothing here keeps extraInfo consistent with the
	 * before/after pair, and each setter stores the caller's list reference itself.
	 */
	private List<ExtraInfoVo> extraInfoBefore;
	private List<ExtraInfoVo> extraInfoAfter;
	private List<ExtraInfoVo> extraInfo;
	/**
	 * actualFee and allActualFee are separate fields, and neither is computed from quantity or
	 * from the other here.
	 */
	private BigDecimal actualFee;
	/**
	 * A primitive int, so an unset quantity is 0, while chargeDuration and status are boxed and
	 * start as null.
	 */
	private int quantity;
	/**
	 * The expiry dates are plain strings with no parsing, format check or ordering check between
	 * before and after.
	 */
	private String expireDateBefore;
	private String expireDateAfter;
	private String unit;
	private Integer chargeDuration;
	private String chargeMode;
	private BigDecimal totalFee;
	private String  serviceName;
	private String siteType;
	private String createTime;
	private Integer status;
	private String itemId;
	/**
	 * A single string here, whereas OrderDetailVo holds its formula as a List of Formula.
	 */
	private String formula;
	private BigDecimal allActualFee;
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
	public String getPriceSnapshot() {
		return priceSnapshot;
	}
	public void setPriceSnapshot(String priceSnapshot) {
		this.priceSnapshot = priceSnapshot;
	}
	public List<ExtraInfoVo> getExtraInfoBefore() {
		return extraInfoBefore;
	}
	public void setExtraInfoBefore(List<ExtraInfoVo> extraInfoBefore) {
		this.extraInfoBefore = extraInfoBefore;
	}
	public List<ExtraInfoVo> getExtraInfoAfter() {
		return extraInfoAfter;
	}
	public void setExtraInfoAfter(List<ExtraInfoVo> extraInfoAfter) {
		this.extraInfoAfter = extraInfoAfter;
	}
	public List<ExtraInfoVo> getExtraInfo() {
		return extraInfo;
	}
	public void setExtraInfo(List<ExtraInfoVo> extraInfo) {
		this.extraInfo = extraInfo;
	}
	public BigDecimal getActualFee() {
		return actualFee;
	}
	public void setActualFee(BigDecimal actualFee) {
		this.actualFee = actualFee;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	public String getExpireDateBefore() {
		return expireDateBefore;
	}
	public void setExpireDateBefore(String expireDateBefore) {
		this.expireDateBefore = expireDateBefore;
	}
	public String getExpireDateAfter() {
		return expireDateAfter;
	}
	public void setExpireDateAfter(String expireDateAfter) {
		this.expireDateAfter = expireDateAfter;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public Integer getChargeDuration() {
		return chargeDuration;
	}
	public void setChargeDuration(Integer chargeDuration) {
		this.chargeDuration = chargeDuration;
	}
	public String getChargeMode() {
		return chargeMode;
	}
	public void setChargeMode(String chargeMode) {
		this.chargeMode = chargeMode;
	}
	public BigDecimal getTotalFee() {
		return totalFee;
	}
	public void setTotalFee(BigDecimal totalFee) {
		this.totalFee = totalFee;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public BigDecimal getAllActualFee() {
		return allActualFee;
	}
	public void setAllActualFee(BigDecimal allActualFee) {
		this.allActualFee = allActualFee;
	}
	/**
	 * Appends every field in declaration order. The ExtraInfoVo lists print through List.toString,
	 * and null fields appear as the text null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("OrderItemDetailVo [priceSnapshot=");
		builder.append(priceSnapshot);
		builder.append(", extraInfoBefore=");
		builder.append(extraInfoBefore);
		builder.append(", extraInfoAfter=");
		builder.append(extraInfoAfter);
		builder.append(", extraInfo=");
		builder.append(extraInfo);
		builder.append(", actualFee=");
		builder.append(actualFee);
		builder.append(", quantity=");
		builder.append(quantity);
		builder.append(", expireDateBefore=");
		builder.append(expireDateBefore);
		builder.append(", expireDateAfter=");
		builder.append(expireDateAfter);
		builder.append(", unit=");
		builder.append(unit);
		builder.append(", chargeDuration=");
		builder.append(chargeDuration);
		builder.append(", chargeMode=");
		builder.append(chargeMode);
		builder.append(", totalFee=");
		builder.append(totalFee);
		builder.append(", serviceName=");
		builder.append(serviceName);
		builder.append(", siteType=");
		builder.append(siteType);
		builder.append(", createTime=");
		builder.append(createTime);
		builder.append(", status=");
		builder.append(status);
		builder.append(", itemId=");
		builder.append(itemId);
		builder.append(", formula=");
		builder.append(formula);
		builder.append(", allActualFee=");
		builder.append(allActualFee);
		builder.append("]");
		return builder.toString();
	}

	
		
}
