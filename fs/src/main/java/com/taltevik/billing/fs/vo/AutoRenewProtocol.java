/*
 * Extends the same five string keys with a renewal period, an associate-resource flag and a list
 * of AssociateAutoRenewProtocol entries, all mutable through plain getters and setters.
 * ASSOCIATE_RESOURCE_YES is the one flag value the class names, and no other value is declared for
 * it. None of the fields is checked, so null keys, a null period or a null list are all accepted.
 */
package com.taltevik.billing.fs.vo;

import java.io.Serializable;
import java.util.List;

public class AutoRenewProtocol implements Serializable {

    /** 关联资源一并自动续费 */
    public static final int ASSOCIATE_RESOURCE_YES = 1;

    private String pin;

    private String appCode;

    private String serviceCode;

    private String region;

    private String resourceId;

    /**
     * 续费周期
     */
    private Integer renewPeriod;

    /**
     * 关联资源是否一并续费
     */
    private Integer associateResource;

    /**
     * The setter stores the caller's list reference without copying it, so later changes the
     * caller makes to that list show through this object; null is accepted and toString prints it
     * as null.
     */
    private List<AssociateAutoRenewProtocol> associateResourceList;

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

    /**
     * The flag is a boxed Integer, so comparing it with ASSOCIATE_RESOURCE_YES using == unboxes it
     * and throws NullPointerException when it is null; check for null or compare with equals.
     */
    public Integer getAssociateResource() {
        return associateResource;
    }

    public void setAssociateResource(Integer associateResource) {
        this.associateResource = associateResource;
    }

    public List<AssociateAutoRenewProtocol> getAssociateResourceList() {
        return associateResourceList;
    }

    public void setAssociateResourceList(List<AssociateAutoRenewProtocol> associateResourceList) {
        this.associateResourceList = associateResourceList;
    }

    @Override
    public String toString() {
        // Only the five strings are quoted; the period and flag print as raw numbers, and the list
        // prints through its own toString.
        return "AutoRenewProtocol{" +
                "pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", region='" + region + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", renewPeriod=" + renewPeriod +
                ", associateResource=" + associateResource +
                ", associateResourceList=" + associateResourceList +
                '}';
    }
}
