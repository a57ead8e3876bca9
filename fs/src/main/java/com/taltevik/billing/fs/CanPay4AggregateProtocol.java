/*
 * Bundles the arguments of BillingFundationService.canPay4AggregateOrder: an order id, a list of
 * coupon ids and a map of DiscountVo values. These are held in mutable fields that are filled one
 * by one through setters, and toString prints all three for logs.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 根据聚合ORDER(订单中心) 查询订单的支付资格
 */
public class CanPay4AggregateProtocol implements Serializable {

    private String orderMid;
    private List<String> coupons; // 优惠券
    /**
     * Keys are Strings; each DiscountVo carries its own id and percentage, and toString relies on
     * DiscountVo.toString to print them.
     */
    private Map<String, DiscountVo> discounts; // 优惠折扣 费用中心特有的

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public List<String> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<String> coupons) {
        this.coupons = coupons;
    }

    public Map<String, DiscountVo> getDiscounts() {
        return discounts;
    }

    public void setDiscounts(Map<String, DiscountVo> discounts) {
        this.discounts = discounts;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CanPay4AggregateProtocol{");
        sb.append("orderMid='").append(orderMid).append('\'');
        sb.append(", coupons=").append(coupons);
        sb.append(", discounts=").append(discounts);
        sb.append('}');
        return sb.toString();
    }
}
