/*
 * Row tying one flavor code of an app and service to a JSON string of configuration items, with an
 * id and a status code. It is a plain serializable bean whose setters store values as given.
 */
package com.taltevik.billing.fs.model;

import java.io.Serializable;

/**
 * 规格与配置项的映射
 */
public class FlavorMapping implements Serializable {

    /**
     * A Long, so a row not yet given an id can hold null.
     */
    private Long id;

    private String appCode;

    private String serviceCode;

    private String flavorCode;

    /** 规格对应的配置项 JSON */
    private String mapping;

    /** 0 有效 */
    private Integer status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getFlavorCode() {
        return flavorCode;
    }

    public void setFlavorCode(String flavorCode) {
        this.flavorCode = flavorCode;
    }

    public String getMapping() {
        return mapping;
    }

    /**
     * Stored as raw text; nothing here parses or checks the JSON.
     */
    public void setMapping(String mapping) {
        this.mapping = mapping;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints the mapping JSON inline in full.
        return "FlavorMapping{" +
                "id=" + id +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", flavorCode='" + flavorCode + '\'' +
                ", mapping='" + mapping + '\'' +
                ", status=" + status +
                '}';
    }
}
