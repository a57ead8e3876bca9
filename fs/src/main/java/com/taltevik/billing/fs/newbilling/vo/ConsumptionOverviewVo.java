/*
 * Serializable consumption summary for one pin over a time window: a total bill amount, its split
 * into cash, balance, coupon and arrears, and per-product breakdowns. The breakdowns come in two
 * shapes, a String-keyed map and a list, both holding ConsumptionProductVo and both null until
 * set. Nothing here keeps them consistent with each other or with the totals. The amounts start at
 * BigDecimal.ZERO, while the pin and the two dates start null.
 */
package com.taltevik.billing.fs.newbilling.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 用户消费汇总数据
 *
 * <p/>
 * 包名: com.taltevik.billing.fs.newbilling.vo
 * 文件名: ConsumptionOverviewVo.java
 * </p>
 */
public class ConsumptionOverviewVo implements Serializable {

    /**
     * Stream version for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 3220995845089472676L;

    private String pin;
    /**
     * 同步开始时间
     */
    private Date startTime;

    /**
     * 同步结束时间
     */
    private Date endTime;

    /**
     * 账单金额
     */
    private BigDecimal actualFee = BigDecimal.ZERO;

    /**
     * 现金支付实付金额
     */
    private BigDecimal cashPayFee = BigDecimal.ZERO;

    /**
     * 余额抵扣金额
     */
    private BigDecimal balancePayFee = BigDecimal.ZERO;

    /**
     * 优惠券抵扣金额
     */
    private BigDecimal cashCouponPayFee = BigDecimal.ZERO;

    /**
     * 欠费金额
     */
    private BigDecimal arrearFee = BigDecimal.ZERO;


    /**
     * Product summaries keyed by String. The setter stores the caller's map reference itself, so
     * later changes to that map show through the getter.
     */
    private Map<String, ConsumptionProductVo> consumptionList;

    /**
     * List form of the product summaries, kept in a separate field from the map, so filling one
     * leaves the other null.
     */
    private List<ConsumptionProductVo> consumptionProductVoList;


    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public Date getStartTime() {
        return startTime;
    }

    /**
     * The dates are stored as given, with no check that startTime comes before endTime. Date is
     * mutable, so the caller's object is shared with this one.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public BigDecimal getActualFee() {
        return actualFee;
    }

    public void setActualFee(BigDecimal actualFee) {
        this.actualFee = actualFee;
    }

    public BigDecimal getCashPayFee() {
        return cashPayFee;
    }

    public void setCashPayFee(BigDecimal cashPayFee) {
        this.cashPayFee = cashPayFee;
    }

    public BigDecimal getBalancePayFee() {
        return balancePayFee;
    }

    public void setBalancePayFee(BigDecimal balancePayFee) {
        this.balancePayFee = balancePayFee;
    }

    public BigDecimal getCashCouponPayFee() {
        return cashCouponPayFee;
    }

    public void setCashCouponPayFee(BigDecimal cashCouponPayFee) {
        this.cashCouponPayFee = cashCouponPayFee;
    }

    public BigDecimal getArrearFee() {
        return arrearFee;
    }

    public void setArrearFee(BigDecimal arrearFee) {
        this.arrearFee = arrearFee;
    }

    public Map<String, ConsumptionProductVo> getConsumptionList() {
        return consumptionList;
    }

    public void setConsumptionList(Map<String, ConsumptionProductVo> consumptionList) {
        this.consumptionList = consumptionList;
    }

    public List<ConsumptionProductVo> getConsumptionProductVoList() {
        return consumptionProductVoList;
    }

    public void setConsumptionProductVoList(List<ConsumptionProductVo> consumptionProductVoList) {
        this.consumptionProductVoList = consumptionProductVoList;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ConsumptionOverviewVo{");
        sb.append("pin='").append(pin).append('\'');
        sb.append(", startTime=").append(startTime);
        sb.append(", endTime=").append(endTime);
        sb.append(", actualFee=").append(actualFee);
        sb.append(", cashPayFee=").append(cashPayFee);
        sb.append(", balancePayFee=").append(balancePayFee);
        sb.append(", cashCouponPayFee=").append(cashCouponPayFee);
        sb.append(", arrearFee=").append(arrearFee);
        // Nested summaries are written through their own toString, so each ConsumptionProductVo in
        // the map and the list appears in full, along with the ConsumptionVo entries inside it.
        sb.append(", consumptionList=").append(consumptionList);
        sb.append(", consumptionProductVoList=").append(consumptionProductVoList);
        sb.append('}');
        return sb.toString();
    }
}
