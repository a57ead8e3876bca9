// Stand-in for the user center's pre-occupation request (com.taltevik.uc.fs); not the real client.
package com.taltevik.uc.fs;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 预占款请求：某用户为某订单预占的金额
 */
public class OccupiedProtocal implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pin;

    private String guid;

    private String appCode;

    private String serviceCode;

    private BigDecimal amount;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    @Override
    public String toString() {
        return "OccupiedProtocal{" +
                "pin='" + pin + '\'' +
                ", guid='" + guid + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", amount=" + amount +
                '}';
    }
}
