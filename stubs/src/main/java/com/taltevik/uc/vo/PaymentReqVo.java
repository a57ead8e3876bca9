// Stand-in for the user center's deduction request (com.taltevik.uc.vo); not the real client.
package com.taltevik.uc.vo;

import com.taltevik.uc.beans.OrderTypeEnum;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 扣费请求
 */
public class PaymentReqVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pin;

    private String serviceCode;

    private String appCode;

    private BigDecimal totalFee;

    private String orderNumber;

    private OrderTypeEnum orderType;

    /** 账单号 */
    private String billNumber;

    private String resourceId;

    public PaymentReqVo() {
    }

    public PaymentReqVo(String pin, String serviceCode, String appCode, BigDecimal totalFee, String orderNumber,
            OrderTypeEnum orderType, String billNumber, String resourceId) {
        this.pin = pin;
        this.serviceCode = serviceCode;
        this.appCode = appCode;
        this.totalFee = totalFee;
        this.orderNumber = orderNumber;
        this.orderType = orderType;
        this.billNumber = billNumber;
        this.resourceId = resourceId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public BigDecimal getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(BigDecimal totalFee) {
        this.totalFee = totalFee;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public OrderTypeEnum getOrderType() {
        return orderType;
    }

    public void setOrderType(OrderTypeEnum orderType) {
        this.orderType = orderType;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "PaymentReqVo{" +
                "pin='" + pin + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", appCode='" + appCode + '\'' +
                ", totalFee=" + totalFee +
                ", orderNumber='" + orderNumber + '\'' +
                ", orderType=" + orderType +
                ", billNumber='" + billNumber + '\'' +
                ", resourceId='" + resourceId + '\'' +
                '}';
    }
}
