/*
 * Request for an aggregate order: one request id and order number over a list of OrderVo entries,
 * with shared region, order type, operator and time. It is a plain serializable bean; values are
 * stored as given, and toString prints all of them, nested orders included.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class AggregateOrderProtocol implements Serializable {

    private String pin;

    private String requestId;

    private String orderMid;

    private String region;

    /**
     * Integer, so it may be null, unlike the int orderType of each OrderVo.
     */
    private Integer orderType;

    private List<OrderVo> orderList;

    /**
     * 操作人类型: 0 用户, 1 运维, -1 系统
     */
    private int operatorType;

    private String operatorPin;

    private Date time;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public void setOrderType(Integer orderType) {
        this.orderType = orderType;
    }

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public List<OrderVo> getOrderList() {
        return orderList;
    }

    public void setOrderList(List<OrderVo> orderList) {
        this.orderList = orderList;
    }

    public int getOperatorType() {
        return operatorType;
    }

    /**
     * Any int is stored. The default 0 is the user code from the field comment, so an unset
     * operator reads as a user.
     */
    public void setOperatorType(int operatorType) {
        this.operatorType = operatorType;
    }

    public String getOperatorPin() {
        return operatorPin;
    }

    public void setOperatorPin(String operatorPin) {
        this.operatorPin = operatorPin;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Calls toString on each OrderVo in the list, so the output grows with the number of
        // orders.
        return "AggregateOrderProtocol{" +
                "pin='" + pin + '\'' +
                ", requestId='" + requestId + '\'' +
                ", orderMid='" + orderMid + '\'' +
                ", region='" + region + '\'' +
                ", orderType=" + orderType +
                ", orderList=" + orderList +
                ", operatorType=" + operatorType +
                ", operatorPin='" + operatorPin + '\'' +
                ", time=" + time +
                '}';
    }
}
