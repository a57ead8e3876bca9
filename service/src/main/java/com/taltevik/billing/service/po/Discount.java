/*
 * Holds a discount id and a percentage value, where id -1 with value 100 means no discount. The
 * constructors build it from raw values, boxed values or an order, and fall back to that default
 * when inputs are missing.
 */
package com.taltevik.billing.service.po;

import com.taltevik.billing.domain.Order;

import java.math.BigDecimal;

public class Discount {
    public long discountId = -1;
    public double discountValue = 100;
    
    public Discount(long discountId, double discountValue) {
        this.discountId = discountId;
        this.discountValue = discountValue;
    }
    /**
     * Both arguments must be non-null; otherwise the no-discount defaults are set.
     */
    public Discount(Long discountId, BigDecimal discountValue) {
        if (null != discountId && discountValue != null) {
            this.discountId = discountId;
            this.discountValue = discountValue.doubleValue();
        }else {
            this.discountId = -1;
            this.discountValue = 100;
        }
    }
    
    public static Discount None() {
        return new Discount(-1, 100);
    }
    
    /**
     * When any check fails, the field initializers leave id -1 and value 100. shortValue drops any
     * fraction, so 87.5 is stored as 87.
     */
    public Discount(Order order) {
        if (null != order.getDiscountId() && null != order.getDiscountValue() && order.getDiscountId() != -1L) {
            this.discountId = order.getDiscountId();
            this.discountValue = order.getDiscountValue().shortValue();
        }
    }
    
    /**
     * Converts the percentage to a multiplier, for example 85 gives 0.85 and the default 100 gives
     * 1.0.
     */
    public double discountValue() {
        return this.discountValue / 100;
    }
    
    public boolean hasDiscount() {
        return -1 != this.discountId;
    }
  
    @Override
    public String toString() {
        return "Discount{" +
            "discountId=" + discountId +
            ", discountValue=" + discountValue +
            '}';
    }
}
