/*
 * Pairs a numeric category with a numeric billingType code under a Long id; all three are boxed
 * and nullable, and the class names none of the code values.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;

/**
 * 计费类型
 */
public class BillingType implements Serializable {

    private Long id;

    private Integer category;

    private Integer billingType;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getBillingType() {
        return billingType;
    }

    public void setBillingType(Integer billingType) {
        this.billingType = billingType;
    }

    @Override
    public String toString() {
        // All three values print unquoted, with null shown as null.
        return "BillingType{" +
                "id=" + id +
                ", category=" + category +
                ", billingType=" + billingType +
                '}';
    }
}
