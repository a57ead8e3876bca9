/*
 * Reports the result of adminDeleteResource in BillingFundationService as a code, a description
 * and a refund amount. The only constructor takes all three values. None() returns code -1,
 * description "init" and a null refundAmount, so callers should test refundAmount for null before
 * using it.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;

public class DeletedOrderRefundVo implements Serializable {
    private int code;
    private String description;
    private BigDecimal refundAmount;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    /**
     * Stores each argument as given; returnPrice becomes refundAmount, and a null there stays
     * null.
     */
    public DeletedOrderRefundVo(int code, String desc, BigDecimal returnPrice) {
        this.code = code;
        this.description = desc;
        this.refundAmount = returnPrice;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeletedOrderRefundVo{");
        sb.append("code=").append(code);
        sb.append("description=").append(description);
        sb.append("refundAmount=").append(refundAmount);
        sb.append('}');
        return sb.toString();
    }

    public static DeletedOrderRefundVo None() {
        return new DeletedOrderRefundVo(-1, "init", null);
    }
}
