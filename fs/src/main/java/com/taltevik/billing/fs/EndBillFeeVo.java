/*
 * Carries an end-of-bill fee amount with an integer code and a text description as one
 * serializable value, and NONE() supplies a placeholder instance.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;

public class EndBillFeeVo implements Serializable {

    private int code;
    private String description;
	private BigDecimal endBillFee;
	public BigDecimal getEndBillFee() {
		return endBillFee;
	}

	public void setEndBillFee(BigDecimal endBillFee) {
		this.endBillFee = endBillFee;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Argument order is code, amount, description, and the amount parameter is stored as
     * endBillFee.
     */
    public EndBillFeeVo(int code,BigDecimal balanceDue, String description) {
        super();
        this.code = code;
        this.description = description;
        this.endBillFee = balanceDue;
    }

    public EndBillFeeVo() {
        super();
    }

    /**
     * Builds a new placeholder on each call with code -1 and a null fee, so getEndBillFee()
     * returns null until a fee is set.
     */
    public static EndBillFeeVo NONE(){
        return new EndBillFeeVo(-1, null, "初始化");
    }

}
