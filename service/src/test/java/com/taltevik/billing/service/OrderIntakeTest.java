/*
 * Tests how OrderService takes orders in: processOrder for one-time (type 5) "create" calls, and
 * the batch create, update, renew and delete of config (type 1) and monthly (6, 601, 602, 610)
 * orders. Each test sets unit prices for a region named by uid, funds a pin through
 * userCenter.recharge and calls the service. It then checks the orders and bill rows by resource
 * id, the last bill through billService, and the balance. Bandwidth 5 costs 100 a month at 20 a
 * unit and 4.32 a config day at 0.00001 a second. The static protocol helper also serves
 * OrderEndingTest.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.ZookeeperInit;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 订单受理
 */
class OrderIntakeTest extends BillingTestBase {

    /**
     * Milliseconds in a day, the same 86,400,000 as OrderEndingTest.DAY.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Autowired
    private OrderService orderService;

    /**
     * The BillService bean named defaultBillServiceTemplate, used here for getLastBill.
     */
    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    /**
     * Its client backs the order lock in the renewal test.
     */
    @Autowired
    private ZookeeperInit zookeeperInit;

    static BatchOrderProtocol protocol(String pin, String resourceId, String region, int orderType, String formula, Date time) {
        // Builds a batch protocol for the taltevik app's ip service with operator 2 and a new guid
        // from uid on every call. The formula may be null, as the renew and delete calls pass it.
        // Reusing one returned object repeats its guid, which the repeated-renewal check relies
        // on.
        BatchOrderProtocol p = new BatchOrderProtocol();
        p.setGuid(uid("guid"));
        p.setPin(pin);
        p.setAppCode("taltevik");
        p.setServiceCode("ip");
        p.setResourceId(resourceId);
        p.setRegion(region);
        p.setNetworkOperator(2);
        p.setOrderType(orderType);
        p.setFormulaMapStr(formula);
        p.setTime(time);
        return p;
    }

    List<Map<String, Object>> orders(String resourceId) {
        // Ordered by id, so list indices follow the order in which rows were written.
        return jdbc.queryForList("SELECT * FROM orders WHERE resource_id = ? ORDER BY id", resourceId);
    }

    List<Map<String, Object>> bills(String resourceId) {
        return jdbc.queryForList("SELECT * FROM bill WHERE resource_id = ? ORDER BY id", resourceId);
    }

