/*
 * Outcome of a compensation for one resource: a success flag and message, plus two amounts held as
 * double. It is a plain bean; an unset flag reads false and unset amounts read 0.0.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class NoneMonthlyOrderCompensationVo implements Serializable {

    private boolean isSuccess;

    private String message;

    private String resourceId;

    /**
     * 单价
     */
    private double orderPrice;

    /**
     * 补偿总额
     */
    private double totalPrice;

    /**
     * The accessors are getIsSuccess and setIsSuccess rather than isSuccess, so JavaBeans
     * introspection names the property isSuccess.
     */
    public boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    /**
     * A double holds decimal amounts as the nearest binary value, so 0.1 is not exact, and totals
     * computed from these values can drift by tiny amounts.
     */
    public void setOrderPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    @Override
    public String toString() {
        return "NoneMonthlyOrderCompensationVo{" +
                "isSuccess=" + isSuccess +
                ", message='" + message + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", orderPrice=" + orderPrice +
                ", totalPrice=" + totalPrice +
                '}';
    }
}
