/*
 * Holds five string keys (pin, appCode, serviceCode, region and resourceId) as a mutable,
 * serializable value with plain getters and setters; no field is validated, so any of them may be
 * null or empty.
 */
package com.taltevik.billing.fs.vo;

import java.io.Serializable;

/**
 * No explicit serialVersionUID is declared, so the JVM derives one from the class shape; adding or
 * removing a field changes that id and stops older serialized instances from being read back.
 */
public class AutoRenewCondition implements Serializable {

    private String pin;

    private String appCode;

    private String serviceCode;

    private String region;

    private String resourceId;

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

    @Override
    public String toString() {
        // Every field is wrapped in single quotes, so a null field prints as 'null' and looks the
        // same as the text "null".
        return "AutoRenewCondition{" +
                "pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", region='" + region + '\'' +
                ", resourceId='" + resourceId + '\'' +
                '}';
    }
}
