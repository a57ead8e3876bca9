/*
 * Holds one bill for a user's resource and order. It records the amounts paid, settled, discounted
 * and covered by coupons, the usage window and price, the order type and state, and the arrears
 * details. The constructor gives most money fields a zero starting value and stamps creation and
 * update times, while hourPrice, arrears and actualFee stay null until set. toString prints every
 * field in one bracketed line.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class BillVo implements Serializable {

    private long id;

    private String pin;

    private String resourceId;

    /**
     * Stored as a long; both setOrderId overloads write here, so an int id is widened without
     * loss.
     */
    private long orderId;


    private String appCode;

    private String serviceCode;

    /**
     * 实付
     */
    private BigDecimal payFee;

    /**
     * 已结算
     */
    private BigDecimal billFee;

    /**
     * 优惠抵扣
     */
    private BigDecimal disFee;
    /**
     * 代金券抵扣
     */
    private BigDecimal couponFee;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 结算时间
     */
    private Date settlementTime;

    /**
     * 开始使用时间
     */
    private Date billStart;

    /**
     * 结束使用时间
     */
    private Date billEnd;

    private int status;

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
     * With no setter call, arrearsStatus reads false and arrears reads null, since neither is
     * touched by the constructor.
     */
    private boolean arrearsStatus;

    private BigDecimal arrears;

    private int orderStates;

    private String orderFormula;

    private int createType;


    /**
     * 补缴时的原始结算费用
     */
    private BigDecimal billFee2;

    /**
     * 实际费用
     */
    private BigDecimal actualFee;

    /**
     * Starting payFee, billFee, disFee, couponFee and billFee2 at BigDecimal.ZERO lets calls such
     * as add or compareTo work on a fresh bill without a null check.
     */
    public BillVo() {
        payFee =  BigDecimal.ZERO;
        billFee = BigDecimal.ZERO;
        disFee = BigDecimal.ZERO;
        couponFee = BigDecimal.ZERO;
        // 补缴原始计算的费用默认为0
        billFee2 = BigDecimal.ZERO;

        // Two separate new Date calls can differ by a millisecond, so createTime and updateTime
        // are not guaranteed to be equal on a fresh bill.
        createTime = new Date();
        updateTime = new Date();
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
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

    public BigDecimal getPayFee() {
        return payFee;
    }

    /**
     * Setters store whatever is passed, including null, so they can replace the zero defaults from
     * the constructor.
     */
    public void setPayFee(BigDecimal payFee) {
        this.payFee = payFee;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Date getSettlementTime() {
        return settlementTime;
    }

    public void setSettlementTime(Date settlementTime) {
        this.settlementTime = settlementTime;
    }

    public long getOrderId() {
        return orderId;
    }

    /**
     * Java picks this overload for an int argument and widens the value to long, giving the same
     * stored result as the long overload.
     */
    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public BigDecimal getBillFee() {
        return billFee;
    }

    public void setBillFee(BigDecimal billFee) {
        this.billFee = billFee;
    }

    public BigDecimal getDisFee() {
        return disFee;
    }

    public void setDisFee(BigDecimal disFee) {
        this.disFee = disFee;
    }

    public BigDecimal getCouponFee() {
        return couponFee;
    }

    public void setCouponFee(BigDecimal couponFee) {
        this.couponFee = couponFee;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getBillStart() {
        return billStart;
    }

    public void setBillStart(Date billStart) {
        this.billStart = billStart;
    }

    public Date getBillEnd() {
        return billEnd;
    }

    public void setBillEnd(Date billEnd) {
        this.billEnd = billEnd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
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

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    /**
     * The is prefix on a boolean accessor follows the JavaBeans convention, so bean tools see the
     * property as arrearsStatus.
     */
    public boolean isArrearsStatus() {
        return arrearsStatus;
    }

    public void setArrearsStatus(boolean arrearsStatus) {
        this.arrearsStatus = arrearsStatus;
    }

    public BigDecimal getArrears() {
        return arrears;
    }

    public void setArrears(BigDecimal arrears) {
        this.arrears = arrears;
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


    public BigDecimal getBillFee2() {
        return billFee2;
    }

    public void setBillFee2(BigDecimal billFee2) {
        this.billFee2 = billFee2;
    }

    /**
     * Returns null on a fresh bill, unlike the fee getters, because the constructor leaves
     * actualFee unset.
     */
    public BigDecimal getActualFee() {
        return actualFee;
    }

    public void setActualFee(BigDecimal actualFee) {
        this.actualFee = actualFee;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Every field is appended, BigDecimal values through their own toString. A zero fee shows
        // as 0, and an unset hourPrice, arrears or actualFee shows as null.
        builder.append("BillVo [id=").append(id).append(", pin=").append(pin)
                .append(", resourceId=").append(resourceId).append(", orderId=").append(orderId).append(", appCode=")
                .append(appCode).append(", serviceCode=").append(serviceCode).append(", payFee=").append(payFee)
                .append(", billFee=").append(billFee).append(", disFee=").append(disFee).append(", couponFee=")
                .append(couponFee).append(", createTime=").append(createTime).append(", updateTime=").append(updateTime)
                .append(", settlementTime=").append(settlementTime).append(", billStart=").append(billStart)
                .append(", billEnd=").append(billEnd).append(", status=").append(status).append(", hourPrice=")
                .append(hourPrice).append(", duration=").append(duration).append(", orderType=").append(orderType)
                .append(", arrearsStatus=").append(arrearsStatus).append(", arrears=").append(arrears)
                .append(", orderStates=").append(orderStates).append(", orderFormula=").append(orderFormula)
                .append(", createType=").append(createType).append(", billFee2=").append(billFee2)
                .append(", actualFee=").append(actualFee).append("]");
        return builder.toString();
    }
}
