package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.uc.vo.DiscountInfoReqVo;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 作业 7：账单的生成与扣费
 */
class BillTest extends BillingTestBase {

    @Autowired
    private OrderService orderService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @Test
    void oneTimeOrderIsBilledAndCharged() {
        String pin = uid("pin");
        String res = uid("ip");
        String region = uid("r");
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 5, region, 2, "cf", "0.2");
        DiscountInfoReqVo only = new DiscountInfoReqVo();
        only.setPin(pin);
        userCenter.addDiscount(only, 77, new BigDecimal("80"));
        userCenter.recharge(pin, new BigDecimal("100"));

        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), res, pin, "taltevik", "ip",
                "create", new Date(), "{\"vo\":10,\"cf\":1}", 5, region, 2, null));

        Order order = orderService.getOrder(pin, res, "taltevik", "ip");
        Bill bill = billService.getLastBill(order.getId());
        System.out.println("BILL " + bill + "\nBAL " + userCenter.getBalance(pin));
        List<Map<String, Object>> ebs = jdbc.queryForList("SELECT * FROM ebs_bill WHERE parent_id = ?", bill.getId());
        System.out.println("EBS " + ebs);
    }

    private Order monthly(String pin, String res, String region, String formula) {
        BatchOrderProtocol p = new BatchOrderProtocol();
        p.setGuid(uid("guid"));
        p.setPin(pin);
        p.setAppCode("taltevik");
        p.setServiceCode("ip");
        p.setResourceId(res);
        p.setTime(new Date());
        p.setOrderType(601);
        p.setFormulaMapStr(formula);
        p.setRegion(region);
        p.setNetworkOperator(2);
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(p)));
        return orderService.getOrder(pin, res, "taltevik", "ip");
    }

    @Test
    void monthlyExplore() {
        String pin = uid("pin");
        String region = uid("r");
        price("ip", 6, region, 2, "bw", "12");
        jdbc.update("INSERT IGNORE INTO config (`key`, `value`) VALUES ('sys_ae_halted_flag', 0)");
        Order o1 = monthly(pin, uid("ip"), region, "{\"bw\":2}");
        Bill b1 = billService.getLastBill(o1.getId());
        System.out.println("ORDER1 " + o1 + "\nBILL1 " + b1 + "\nBAL " + userCenter.getBalance(pin));
        userCenter.recharge(pin, new BigDecimal("100"));
        Order o2 = monthly(pin, uid("ip"), region, "{\"bw\":2}");
        Bill b2 = billService.getLastBill(o2.getId());
        System.out.println("BILL2 " + b2 + "\nBAL " + userCenter.getBalance(pin));
        System.out.println("EBS " + jdbc.queryForList("SELECT * FROM ebs_bill WHERE parent_id = ?", b2.getId()));
    }

    private Order oneTime(String pin, String region, String formula) {
        String res = uid("ip");
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), res, pin, "taltevik", "ip",
                "create", new Date(), formula, 5, region, 2, null));
        return orderService.getOrder(pin, res, "taltevik", "ip");
    }

    @Test
    void batchExplore() {
        String pin = uid("pin");
        String region = uid("r");
        price("ip", 5, region, 2, "vo", "1");
        jdbc.update("INSERT IGNORE INTO config (`key`, `value`) VALUES ('sys_ae_halted_flag', 0)");
        userCenter.recharge(pin, new BigDecimal("100"));
        Order a = oneTime(pin, region, "{\"vo\":3}");
        Order b = oneTime(pin, region, "{\"vo\":4}");
        System.out.println("A " + a + "\nBAL " + userCenter.getBalance(pin));
        Map<String, Map<String, Date>> buckets = new java.util.HashMap<>();
        for (Order o : java.util.Arrays.asList(a, b)) {
            Map<String, Date> bk = new java.util.HashMap<>();
            bk.put("startTime", new Date(System.currentTimeMillis() - 3600000));
            bk.put("endTime", new Date());
            buckets.put(o.getOrderMid(), bk);
        }
        try {
            billService.batchGenerateBill(java.util.Arrays.asList(a, b), new Date(), 1, buckets, null, 1, 0);
        } catch (Exception e) { e.printStackTrace(); }
        System.out.println("BILLS " + billService.getLastBillByOrderIds(java.util.Arrays.asList(a.getId(), b.getId()), null) + "\nBAL " + userCenter.getBalance(pin));
        Map<String, Integer> ops = new java.util.HashMap<>();
        ops.put(a.getOrderMid(), 5); ops.put(b.getOrderMid(), 5);
        billService.batchGenerateBill(java.util.Arrays.asList(a, b), new Date(), 3, null, ops, 2, 0);
        List<Bill> end = billService.getLastBillByOrderIds(java.util.Arrays.asList(a.getId(), b.getId()), 2);
        System.out.println("END " + end + "\nBAL " + userCenter.getBalance(pin));
        DiscountInfoReqVo only = new DiscountInfoReqVo();
        only.setPin(pin);
        userCenter.addDiscount(only, 5, new BigDecimal("50"));
        userCenter.setBalance(pin, new BigDecimal("1.6"));
        Map<Long, Order> m = new java.util.HashMap<>();
        m.put(a.getId(), a); m.put(b.getId(), b);
        billService.batchDeductFromUC4BillsAsync(end, m, 2);
        System.out.println("AFTER " + billService.getLastBillByOrderIds(java.util.Arrays.asList(a.getId(), b.getId()), null) + "\nBAL " + userCenter.getBalance(pin));
        long rid = billService.generateRefundBill(a, new Date(), new BigDecimal("-2.5"), "delete_pseudo");
        System.out.println("REFUND " + rid + " " + billService.getRefundBill(a.getId()));
    }
}
