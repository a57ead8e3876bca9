/*
 * Request to delete one resource under audit. Owner pin, app and service codes and resource id
 * name the resource, while an operation type, operator name and comment record who acted and why.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class AuditResourceDeleteProtocol implements Serializable {

    private String pin;

    private String appCode;

    private String serviceCode;

    private String resourceId;

    /**
     * Integer, so null means no type was given; no type codes are defined here.
     */
    private Integer opType;

    private String operatorName;

    /**
     * Free text stored as given, with no length or content check.
     */
    private String opComment;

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

    public Integer getOpType() {
        return opType;
    }

    public void setOpType(Integer opType) {
        this.opType = opType;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOpComment() {
        return opComment;
    }

    public void setOpComment(String opComment) {
        this.opComment = opComment;
    }

    @Override
    public String toString() {
        // Prints every field, operator name and comment included.
        return "AuditResourceDeleteProtocol{" +
                "pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", opType=" + opType +
                ", operatorName='" + operatorName + '\'' +
                ", opComment='" + opComment + '\'' +
                '}';
    }
}
