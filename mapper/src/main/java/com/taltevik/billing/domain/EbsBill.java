/*
 * Bean linking an order to a bill, with both amounts held as BigDecimal so their scale is kept and
 * no rounding happens here; it has no id field of its own.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class EbsBill implements Serializable {

    /**
     * Fixed serialization id, so serialized instances stay readable after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 账单id
     */
    private Long parentId;

    /**
     * 订单id
     */
    private Long orderId;

    /**
     * 订单类型
     */
    private Integer orderType;

    /**
     * 分摊金额
     */
    private BigDecimal separateAmount;

    /**
     * 账单实付总额
     */
    private BigDecimal totalAmount;

    /**
     * 入账日期
     */
    private Date chargeDate;

    private String org;

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public void setOrderType(Integer orderType) {
        this.orderType = orderType;
    }

    /**
     * Returns the held BigDecimal itself; BigDecimal is immutable, so callers cannot change the
     * amount through it.
     */
    public BigDecimal getSeparateAmount() {
        return separateAmount;
    }

    public void setSeparateAmount(BigDecimal separateAmount) {
        this.separateAmount = separateAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Date getChargeDate() {
        return chargeDate;
    }

    public void setChargeDate(Date chargeDate) {
        this.chargeDate = chargeDate;
    }

    /**
     * Stored and returned as given, with no checks; toString prints it last.
     */
    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    @Override
    public String toString() {
        // Uses square brackets rather than the brace style of the other beans, and prints the
        // amounts through BigDecimal.toString, so their scale shows as stored.
        StringBuilder builder = new StringBuilder();
        builder.append("EbsBill [parentId=").append(parentId);
        builder.append(", orderId=").append(orderId);
        builder.append(", orderType=").append(orderType);
        builder.append(", separateAmount=").append(separateAmount);
        builder.append(", totalAmount=").append(totalAmount);
        builder.append(", chargeDate=").append(chargeDate);
        builder.append(", org=").append(org);
        builder.append("]");
        return builder.toString();
    }
}
