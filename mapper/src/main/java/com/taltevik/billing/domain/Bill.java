/*
 * Holds one bill line tied to an order, by numeric id and by orderMid, and to a resource, with its
 * fee breakdown, discount reference, status, flags, formula text and the usage window from
 * billStart to billEnd. Money fields use BigDecimal, so amounts keep exact decimal digits and
 * scale. Every field is a boxed type, a String or a Date with no initializer, so a new Bill starts
 * with all of them null. toString builds a bracketed, unquoted dump with a StringBuilder.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class Bill implements Serializable {

    /**
     * With the id fixed at 1, a changed field set is not rejected on deserialization: fields
     * missing from this class are dropped, and fields missing from the stream read as null.
     */
    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 订单id
     */
    private Long orderId;

    /**
     * 订单mid
     */
    private String orderMid;

    /**
     * 账单操作类型
     */
    private Integer opType;

    private String pin;

    private String resourceId;

    private String appCode;

    private String serviceCode;

    /**
     * 已结算
     */
    private BigDecimal billFee;

    /**
     * 结算费用(保留两位)
     */
    private BigDecimal billFee2;

    /**
     * 实际费用
     */
    private BigDecimal actualFee;

    /**
     * 实付
     */
    private BigDecimal payFee;

    /**
     * 代金券抵扣
     */
    private BigDecimal couponFee;

    /**
     * 优惠抵扣
     */
    private BigDecimal disFee;

    /**
     * 折扣id
     */
    private Long discountId;

    /**
     * 折扣值(百分比)
     */
    private BigDecimal discountValue;

    /**
     * 账单状态: 1已支付 2未支付 4退款
     */
    private Integer status;

    /**
     * 是否写入EBS
     */
    private Integer ebs;

    /**
     * 计费公式
     */
    private String formula;

    /**
     * 逻辑删除: 0有效
     */
    private Integer logicallyDeleted;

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

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public Integer getOpType() {
        return opType;
    }

    public void setOpType(Integer opType) {
        this.opType = opType;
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

    /**
     * The fee getters return the stored BigDecimal itself; BigDecimal equals also compares scale,
     * so 1.0 and 1.00 are not equal, while compareTo returns 0 for them.
     */
    public BigDecimal getBillFee() {
        return billFee;
    }

    public void setBillFee(BigDecimal billFee) {
        this.billFee = billFee;
    }

    /**
     * setBillFee2 stores whatever scale it is given, and no rounding happens in this class, so a
     * value such as 12.345 stays 12.345 here.
     */
    public BigDecimal getBillFee2() {
        return billFee2;
    }

    public void setBillFee2(BigDecimal billFee2) {
        this.billFee2 = billFee2;
    }

    public BigDecimal getActualFee() {
        return actualFee;
    }

    public void setActualFee(BigDecimal actualFee) {
        this.actualFee = actualFee;
    }

    public BigDecimal getPayFee() {
        return payFee;
    }

    public void setPayFee(BigDecimal payFee) {
        this.payFee = payFee;
    }

    public BigDecimal getCouponFee() {
        return couponFee;
    }

    public void setCouponFee(BigDecimal couponFee) {
        this.couponFee = couponFee;
    }

    public BigDecimal getDisFee() {
        return disFee;
    }

    public void setDisFee(BigDecimal disFee) {
        this.disFee = disFee;
    }

    public Long getDiscountId() {
        return discountId;
    }

    public void setDiscountId(Long discountId) {
        this.discountId = discountId;
    }

    /**
     * No range or scale check is applied, so any sign or precision is accepted.
     */
    public BigDecimal getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    /**
     * The documented codes have no named constants here, and a null status throws
     * NullPointerException when unboxed, for example in a switch.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * ebs is a nullable Integer flag whose values are not declared in this class.
     */
    public Integer getEbs() {
        return ebs;
    }

    public void setEbs(Integer ebs) {
        this.ebs = ebs;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * logicallyDeleted is nullable, so a filter that treats 0 as valid has to decide separately
     * what null means.
     */
    public Integer getLogicallyDeleted() {
        return logicallyDeleted;
    }

    public void setLogicallyDeleted(Integer logicallyDeleted) {
        this.logicallyDeleted = logicallyDeleted;
    }

    /**
     * The five Date fields are held by reference; setters do not copy them, so changing a Date
     * after passing it in changes this Bill.
     */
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

    public Date getBillStart() {
        return billStart;
    }

    public void setBillStart(Date billStart) {
        this.billStart = billStart;
    }

    /**
     * billStart and billEnd are not checked against each other, so an end before the start is
     * accepted.
     */
    public Date getBillEnd() {
        return billEnd;
    }

    public void setBillEnd(Date billEnd) {
        this.billEnd = billEnd;
    }

    @Override
    public String toString() {
        // Unlike the quoted toString of the neighbouring classes, strings here are not quoted, so
        // a null prints as null; BigDecimal values print through BigDecimal.toString, which can
        // use exponent form, for example 1E+3.
        StringBuilder builder = new StringBuilder();
        builder.append("Bill [id=").append(id);
        builder.append(", orderId=").append(orderId);
        builder.append(", orderMid=").append(orderMid);
        builder.append(", opType=").append(opType);
        builder.append(", pin=").append(pin);
        builder.append(", resourceId=").append(resourceId);
        builder.append(", appCode=").append(appCode);
        builder.append(", serviceCode=").append(serviceCode);
        builder.append(", billFee=").append(billFee);
        builder.append(", billFee2=").append(billFee2);
        builder.append(", actualFee=").append(actualFee);
        builder.append(", payFee=").append(payFee);
        builder.append(", couponFee=").append(couponFee);
        builder.append(", disFee=").append(disFee);
        builder.append(", discountId=").append(discountId);
        builder.append(", discountValue=").append(discountValue);
        builder.append(", status=").append(status);
        builder.append(", ebs=").append(ebs);
        builder.append(", formula=").append(formula);
        builder.append(", logicallyDeleted=").append(logicallyDeleted);
        builder.append(", createTime=").append(createTime);
        builder.append(", updateTime=").append(updateTime);
        builder.append(", settlementTime=").append(settlementTime);
        builder.append(", billStart=").append(billStart);
        builder.append(", billEnd=").append(billEnd);
        builder.append("]");
        return builder.toString();
    }
}
