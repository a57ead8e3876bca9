/*
 * Carries the same nine fields as the AutoRenew domain class, with the same names and types,
 * including id and status, as a serializable value with plain getters and setters. Unlike
 * AutoRenew it declares no toString, so logging an instance prints only the class name and an
 * identity hash.
 */
package com.taltevik.billing.fs.vo;

import java.io.Serializable;

/**
 * No explicit serialVersionUID is declared, so changing the field set alters the computed
 * serialization id.
 */
public class AutoRenewVo implements Serializable {

    /**
     * id and the three Integer fields are boxed and start as null, so callers that unbox them need
     * a null check first.
     */
    private Long id;

    private String pin;

    private String appCode;

    private String serviceCode;

    private String region;

    private String resourceId;

    private Integer renewPeriod;

    private Integer associateResource;

    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public Integer getRenewPeriod() {
        return renewPeriod;
    }

    public void setRenewPeriod(Integer renewPeriod) {
        this.renewPeriod = renewPeriod;
    }

    public Integer getAssociateResource() {
        return associateResource;
    }

    public void setAssociateResource(Integer associateResource) {
        this.associateResource = associateResource;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
