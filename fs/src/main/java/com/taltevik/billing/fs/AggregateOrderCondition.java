/*
 * Serializable filter for aggregate-order lookups by owner, app, order number, request id and a
 * creation-time window. It is a plain bean with no checks, so any field may stay null.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.Date;

public class AggregateOrderCondition implements Serializable {

    private String pin;

    private String appCode;

    private String orderMid;

    private String requestId;

    /**
     * 创建时间起
     */
    private Date startTime;

    /**
     * 创建时间止
     */
    private Date endTime;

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

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * Nothing ties the start bound to the end bound, and either may be null. The Date instance is
     * stored as given, not copied.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }
}
