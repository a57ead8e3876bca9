/*
 * Serializable per-product consumption summary identified by an app code and a service code. It
 * carries the product's total paid amount, its cash, balance and coupon parts, and its arrears.
 * Detail rows sit in a map from Integer to ConsumptionVo that stays null until set. The amounts
 * here start at BigDecimal.ZERO, while ConsumptionVo amounts start null, and ConsumptionOverviewVo
 * holds these objects in its map and list.
 */
package com.taltevik.billing.fs.newbilling.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * 用户产品消费汇总数据
 *
 * <p/>
 * 包名: com.taltevik.billing.fs.newbilling.vo
 * 文件名: ConsumptionProductVo.java
 * </p>
 */
public class ConsumptionProductVo implements Serializable {

    /**
     * Stream version for Java serialization; changing it makes previously serialized instances
     * fail to deserialize.
     */
    private static final long serialVersionUID = 828710345856823892L;

    /**
     * 应用标识
     */
    private String appCode;

    /**
     * 服务标识
     */
    private String serviceCode;

    /**
     * 产品实付金额
     */
    private BigDecimal actualFee = BigDecimal.ZERO;

    /**
     * 现金实付金额
     */
    private BigDecimal cashPayFee = BigDecimal.ZERO;
    /**
     * 余额实付金额
     */
    private BigDecimal balancePayFee = BigDecimal.ZERO;
    /**
     * 现金券抵扣金额
     */
    private BigDecimal cashCouponPayFee = BigDecimal.ZERO;
    /**
     * 欠费金额
     */
    private BigDecimal arrearFee = BigDecimal.ZERO;

    /**
     * Detail rows keyed by Integer; each ConsumptionVo also carries its own billingType and
     * payType, and nothing here ties the key to either. The setter keeps the caller's map
     * reference.
     */
    private Map<Integer, ConsumptionVo> productDetailList;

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

    public BigDecimal getActualFee() {
        return actualFee;
    }

    /**
     * Setting null replaces the zero default, and toString then shows actualFee=null.
     */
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

    public Map<Integer, ConsumptionVo> getProductDetailList() {
        return productDetailList;
    }

    public void setProductDetailList(Map<Integer, ConsumptionVo> productDetailList) {
        this.productDetailList = productDetailList;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ConsumptionProductVo{");
        sb.append("appCode='").append(appCode).append('\'');
        sb.append(", serviceCode='").append(serviceCode).append('\'');
        sb.append(", actualFee=").append(actualFee);
        sb.append(", cashPayFee=").append(cashPayFee);
        sb.append(", balancePayFee=").append(balancePayFee);
        sb.append(", cashCouponPayFee=").append(cashCouponPayFee);
        sb.append(", arrearFee=").append(arrearFee);
        // The map is printed using each ConsumptionVo's own toString, so every detail row appears
        // in the log line.
        sb.append(", productDetailList=").append(productDetailList);
        sb.append('}');
        return sb.toString();
    }
}
