/*
 * Holds the app code, service code and status that match FlavorMapping's fields of the same names.
 * It is a plain bean, and any field may stay null.
 */
package com.taltevik.billing.fs.condition;

import java.io.Serializable;

/**
 * 规格映射查询条件
 */
public class QueryFlavorMappingCondition implements Serializable {

    private String appCode;

    private String serviceCode;

    /**
     * An Integer like FlavorMapping.status, whose comment marks 0 as valid; null leaves it unset.
     */
    private Integer status;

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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "QueryFlavorMappingCondition{" +
                "appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", status=" + status +
                '}';
    }
}
