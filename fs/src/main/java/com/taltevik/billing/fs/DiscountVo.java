/*
 * Describes a percentage discount as an id plus a value where 100 means full price, and id -1 with
 * value 100 stands for no discount. The public constructor falls back to that pair when either
 * argument is null. None() builds the same pair directly through the private constructor.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;

public class DiscountVo implements Serializable {

    public long discountId = -1;
    public double discountValue = 100;  //折扣，比如当前如果discountValue为99，则代表打九九折

    private DiscountVo(long discountId, double discountValue) {
        this.discountId = discountId;
        this.discountValue = discountValue;
    }

    public DiscountVo(Long activityId, BigDecimal discount) {
        if (null == activityId || discount == null) {
            discountId = -1;
            discountValue = 100;
        } else {
            discountId = activityId;
            discountValue = discount.doubleValue();
        }
    }

    public static DiscountVo None() {
        return new DiscountVo(-1L, 100);
    }


    public double discountValue() {
        // Converts the percentage to a multiplier in double arithmetic: 99 gives 0.99 and 100
        // gives 1.0, which leaves a price unchanged.
        return discountValue / 100;
    }

    /**
     * Looks only at discountId, so an id other than -1 with value 100 still reports true.
     */
    public boolean hasDiscount() {
        return -1 != discountId;
    }

    public long getDiscountId() {
        return discountId;
    }

    public void setDiscountId(long discountId) {
        this.discountId = discountId;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(double discountValue) {
        this.discountValue = discountValue;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DiscountVo{");
        sb.append("discountId=").append(discountId);
        sb.append(", discountValue=").append(discountValue);
        sb.append('}');
        return sb.toString();
    }
}