    static void assertAmount(String expected, Object actual) {
        // compareTo rather than equals, so scale is ignored and 8.2 matches 8.20; the message
        // shows both values.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    boolean processOneTime(String pin, String resourceId, String serviceCode, String region) {
        // A "create" of type 5 with vo 10 and cf 1; at 0.8 and 0.2 that is 10 × 0.8 + 1 × 0.2 =
        // 8.2.
        return orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", serviceCode,
                "create", new Date(), "{\"vo\":10,\"cf\":1}", 5, region, 2, null);
    }

    @Test
    void oneTimeOrderIsCreatedWithItsBill() {
        String pin = uid("pin");
        String resourceId = uid("ip");
        String region = uid("r");
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 5, region, 2, "cf", "0.2");
        userCenter.recharge(pin, new BigDecimal("100"));

        assertTrue(processOneTime(pin, resourceId, "ip", region));

        Order order = orderService.getOrder(pin, resourceId, "taltevik", "ip");
        assertEquals(5, order.getOrderType().intValue());
        assertEquals(1, order.getOpType().intValue());
        // A one-time order has no end time, and its total fee is the single charge.
        assertNull(order.getEndTime());
        assertAmount("8.2", order.getTotalFee());
        Bill bill = billService.getLastBill(order.getId());
        assertAmount("8.2", bill.getBillFee());
        assertAmount("8.2", bill.getPayFee());
        assertEquals(1, bill.getStatus().intValue());
        // 100 − 8.2 = 91.8.
        assertAmount("91.8", userCenter.getBalance(pin));
    }

    @Test
    void laterOneTimeCallsBillTheExistingOrderOrReplaceIt() {
        String pin = uid("pin");
        String resourceId = uid("ip");
        String region = uid("r");
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 5, region, 2, "cf", "0.2");
        price("ddos", 5, region, 2, "vo", "1");
        userCenter.recharge(pin, new BigDecimal("100"));

        // same price snapshot: a second bill on the same order
        assertTrue(processOneTime(pin, resourceId, "ip", region));
        assertTrue(processOneTime(pin, resourceId, "ip", region));
        List<Map<String, Object>> rows = orders(resourceId);
        assertEquals(1, rows.size());
        // Both bills hang on the one order row.
        assertEquals(2, bills(resourceId).stream().filter(b -> b.get("order_id").equals(rows.get(0).get("id"))).count());

        // new unit price: the order is replaced (status 6, invalid) by one pointing back to it
        jdbc.update("UPDATE price SET price = 1.3 WHERE region = ? AND service_code = 'ip' AND alias = 'vo'", region);
        // At the new price the charge is 10 × 1.3 + 1 × 0.2 = 13.2, so the balance is 100 − 8.2 −
        // 8.2 − 13.2 = 70.4.
        assertTrue(processOneTime(pin, resourceId, "ip", region));
        List<Map<String, Object>> replaced = orders(resourceId);
        assertEquals(2, replaced.size());
        assertEquals(6, replaced.get(0).get("status"));
        assertEquals(0, replaced.get(0).get("is_valid"));
        assertEquals(replaced.get(0).get("id"), replaced.get(1).get("previous_id"));
        // The replacement keeps the replaced order's start time.
        assertEquals(replaced.get(0).get("start_time"), replaced.get(1).get("start_time"));
        assertAmount("13.2", replaced.get(1).get("total_fee"));
        assertAmount("13.2", bills(resourceId).get(2).get("pay_fee"));
        assertAmount("70.4", userCenter.getBalance(pin));

        // ddos daily cost: billed on the resource's existing one-time order, no new order
        String ddos = uid("dd");
        BatchOrderProtocol created = protocol(pin, ddos, region, 5, "{\"vo\":2}", new Date());
        created.setServiceCode("ddos");
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(created)));
        assertTrue(processOneTime(pin, ddos, "ddos", region));
        assertEquals(1, orders(ddos).size());
        Map<String, Object> bill = bills(ddos).get(0);
        assertEquals(orders(ddos).get(0).get("id"), bill.get("order_id"));
        // The 10 is the call's vo 10 at the ddos price of 1, not the order's own vo 2.
        assertAmount("10", bill.get("pay_fee"));
        // the first ddos cost of a resource with no order yet: its order is created and billed
        String first = uid("dd");
        assertTrue(processOneTime(pin, first, "ddos", region));
        assertEquals(1, orders(first).size());
        assertAmount("10", bills(first).get(0).get("pay_fee"));
    }

    @Test
    void otherCommandsAndTypesAreRefused() {
        String pin = uid("pin");
        String region = uid("r");
        String resourceId = uid("ip");
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 1, region, 2, "vo", "0.8");
        // Only a "create" of type 5 is taken: a renew command and type 1 both return false, as
        // does a new region without a price, and none of them writes an order row.
        assertFalse(orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", "ip",
                "renew", new Date(), "{\"vo\":10}", 5, region, 2, null));
        assertFalse(orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", "ip",
                "create", new Date(), "{\"vo\":10}", 1, region, 2, null));
        // no unit price for this region
        assertFalse(orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", "ip",
                "create", new Date(), "{\"vo\":10}", 5, uid("r"), 2, null));
        assertTrue(orders(resourceId).isEmpty());
    }

    @Test
    void batchCreateWritesConfigAndMonthlyOrdersAndChargesTheMonthlyOne() {
        String pin = uid("pin");
        String region = uid("r");
        price("ip", 1, region, 2, "bw", "0.00001");
        price("ip", 6, region, 2, "bw", "20");
        userCenter.recharge(pin, new BigDecimal("1000"));
        String config = uid("ip");
        String monthly = uid("ip");
        Date now = new Date();

        assertTrue(orderService.batchCreatOrders(Arrays.asList(protocol(pin, config, region, 1, "{\"bw\":5}", now),
                protocol(pin, monthly, region, 610, "{\"bw\":5}", now))));

        Map<String, Object> c = orders(config).get(0);
        // A config order starts with status 1, no end time and no bill.
        assertEquals(1, c.get("status"));
        assertNull(c.get("end_time"));
        assertTrue(bills(config).isEmpty());
        Order m = orderService.getOrder(pin, monthly, "taltevik", "ip");
        assertEquals(2, m.getStatus().intValue());
        // Compared after dividing by 1000, so only the whole seconds must match.
        assertEquals(CommonUtils.datePlusMonths(now, 12).getTime() / 1000, m.getEndTime().getTime() / 1000);
        // 610: twelve months billed as ten
        Bill bill = billService.getLastBill(m.getId());
        // 5 × 20 × 10 = 1000, the whole recharge.
        assertAmount("1000", bill.getBillFee());
        assertAmount("0", userCenter.getBalance(pin));

        // 6: billed by the month, one month
        String plain = uid("ip");
        userCenter.recharge(pin, new BigDecimal("100"));
        // One month of type 6: 5 × 20 = 100 uses up the new 100.
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(protocol(pin, plain, region, 6, "{\"bw\":5}", now))));
        Order p = orderService.getOrder(pin, plain, "taltevik", "ip");
        assertEquals(CommonUtils.datePlusMonths(now, 1).getTime() / 1000, p.getEndTime().getTime() / 1000);
        assertAmount("100", billService.getLastBill(p.getId()).getBillFee());
        assertAmount("0", userCenter.getBalance(pin));
    }

    @Test
    void batchUpdateResizesMonthlyOrdersAndReplacesConfigOrders() {
        String pin = uid("pin");
        String region = uid("r");
        price("ip", 1, region, 2, "bw", "0.00001");
        price("ip", 6, region, 2, "bw", "20");
        userCenter.recharge(pin, new BigDecimal("1000"));
        String config = uid("ip");
        String monthly = uid("ip");
        String moved = uid("ip");
        assertTrue(orderService.batchCreatOrders(Arrays.asList(protocol(pin, config, region, 1, "{\"bw\":5}", new Date()),
                protocol(pin, monthly, region, 601, "{\"bw\":5}", new Date()))));

        // upsize 5 -> 10 for the month: the difference is charged
        assertTrue(orderService.batchUpdateOrders(Collections.singletonList(protocol(pin, monthly, region, 601, "{\"bw\":10}", new Date()))));
        List<Map<String, Object>> rows = orders(monthly);
        // The old row gets status 4; the new one points back to it and keeps its end time.
        assertEquals(4, rows.get(0).get("status"));
        assertEquals(rows.get(0).get("id"), rows.get(1).get("previous_id"));
        assertEquals(rows.get(0).get("end_time"), rows.get(1).get("end_time"));
        assertEquals("{\"bw\":10}", rows.get(1).get("billing_formula"));
        Map<String, Object> upBill = bills(monthly).get(1);
        assertAmount("100", upBill.get("bill_fee"));
        // 1000 − 100 for the creation − 100 for the upsize = 800.
        assertAmount("800", userCenter.getBalance(pin));

        // downsize 10 -> 5 and move to a new resource id: a refund bill (status 4), nothing charged
        BatchOrderProtocol down = protocol(pin, monthly, region, 601, "{\"bw\":5}", new Date());
        // The new resource id moves the order: its row sits under moved and points back to the
        // upsized row.
        down.setNewResourceId(moved);
        assertTrue(orderService.batchUpdateOrders(Collections.singletonList(down)));
        assertEquals(rows.get(1).get("id"), orders(moved).get(0).get("previous_id"));
        Map<String, Object> refund = bills(moved).get(0);
        // −100 gives back 5 units × 20 for the month, as status 4; the balance stays at 800, so
        // nothing is credited either.
        assertAmount("-100", refund.get("bill_fee"));
        assertEquals(4, refund.get("status"));
        assertAmount("800", userCenter.getBalance(pin));

        // config order: ended (status 4) and followed by a new one with the new formula
        assertTrue(orderService.batchUpdateOrders(Collections.singletonList(protocol(pin, config, region, 1, "{\"bw\":7}", new Date()))));
        List<Map<String, Object>> cfg = orders(config);
        assertEquals(4, cfg.get(0).get("status"));
        assertEquals(0, cfg.get(0).get("is_valid"));
        assertNotNull(cfg.get(0).get("end_time"));
        assertEquals(1, cfg.get(1).get("status"));
        assertEquals(cfg.get(0).get("id"), cfg.get(1).get("previous_id"));
        assertEquals("{\"bw\":7}", cfg.get(1).get("billing_formula"));
    }

    @Test
    void batchRenewExtendsMonthlyOrdersAndTurnsConfigOrdersMonthlyUnderTheOrderLock() throws Exception {
        String pin = uid("pin");
        String region = uid("r");
        price("ip", 1, region, 2, "bw", "0.00001");
        price("ip", 6, region, 2, "bw", "20");
        userCenter.recharge(pin, new BigDecimal("1000"));
        String config = uid("ip");
        String monthly = uid("ip");
        Date threeDaysAgo = new Date(System.currentTimeMillis() - 3 * DAY);
        assertTrue(orderService.batchCreatOrders(Arrays.asList(protocol(pin, config, region, 1, "{\"bw\":5}", threeDaysAgo),
                protocol(pin, monthly, region, 601, "{\"bw\":5}", new Date()))));
        Order current = orderService.getOrder(pin, monthly, "taltevik", "ip");

        // another holder of the order's lock: the renewal is refused
        InterProcessMutex lock = new InterProcessMutex(zookeeperInit.getClient(), "/taltevik_billing/order_lock_" + current.getId());
        assertTrue(lock.acquire(5, TimeUnit.SECONDS));
        try {
            assertThrows(RuntimeException.class, () -> orderService.batchRenewOrders(
                    Collections.singletonList(protocol(pin, monthly, region, 602, null, new Date()))));
        } finally {
            // Released in finally, so a failed assertion cannot leave the lock held for the
            // renewal below.
            lock.release();
        }
        assertEquals(1, orders(monthly).size());

        BatchOrderProtocol renew = protocol(pin, monthly, region, 602, null, new Date());
        assertTrue(orderService.batchRenewOrders(Collections.singletonList(renew)));
        List<Map<String, Object>> rows = orders(monthly);
        // The old row gets status 3; the 602 renewal points back to it, ends two months after its
        // end and pays 2 × 100 = 200.
        assertEquals(3, rows.get(0).get("status"));
        Order renewed = orderService.getOrder(pin, monthly, "taltevik", "ip");
        assertEquals(602, renewed.getOrderType().intValue());
        assertEquals(current.getId(), renewed.getPreviousId());
        assertEquals(CommonUtils.datePlusMonths(current.getEndTime(), 2), renewed.getEndTime());
        assertAmount("200", billService.getLastBill(renewed.getId()).getPayFee());
        // the same command again is ignored
        assertTrue(orderService.batchRenewOrders(Collections.singletonList(renew)));
        assertEquals(2, orders(monthly).size());

        // a config order: its first day is billed, then a monthly order from today
        assertTrue(orderService.batchRenewOrders(Collections.singletonList(protocol(pin, config, region, 601, null, new Date()))));
        List<Map<String, Object>> cfg = orders(config);
        assertEquals(3, cfg.get(0).get("status"));
        assertEquals(601, cfg.get(1).get("order_type"));
        assertEquals(2, cfg.get(1).get("status"));
        // The new monthly order starts at the beginning of today, compared in whole seconds.
        assertEquals(CommonUtils.beginTime(new Date()).getTime() / 1000, ((Date) cfg.get(1).get("start_time")).getTime() / 1000);
        List<Map<String, Object>> cfgBills = bills(config);
        assertAmount("4.32", cfgBills.get(0).get("pay_fee"));
        assertAmount("100", cfgBills.get(1).get("pay_fee"));
        // 1000 − 100 for the monthly creation − 200 for its renewal − 4.32 − 100 = 595.68.
        assertAmount("595.68", userCenter.getBalance(pin));
        // now monthly, it is priced and resized at the monthly price
        assertEquals("{\"bw\":20.000000}", cfg.get(1).get("price_snapshot"));
        assertTrue(orderService.batchUpdateOrders(Collections.singletonList(protocol(pin, config, region, 601, "{\"bw\":6}", new Date()))));
        // 5 → 6 units costs 1 × 20 = 20, leaving 575.68.
        assertAmount("20", bills(config).get(2).get("pay_fee"));
        assertAmount("575.68", userCenter.getBalance(pin));
    }

    @Test
    void batchDeleteEndsConfigOrdersWithTheirLastBills() {
        String pin = uid("pin");
        String region = uid("r");
        price("ip", 1, region, 2, "bw", "0.00001");
        userCenter.recharge(pin, new BigDecimal("100"));
        String config = uid("ip");
        Date started = new Date(System.currentTimeMillis() - 3 * DAY);
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(protocol(pin, config, region, 1, "{\"bw\":5}", started))));

        Date end = new Date();
        assertTrue(orderService.batchDeleteOrders(Collections.singletonList(protocol(pin, config, region, 1, null, end))));

        Map<String, Object> row = orders(config).get(0);
        // The deleted config order gets status 2 and an end time within one second of end.
        assertEquals(2, row.get("status"));
        assertEquals(end.getTime() / 1000, ((Date) row.get("end_time")).getTime() / 1000, 1);
        List<Map<String, Object>> rows = bills(config);
        assertEquals(2, rows.size());
        // first 24 hours, then from the beginning of today until the end
        assertAmount("4.32", rows.get(0).get("bill_fee"));
        Date from = (Date) rows.get(1).get("bill_start");
        assertEquals(CommonUtils.beginTime(end).getTime() / 1000, from.getTime() / 1000);
        // Adding 1 counts the end second as billed; each second costs 5 × 0.00001 = 0.00005.
        long seconds = (((Date) rows.get(1).get("bill_end")).getTime() - from.getTime()) / 1000 + 1;
        assertEquals(0.00005 * seconds, ((BigDecimal) rows.get(1).get("bill_fee")).doubleValue(), 0.0001);
    }

    @Test
    void batchCallsAnswerEmptyListsAndRefuseUndefinedPricesAndMissingOrders() {
        // Empty lists: create and renew answer false, update and delete answer true.
        assertFalse(orderService.batchCreatOrders(Collections.emptyList()));
        assertTrue(orderService.batchUpdateOrders(Collections.emptyList()));
        assertFalse(orderService.batchRenewOrders(Collections.emptyList()));
        assertTrue(orderService.batchDeleteOrders(Collections.emptyList()));

        String pin = uid("pin");
        String region = uid("r");
        price("ip", 1, region, 2, "bw", "0.00001");
        userCenter.recharge(pin, new BigDecimal("100"));
        String priced = uid("ip");
        String unpriced = uid("ip");
        // one protocol without unit price: nothing of the batch is written
        assertThrows(RuntimeException.class, () -> orderService.batchCreatOrders(Arrays.asList(
                protocol(pin, priced, region, 1, "{\"bw\":5}", new Date()), protocol(pin, unpriced, region, 601, "{\"bw\":5}", new Date()))));
        assertTrue(orders(priced).isEmpty());

        assertTrue(orderService.batchCreatOrders(Collections.singletonList(protocol(pin, priced, region, 1, "{\"bw\":5}", new Date()))));
        // no monthly unit price to update or renew with, no such monthly length
        assertThrows(RuntimeException.class, () -> orderService.batchUpdateOrders(
                Collections.singletonList(protocol(pin, priced, region, 601, "{\"bw\":5}", new Date()))));
        assertThrows(RuntimeException.class, () -> orderService.batchRenewOrders(
                Collections.singletonList(protocol(pin, priced, region, 601, null, new Date()))));
        assertThrows(RuntimeException.class, () -> orderService.batchRenewOrders(
                Collections.singletonList(protocol(pin, priced, region, 611, null, new Date()))));
        // The refused update and renewals leave the config order as one row with status 1.
        assertEquals(1, orders(priced).size());
        assertEquals(1, orders(priced).get(0).get("status"));
    }
}
