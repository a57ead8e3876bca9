/*
 * One order line of an aggregate order, and the element type of AggregateOrderProtocol.orderList.
 * It names the owner and the resource, where and how the resource is ordered, and its order
 * number, task id and guid. It also holds the billing formula as JSON text, the spec formula as
 * Formula pairs, coupons and discount, and a nullable flag for whether the resource was built. It
 * is a plain bean whose setters store what they are given.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class OrderVo implements Serializable {

    private String pin;

    private String appCode;

    private String serviceCode;

    private String resourceId;

    private String region;

    /**
     * An int code. The example seeds prices with network_operator 2 and passes
     * Constant.NETWORK_BGP.
     */
    private int networkOperator;

    /**
     * An int that reads 0 when unset, while AggregateOrderProtocol keeps orderType as a nullable
     * Integer.
     */
    private int orderType;

    private String orderMid;

    private String taskId;

    private String guid;

    /**
     * 计费公式(JSON)
     */
    private String billingFormula;

    /**
     * 规格公式
     */
    private List<Formula> formula;

    /**
     * A single String here, unlike the List<String> coupons in OrderProtocol; no separator format
     * is defined here.
     */
    private String coupons;

    private Long discountId;

    /**
     * BigDecimal here but Double in OrderProtocol, so a value converted from a Double carries its
     * binary rounding along.
     */
    private BigDecimal discountValue;

    /**
     * 资源是否创建成功
     */
    private Boolean isResouceBuildSuccess;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getNetworkOperator() {
        return networkOperator;
    }

    public void setNetworkOperator(int networkOperator) {
        this.networkOperator = networkOperator;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getBillingFormula() {
        return billingFormula;
    }

    /**
     * Stored as text; nothing here parses or checks the JSON.
     */
    public void setBillingFormula(String billingFormula) {
        this.billingFormula = billingFormula;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Formula> getFormula() {
        return formula;
    }

    public void setFormula(List<Formula> formula) {
        this.formula = formula;
    }

    public String getCoupons() {
        return coupons;
    }

    public void setCoupons(String coupons) {
        this.coupons = coupons;
    }

    public Long getDiscountId() {
        return discountId;
    }

    public void setDiscountId(Long discountId) {
        this.discountId = discountId;
    }

    public BigDecimal getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    /**
     * A Boolean, so it can be null as well as true or false. The accessor names keep the field's
     * spelling.
     */
    public Boolean getIsResouceBuildSuccess() {
        return isResouceBuildSuccess;
    }

    public void setIsResouceBuildSuccess(Boolean isResouceBuildSuccess) {
        this.isResouceBuildSuccess = isResouceBuildSuccess;
    }

    @Override
    public String toString() {
        // Prints billingFormula as raw JSON text and prints the formula list through
        // Formula.toString.
        return "OrderVo{" +
                "pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                ", networkOperator=" + networkOperator +
                ", orderType=" + orderType +
                ", orderMid='" + orderMid + '\'' +
                ", taskId='" + taskId + '\'' +
                ", guid='" + guid + '\'' +
                ", billingFormula='" + billingFormula + '\'' +
                ", formula=" + formula +
                ", coupons='" + coupons + '\'' +
                ", discountId=" + discountId +
                ", discountValue=" + discountValue +
                ", isResouceBuildSuccess=" + isResouceBuildSuccess +
                '}';
    }
}
