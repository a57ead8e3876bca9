/*
 * Flat, serializable bill record for one order: the fee with its formula and period, the unit
 * price and duration behind it, and the order's type, state, formula and creation type. Primitive
 * fields read 0 when never set, while BigDecimal, String and Date fields stay null.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class BillVo2UC implements Serializable {

    /**
     * A long primitive, so it reads 0 when unset and cannot tell a missing order apart from id 0.
     */
    private long orderId;

    private String region;

    /**
     * BigDecimal keeps decimal fees exact, so 8.2 stays 8.2, unlike the double amounts in
     * NoneMonthlyOrderCompensationVo.
     */
    private BigDecimal billFee;

    /**
     * The formula of this bill, kept apart from orderFormula further down.
     */
    private String billFormula;

    private Date billStart;

    private Date billEnd;

    /**
     * 单价
     */
    private BigDecimal hourPrice;

    /**
     * 使用时长
     */
    private long duration;

    /**
     * 订单类型
     */
    private int orderType;

    /**
     * An int status code with no values defined here; it reads 0 when unset.
     */
    private int orderStates;

    private String orderFormula;

    private int createType;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public BigDecimal getBillFee() {
        return billFee;
    }

    public void setBillFee(BigDecimal billFee) {
        this.billFee = billFee;
    }

    public String getBillFormula() {
        return billFormula;
    }

    public void setBillFormula(String billFormula) {
        this.billFormula = billFormula;
    }

    public Date getBillStart() {
        return billStart;
    }

    /**
     * The Date setters store the caller's instance, not a copy, so later changes to it show here.
     */
    public void setBillStart(Date billStart) {
        this.billStart = billStart;
    }

    public Date getBillEnd() {
        return billEnd;
    }

    public void setBillEnd(Date billEnd) {
        this.billEnd = billEnd;
    }

    public BigDecimal getHourPrice() {
        return hourPrice;
    }

    public void setHourPrice(BigDecimal hourPrice) {
        this.hourPrice = hourPrice;
    }

    public long getDuration() {
        return duration;
    }

    /**
     * No unit is fixed here, and any long, negative values included, is stored.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public int getOrderStates() {
        return orderStates;
    }

    public void setOrderStates(int orderStates) {
        this.orderStates = orderStates;
    }

    public String getOrderFormula() {
        return orderFormula;
    }

    public void setOrderFormula(String orderFormula) {
        this.orderFormula = orderFormula;
    }

    public int getCreateType() {
        return createType;
    }

    public void setCreateType(int createType) {
        this.createType = createType;
    }

    @Override
    public String toString() {
        // Prints every field, including both formula strings in full.
        return "BillVo2UC{" +
                "orderId=" + orderId +
                ", region='" + region + '\'' +
                ", billFee=" + billFee +
                ", billFormula='" + billFormula + '\'' +
                ", billStart=" + billStart +
                ", billEnd=" + billEnd +
                ", hourPrice=" + hourPrice +
                ", duration=" + duration +
                ", orderType=" + orderType +
                ", orderStates=" + orderStates +
                ", orderFormula='" + orderFormula + '\'' +
                ", createType=" + createType +
                '}';
    }
}
