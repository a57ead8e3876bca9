/*
 * Carries filter criteria for querying arrear and expiry state records: a minimum and maximum day
 * count, a list of state codes, and user, region and service filters. It is a plain serializable
 * bean with no validation. Callers decide how a zero day bound, which is also the default, or a
 * null field is treated.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.List;

public class AeQueryParam implements Serializable {

    private int aeDaysMin;
    private int aeDaysMax;

    private List<Integer> aeStates;

    private String pin;
    private String region;
    private String serviceCode;

    public int getAeDaysMin() {
        return aeDaysMin;
    }

    public void setAeDaysMin(int aeDaysMin) {
        this.aeDaysMin = aeDaysMin;
    }

    public int getAeDaysMax() {
        return aeDaysMax;
    }

    public void setAeDaysMax(int aeDaysMax) {
        this.aeDaysMax = aeDaysMax;
    }

    public List<Integer> getAeStates() {
        return aeStates;
    }

    /**
     * Stores the caller's list reference as it is, so later changes to that list show through this
     * object.
     */
    public void setAeStates(List<Integer> aeStates) {
        this.aeStates = aeStates;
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

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    @Override
    public String toString() {
        // A null aeStates prints as NULL, while null string fields print as null through string
        // concatenation.
        return "AeQueryParam{" +
                "aeDaysMin=" + aeDaysMin +
                ", aeDaysMax=" + aeDaysMax +
                ", aeStates='" + (aeStates == null ? "NULL" : aeStates.toString()) + '\'' +
                ", pin='" + pin + '\'' +
                ", region='" + region + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                '}';
    }
}
