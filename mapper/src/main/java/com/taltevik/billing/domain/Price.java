/*
 * Serializable bean for one unit price row: a BigDecimal price keyed by appCode, serviceCode,
 * orderType, region, networkOperator and an alias, plus a status. PriceExample can filter on all
 * of these except alias.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 单价
 */
public class Price implements Serializable {

    /**
     * Row id; PriceExample has no condition on it.
     */
    private Long id;

    private String appCode;

    private String serviceCode;

    /**
     * Same name and Integer type as Order.orderType.
     */
    private Integer orderType;

    private String region;

    /**
     * Same Integer type as Order.networkOperator; PriceExample matches it with
     * andNetworkOperatorEqualTo.
     */
    private Integer networkOperator;

    /** 计费项 */
    private String alias;

    /**
     * Keeps the scale it was set with; nothing here rounds it or checks its sign.
     */
    private BigDecimal price;

    /** 1 有效 */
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

    public Integer getOrderType() {
        return orderType;
    }

    public void setOrderType(Integer orderType) {
        this.orderType = orderType;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getNetworkOperator() {
        return networkOperator;
    }

    public void setNetworkOperator(Integer networkOperator) {
        this.networkOperator = networkOperator;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order, with strings in single quotes, so a null alias
        // shows as alias='null'.
        return "Price{" +
                "id=" + id +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", orderType=" + orderType +
                ", region='" + region + '\'' +
                ", networkOperator=" + networkOperator +
                ", alias='" + alias + '\'' +
                ", price=" + price +
                ", status=" + status +
                '}';
    }
}
