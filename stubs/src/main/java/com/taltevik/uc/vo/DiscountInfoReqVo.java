// Stand-in for the user center's discount query (com.taltevik.uc.vo); not the real client.
package com.taltevik.uc.vo;

import com.taltevik.uc.beans.OrderTypeEnum;

import java.io.Serializable;

/**
 * 折扣查询条件
 */
public class DiscountInfoReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pin;

    private String appCode;

    private String serviceCode;

    private OrderTypeEnum orderType;

    /** 包年包月的月数 */
    private Integer billPeriod;

    private String region;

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

    public OrderTypeEnum getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderTypeEnum orderType) {
        this.orderType = orderType;
    }

    public Integer getBillPeriod() {
        return billPeriod;
    }

    public void setBillPeriod(Integer billPeriod) {
        this.billPeriod = billPeriod;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String toString() {
        return "DiscountInfoReqVo{" +
                "pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", orderType=" + orderType +
                ", billPeriod=" + billPeriod +
                ", region='" + region + '\'' +
                '}';
    }
}
