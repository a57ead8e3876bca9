/*
 * Holds one usage reading for a resource over startTime to endTime, keyed by resourceId, appCode,
 * serviceCode, orderMid, pin and region, with the measured value, its unit, pull and update times,
 * and a processing state. The amount is a BigDecimal and its unit a separate free-text string, and
 * nothing here converts between units. State changes are not enforced: setState accepts any
 * Integer, including null.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 资源日用量
 */
public class DailyUsageData implements Serializable {

    /**
     * Every field is a reference type with no initializer, so a new instance starts with all
     * fields null.
     */
    private Long id;

    private String resourceId;

    private String appCode;

    private String serviceCode;

    private String orderMid;

    private String pin;

    private String region;

    /**
     * startTime and endTime are not checked against each other, and both Dates are held by
     * reference without copying.
     */
    private Date startTime;

    private Date endTime;

    /** 拉取时间 */
    private Date pullTime;

    private Date updateTime;

    /**
     * usageValue keeps its scale; BigDecimal equals treats 5.0 and 5.00 as different, so compare
     * readings with compareTo.
     */
    private BigDecimal usageValue;

    private String usageUnit;

    /** 1 已拉取, 2 已出账 */
    private Integer state;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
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

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getPullTime() {
        return pullTime;
    }

    public void setPullTime(Date pullTime) {
        this.pullTime = pullTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public BigDecimal getUsageValue() {
        return usageValue;
    }

    public void setUsageValue(BigDecimal usageValue) {
        this.usageValue = usageValue;
    }

    public String getUsageUnit() {
        return usageUnit;
    }

    public void setUsageUnit(String usageUnit) {
        this.usageUnit = usageUnit;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    @Override
    public String toString() {
        // The seven String fields are quoted, and Dates print in the JVM default time zone.
        return "DailyUsageData{" +
                "id=" + id +
                ", resourceId='" + resourceId + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", orderMid='" + orderMid + '\'' +
                ", pin='" + pin + '\'' +
                ", region='" + region + '\'' +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", pullTime=" + pullTime +
                ", updateTime=" + updateTime +
                ", usageValue=" + usageValue +
                ", usageUnit='" + usageUnit + '\'' +
                ", state=" + state +
                '}';
    }
}
