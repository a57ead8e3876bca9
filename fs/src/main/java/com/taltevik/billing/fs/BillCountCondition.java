/*
 * Filter for counting bills of one user and service, with two independent time windows: one on
 * business time and one on billing time. It is a plain bean with no checks, and unset fields stay
 * null.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.Date;

public class BillCountCondition implements Serializable {

    private String pin;

    private String serviceCode;

    /**
     * Business-time window, separate from billStart/billEnd below; each bound may be null.
     */
    private Date bizStartTime;

    private Date bizEndTime;

    /**
     * 结算时间起
     */
    private Date billStart;

    /**
     * 结算时间止
     */
    private Date billEnd;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public Date getBizStartTime() {
        return bizStartTime;
    }

    public void setBizStartTime(Date bizStartTime) {
        this.bizStartTime = bizStartTime;
    }

    public Date getBizEndTime() {
        return bizEndTime;
    }

    public void setBizEndTime(Date bizEndTime) {
        this.bizEndTime = bizEndTime;
    }

    public Date getBillStart() {
        return billStart;
    }

    /**
     * Date instances are stored as given, not copied, so later changes by the caller show through
     * here.
     */
    public void setBillStart(Date billStart) {
        this.billStart = billStart;
    }

    public Date getBillEnd() {
        return billEnd;
    }

    public void setBillEnd(Date billEnd) {
        this.billEnd = billEnd;
    }
}
