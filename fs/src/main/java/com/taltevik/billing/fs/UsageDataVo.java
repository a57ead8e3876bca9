/*
 * Serializable record of one usage reading: the request id it came with, the amount and its unit;
 * toString quotes the two strings for logs.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;

public class UsageDataVo implements Serializable{

    /**
     * 这次拉取到用量记录的requestId
     */
    private String requestId;
    /**
     * 用量（默认为0）
     */
    private BigDecimal usageValue = BigDecimal.ZERO;
    /**
     * 用量单位
     */
    private String usageUnit;


    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public BigDecimal getUsageValue() {
        return usageValue;
    }

    /**
     * Accepts null, which replaces the zero default, so once this has been called a reader cannot
     * assume getUsageValue returns a non-null value.
     */
    public void setUsageValue(BigDecimal usageValue) {
        this.usageValue = usageValue;
    }

    public String getUsageUnit() {
        return usageUnit;
    }

    public void setUsageUnit(String usageUnit) {
        this.usageUnit = usageUnit;
    }

    @Override
    public String toString() {
        return "UsageDataVo{" +
                "requestId='" + requestId + '\'' +
                ", usageValue=" + usageValue +
                ", usageUnit='" + usageUnit + '\'' +
                '}';
    }
}
