/*
 * Logs one processing attempt for an auto-renew setting, linked to it through autoRenewId and to
 * the renewal order through orderId, and carries the resource keys, period, a result status, a
 * free-text message and a creation time. Because the keys and period are stored on the record
 * itself, later changes to the linked setting do not alter them in this object.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 自动续费处理记录
 */
public class AutoRenewProcessRecord implements Serializable {

    /**
     * Every field is a reference type with no initializer, so a new instance starts with all of
     * them null, including createTime.
     */
    private Long id;

    /** 对应的自动续费设置 id */
    private Long autoRenewId;

    private String pin;

    private String appCode;

    private String serviceCode;

    private String region;

    private String resourceId;

    private Integer renewPeriod;

    /** 续费订单 id */
    private Long orderId;

    /** 处理结果 */
    private Integer status;

    private String message;

    /**
     * createTime is a mutable Date held by reference; the setter does not copy it.
     */
    private Date createTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getAutoRenewId() {
        return autoRenewId;
    }

    public void setAutoRenewId(Long autoRenewId) {
        this.autoRenewId = autoRenewId;
    }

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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Integer getRenewPeriod() {
        return renewPeriod;
    }

    public void setRenewPeriod(Integer renewPeriod) {
        this.renewPeriod = renewPeriod;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    /**
     * The status values are not listed in this class, and unboxing a null status throws
     * NullPointerException.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // message and the five keys are quoted, so a null message prints as 'null'; Dates print in
        // the JVM default time zone.
        return "AutoRenewProcessRecord{" +
                "id=" + id +
                ", autoRenewId=" + autoRenewId +
                ", pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", region='" + region + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", renewPeriod=" + renewPeriod +
                ", orderId=" + orderId +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", createTime=" + createTime +
                '}';
    }
}
