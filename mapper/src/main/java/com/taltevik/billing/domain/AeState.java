/*
 * Records one resource state entry with its keys, the order and bill it relates to, an operation
 * code and the time the state began. Most fields are primitives, so unset numbers read as 0 rather
 * than null; only the five strings and stateTime can be null. The eleven-argument constructor
 * fills every field except id, which stays 0 until setId is called.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * 资源欠费/过期(A/E)状态，每次状态变化新增一条
 */
public class AeState implements Serializable {

    /**
     * id is a primitive long, so a newly constructed instance reports 0 here until setId assigns a
     * value.
     */
    private long id;

    private String appCode;

    private String serviceCode;

    private String resourceId;

    private String region;

    private String pin;

    private long orderId;

    /** AE 状态，见 AeConst */
    private int state;

    /** 进入该状态的时间 */
    private Date stateTime;

    /** 触发操作，见 AeConst.OP_* */
    private int op;

    private long billId;

    /** 上一条状态记录 id */
    private long prevId;

    public AeState() {
    }

    /**
     * The five String parameters share one type, as do state and op and the three long ids
     * orderId, billId and prevId, so passing two of them in swapped order still compiles and
     * quietly stores them under the wrong fields.
     */
    public AeState(String appCode, String serviceCode, String resourceId, String region, String pin,
            long orderId, int state, Date stateTime, int op, long billId, long prevId) {
        this.appCode = appCode;
        this.serviceCode = serviceCode;
        this.resourceId = resourceId;
        this.region = region;
        this.pin = pin;
        this.orderId = orderId;
        this.state = state;
        // stateTime is stored by reference, so changing the passed Date afterwards also changes
        // this record.
        this.stateTime = stateTime;
        this.op = op;
        this.billId = billId;
        this.prevId = prevId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Date getStateTime() {
        return stateTime;
    }

    public void setStateTime(Date stateTime) {
        this.stateTime = stateTime;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getPrevId() {
        return prevId;
    }

    public void setPrevId(long prevId) {
        this.prevId = prevId;
    }

    @Override
    public String toString() {
        // id is printed first, only the string fields are quoted, and the state and op codes
        // appear as raw integers.
        return "AeState{" +
                "id=" + id +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                ", pin='" + pin + '\'' +
                ", orderId=" + orderId +
                ", state=" + state +
                ", stateTime=" + stateTime +
                ", op=" + op +
                ", billId=" + billId +
                ", prevId=" + prevId +
                '}';
    }
}
