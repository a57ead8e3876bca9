/*
 * Serializable carrier for a pin, a guid and the app and service codes, with plain accessors and a
 * toString that prints all four fields in quotes.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class BatchDiscardPreDeductProtocol implements Serializable {

    private String pin;

    private String guid;

    private String appCode;

    private String serviceCode;

    public String getGuid() {
        return guid;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    @Override
    public String toString() {
        // Null fields print as the text null inside the quotes, so an absent value and the literal
        // string null look the same in logs.
        return "BatchDiscardPreDeductProtocol{" +
                "pin='" + pin + '\'' +
                ", guid='" + guid + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                '}';
    }
}
