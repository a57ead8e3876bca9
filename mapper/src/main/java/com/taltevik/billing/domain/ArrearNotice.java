/*
 * Holds one notification entry for a resource: its keys, the state code and time, the bill
 * element, arrear and expiry times, the related order and bill ids, and a send flag. Every field
 * is a boxed type, a String or a Date with no initializer, so any of them, including id and the
 * flags, is null until it is set. There is no validation, so dates out of order or unknown codes
 * are accepted.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 欠费/过期通知记录
 */
public class ArrearNotice implements Serializable {

    /**
     * id stays null on a new instance until setId is called, unlike AeState, whose primitive id
     * defaults to 0.
     */
    private Long id;

    private String pin;

    private String appCode;

    private String serviceCode;

    private String resourceId;

    private String region;

    /** 通知时的AE状态 */
    private Integer state;

    /**
     * The four Date fields are mutable and held by reference; the setters do not copy them, so
     * changing a Date after setting it changes this record too.
     */
    private Date stateTime;

    /** 账单计费项 */
    private String billElement;

    /** 欠费开始时间 */
    private Date arrearTime;

    /** 到期时间 */
    private Date expireTime;

    /**
     * orderId and billId are boxed Longs; comparing two of them with == compares references and is
     * reliable only inside the Long cache range of -128 to 127, so use equals.
     */
    private Long orderId;

    private Long billId;

    /** 0 未发送, 1 已发送 */
    private Integer isSend;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Date getStateTime() {
        return stateTime;
    }

    public void setStateTime(Date stateTime) {
        this.stateTime = stateTime;
    }

    public String getBillElement() {
        return billElement;
    }

    public void setBillElement(String billElement) {
        this.billElement = billElement;
    }

    public Date getArrearTime() {
        return arrearTime;
    }

    public void setArrearTime(Date arrearTime) {
        this.arrearTime = arrearTime;
    }

    public Date getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(Date expireTime) {
        this.expireTime = expireTime;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    /**
     * Unboxing a null isSend, for example in an int comparison, throws NullPointerException.
     */
    public Integer getIsSend() {
        return isSend;
    }

    public void setIsSend(Integer isSend) {
        this.isSend = isSend;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, strings quoted, with Dates rendered by Date.toString
        // in the JVM default time zone.
        return "ArrearNotice{" +
                "id=" + id +
                ", pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                ", state=" + state +
                ", stateTime=" + stateTime +
                ", billElement='" + billElement + '\'' +
                ", arrearTime=" + arrearTime +
                ", expireTime=" + expireTime +
                ", orderId=" + orderId +
                ", billId=" + billId +
                ", isSend=" + isSend +
                '}';
    }
}
