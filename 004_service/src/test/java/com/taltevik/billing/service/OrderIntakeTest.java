package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.OrderProtocol;

import java.math.BigDecimal;
import java.util.Date;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 作业 1：订单受理
 */
class OrderIntakeTest extends BillingTestBase {

    @Autowired
    private OrderService orderService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @Test
    void oneTimeOrderIsCreatedWithItsBill() {
        String pin = uid("pin");
        String resourceId = uid("ip");
        price("ip", 5, "hb", 2, "vo", "0.8");
        price("ip", 5, "hb", 2, "cf", "0.2");
        userCenter.recharge(pin, new BigDecimal("100"));

        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", "ip",
                "create", new Date(), "{\"vo\":10,\"cf\":1}", 5, "hb", 2, null));

        Order order = orderService.getOrder(pin, resourceId, "taltevik", "ip");
        assertNotNull(order);
        assertEquals(5, order.getOrderType().intValue());
        Bill bill = billService.getLastBill(order.getId());
        assertNotNull(bill);
        System.out.println("ORDER " + order + "\nBILL " + bill + "\nBAL " + userCenter.getBalance(pin));
    }

    @Test
    void otherCommandsAndTypesAreRefused() {
        String pin = uid("pin");
        price("ip", 5, "hb", 2, "vo", "0.8");
        assertFalse(orderService.processOrder(new OrderProtocol(), uid("guid"), uid("ip"), pin, "taltevik", "ip",
                "renew", new Date(), "{\"vo\":10}", 5, "hb", 2, null));
    }
}
