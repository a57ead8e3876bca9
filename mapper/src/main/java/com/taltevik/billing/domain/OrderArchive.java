/*
 * Adds orderId to Order; the inherited toString prints every Order field except orderId.
 */
package com.taltevik.billing.domain;

/**
 * 订单归档：订单行的副本，orderId 为原订单的 id
 */
public class OrderArchive extends Order {

    private Long orderId;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }
}
