/*
 * Tests how OrderService ends orders and prices their end: deleting monthly orders with a refund
 * of their unused time, billing a config (type 1) order and suggesting its end fee, compensating a
 * non-monthly order for a fault, and repricing and price snapshots. Each test sets the same two
 * unit prices for its own pin and region and makes orders through OrderIntakeTest.protocol and the
 * batch intake. It then calls the service and reads the orders, bill and ae_state tables by
 * resource id through jdbc. With bandwidth 5, 5 × 0.00001 × 86400 seconds is 4.32 a config day,
 * and 5 × 20 is 100 a month.
 */
package com.taltevik.billing.service;

import static com.taltevik.billing.service.OrderIntakeTest.protocol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.DeletedOrderRefundVo;
import com.taltevik.billing.fs.NoneMonthlyOrderCompensationVo;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.exception.RemoteException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 结束订单
 */
class OrderEndingTest extends BillingTestBase {

    /**
     * Milliseconds in a day, 86,400,000.
     */
    static final long DAY = 86400_000L;

    @Autowired
    private OrderService orderService;

    /**
     * Instance fields: JUnit makes one instance per test method, so uid is called anew for each
     * test's pin and region.
     */
    final String pin = uid("pin");
    final String region = uid("r");

    /** an order of the batch intake */
    String order(int orderType, Date time) {
        // Creating the single protocol with bandwidth 5 must succeed; the new resource id is what
        // later lookups and row queries key on.
        String resourceId = uid("ip");
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(protocol(pin, resourceId, region, orderType, "{\"bw\":5}", time))));
        return resourceId;
    }

    void prices() {
        // Type 1 costs 0.00001 per bandwidth unit per second and type 6 costs 20 per unit per
        // month; the 1000 recharge pays for the charges the tests make.
        price("ip", 1, region, 2, "bw", "0.00001");
        price("ip", 6, region, 2, "bw", "20");
        userCenter.recharge(pin, new BigDecimal("1000"));
    }

    Order current(String resourceId) {
        return orderService.getOrder(pin, resourceId, "taltevik", "ip");
    }

    List<Map<String, Object>> rows(String table, String resourceId) {
        // Ordered by id, so a list index follows the order in which rows were written.
        return jdbc.queryForList("SELECT * FROM " + table + " WHERE resource_id = ? ORDER BY id", resourceId);
    }

    /**
     * The part of a bill's pay_fee that lies after at: pay_fee × (bill_end − at) / (bill_end −
     * bill_start); a bill of 100 with a quarter of its span left gives 25. The ratio is a double,
     * hence the tolerance where it is used.
     */
    static BigDecimal unused(Map<String, Object> bill, long at) {
        long start = ((Date) bill.get("bill_start")).getTime();
        long end = ((Date) bill.get("bill_end")).getTime();
        return ((BigDecimal) bill.get("pay_fee")).multiply(BigDecimal.valueOf((double) (end - at) / (end - start)));
    }

    @Test
    void deletingAMonthlyOrderRefundsTheUnusedPartOfItsOrders() {
        prices();
        String resourceId = uid("ip");
        // Created ten days ago as 601 and renewed now as 602, so bill 0 belongs to the creation
        // and bill 1 to the renewal; the refund written by the deletion is bill 2.
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(
                protocol(pin, resourceId, region, 601, "{\"bw\":5}", new Date(System.currentTimeMillis() - 10 * DAY)))));
        assertTrue(orderService.batchRenewOrders(Collections.singletonList(protocol(pin, resourceId, region, 602, null, new Date()))));
        Order renewed = current(resourceId);

        DeletedOrderRefundVo result = orderService.deleteMonthlyOrder("taltevik", "ip", region, resourceId, pin, 1);

        assertEquals(0, result.getCode());
        List<Map<String, Object>> bills = rows("bill", resourceId);
        Map<String, Object> refund = bills.get(2);
        assertEquals(4, refund.get("status"));
        assertEquals(5, refund.get("op_type"));
        assertEquals(renewed.getId(), refund.get("order_id"));
        // The returned refund amount is the refund bill's bill_fee, a negative number.
        assertEquals(0, result.getRefundAmount().compareTo((BigDecimal) refund.get("bill_fee")));
        long at = ((Date) refund.get("bill_start")).getTime();
        // The expected refund is the unused parts of both earlier bills from the refund bill's
        // start, negated below and compared within 0.001 because unused works in doubles.
        double expected = unused(bills.get(0), at).add(unused(bills.get(1), at)).doubleValue();
        assertEquals(-expected, result.getRefundAmount().doubleValue(), 0.001);

        // Order row 1, the renewal, turns invalid, and a third row with op_type 8 closes it at the
        // refund time and points back to it.
        List<Map<String, Object>> orders = rows("orders", resourceId);
        assertEquals(0, orders.get(1).get("is_valid"));
        Map<String, Object> deleted = orders.get(2);
        assertEquals(8, deleted.get("op_type"));
        assertEquals(1, deleted.get("is_deleted"));
        assertEquals(renewed.getId(), deleted.get("previous_id"));
        assertEquals(at, ((Date) deleted.get("end_time")).getTime());
        assertEquals(24, rows("ae_state", resourceId).get(0).get("state"));
    }

    @Test
    void deletingEndsExpiredOrdersAndPassesOverOthers() {
        prices();
        // A one-month 601 order started 62 days ago, so it ended before this deletion.
        String expired = order(601, new Date(System.currentTimeMillis() - 62 * DAY));
        Date end = current(expired).getEndTime();
        assertEquals(0, orderService.deleteMonthlyOrder("taltevik", "ip", region, expired, pin, 0).getCode());
        List<Map<String, Object>> orders = rows("orders", expired);
        assertEquals(0, orders.get(0).get("is_valid"));
        assertEquals(8, orders.get(1).get("op_type"));
        assertEquals(1, orders.get(1).get("is_deleted"));
        // The closing row keeps the order's own end time, and the bill table keeps only the
        // creation bill: no refund is written.
        assertEquals(end, orders.get(1).get("end_time"));
        Map<String, Object> ae = rows("ae_state", expired).get(0);
        assertEquals(14, ae.get("state"));
        assertEquals(5, ae.get("op"));
        assertEquals(1, rows("bill", expired).size());

        String config = order(1, new Date());
        // A config order is passed over: code 0, yet still one order row.
        DeletedOrderRefundVo passed = orderService.deleteMonthlyOrder("taltevik", "ip", region, config, pin, 1);
        assertEquals(0, passed.getCode());
        assertEquals(1, rows("orders", config).size());
        // An unknown resource id also answers code 0, with a description saying the order could
        // not be fetched and success is returned.
        DeletedOrderRefundVo missing = orderService.deleteMonthlyOrder("taltevik", "ip", region, uid("ip"), pin, 1);
        assertEquals(0, missing.getCode());
        assertEquals("获取订单失败，作为成功返回", missing.getDescription());
    }

    /** an unpaid renewal of the resource's order through the aggregate intake; returns its guid */
    String unpaidRenewal(String resourceId) {
        OrderVo vo = new OrderVo();
        vo.setPin(pin);
        vo.setAppCode("taltevik");
        vo.setServiceCode("ip");
        vo.setResourceId(resourceId);
        vo.setRegion(region);
        vo.setNetworkOperator(2);
        vo.setOrderType(602);
        vo.setGuid(uid("guid"));
        AggregateOrderProtocol p = new AggregateOrderProtocol();
        p.setPin(pin);
        p.setRequestId(uid("req"));
        p.setRegion(region);
        p.setOrderType(602);
        p.setOrderList(new ArrayList<>(Collections.singletonList(vo)));
        p.setTime(new Date());
        // The guid is set on the vo before the call, so it can be returned to name this renewal
        // afterwards.
        orderService.processAggregateOrderCreateRenew(p);
        return vo.getGuid();
    }

    @Test
    void anUnpaidOrderOfTheSameOrderIsDroppedFirstUnlessItIsBeingBuilt() {
        prices();
        String building = order(601, new Date());
        // Once the renewal's guid is marked as being built, the deletion is refused with status
        // 501 and the three order rows stay as they are.
        orderService.processAggregateOrderResourceBuilding(pin, Collections.singletonList(unpaidRenewal(building)));
        BizException refused = assertThrows(BizException.class,
                () -> orderService.deleteMonthlyOrder("taltevik", "ip", region, building, pin, 1));
        assertEquals(501, refused.getStatus());
        assertEquals(3, rows("orders", building).size());

        String resourceId = order(601, new Date());
        Order paid = current(resourceId);
        // This renewal is unpaid but not being built, so the deletion goes ahead.
        unpaidRenewal(resourceId);
        assertEquals(0, orderService.deleteMonthlyOrder("taltevik", "ip", region, resourceId, pin, 1).getCode());
        List<Map<String, Object>> orders = rows("orders", resourceId);
        // Row 1 turns invalid, row 2 (op_type 10) is logically deleted, and the closing row 3
        // (op_type 8) points back to the paid order.
        assertEquals(0, orders.get(1).get("is_valid"));
        assertEquals(10, orders.get(2).get("op_type"));
        assertEquals(1, orders.get(2).get("logically_deleted"));
        assertEquals(8, orders.get(3).get("op_type"));
        assertEquals(paid.getId(), orders.get(3).get("previous_id"));
    }

    @Test
    void aConfigOrderIsBilledUpToTheGivenTime() {
        prices();
        String config = order(1, new Date(System.currentTimeMillis() - 3 * DAY));
        Order order = current(config);
        // Three days after the order's start, which was three days ago.
        Date until = new Date(order.getStartTime().getTime() + 3 * DAY);

        assertTrue(orderService.generateConfigOrderBill(order, until, 0));

        List<Map<String, Object>> bills = rows("bill", config);
        // the first 24 hours, then from there to the given time
        assertEquals(0, new BigDecimal("4.32").compareTo((BigDecimal) bills.get(0).get("pay_fee")));
        assertEquals(order.getStartTime().getTime() + DAY, ((Date) bills.get(1).get("bill_start")).getTime());
        assertEquals(until, bills.get(1).get("bill_end"));
        // The second bill spans two days, 172800 seconds at 0.00005 a second, which is 8.64; its
        // stored bill_fee is 8.6401. The balance drops by 4.32 + 8.64 = 12.96, to 987.04.
        assertEquals(0, new BigDecimal("8.6401").compareTo((BigDecimal) bills.get(1).get("bill_fee")));
        assertEquals(0, new BigDecimal("987.04").compareTo(userCenter.getBalance(pin)));

        // in arrear since an hour: billed from the state time
        String arrear = order(1, new Date(System.currentTimeMillis() - 3 * DAY));
        Order inArrear = current(arrear);
        // Now is cut down to whole seconds, and the state time is exactly an hour before it.
        Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
        // A state row of 1 for this order, written straight into ae_state, makes the order count
        // as in arrear since that time.
        jdbc.update("INSERT INTO ae_state (app_code, service_code, resource_id, region, pin, order_id, state, state_time) VALUES"
                + " ('taltevik', 'ip', ?, ?, ?, ?, 1, ?)", arrear, region, pin, inArrear.getId(), new Date(now.getTime() - 3600_000L));
        assertTrue(orderService.generateConfigOrderBill(inArrear, now, 0));
        // Bill 1 covers only the hour from state_time: 3600 × 0.00005 = 0.18.
        assertEquals(0, new BigDecimal("0.18").compareTo((BigDecimal) rows("bill", arrear).get(1).get("bill_fee")));

        // A null order or a null time is refused with RemoteException.
        assertThrows(RemoteException.class, () -> orderService.generateConfigOrderBill(null, now, 0));
        assertThrows(RemoteException.class, () -> orderService.generateConfigOrderBill(inArrear, null, 0));
    }

    @Test
    void suggestedEndFeeOfAConfigOrder() {
        prices();
        // One hour old, well inside its first 24 hours.
        String young = order(1, new Date(System.currentTimeMillis() - 3600_000L));
        // under 24 hours: the first 24 hours
        assertEquals(0, new BigDecimal("4.32").compareTo(orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", young,
                region, pin, 0, new Date())));

        String config = order(1, new Date(System.currentTimeMillis() - 3 * DAY));
        Order order = current(config);
        Date until = new Date(order.getStartTime().getTime() + 3 * DAY);
        // no bill yet: from the second day on; without a time, up to now and the offset
        assertEquals(0, new BigDecimal("8.64").compareTo(orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", config,
                region, pin, 0, until)));
        // Seconds from the end of the first day up to now plus the 600-second offset, at 0.00005 a
        // second; the 0.002 tolerance absorbs the clock moving between here and the call.
        double seconds = (System.currentTimeMillis() + 600_000L - order.getStartTime().getTime() - DAY) / 1000.0;
        assertEquals(0.00005 * seconds, orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", config, region, pin,
                600, null).doubleValue(), 0.002);
        // after a bill: from its end
        assertTrue(orderService.generateConfigOrderBill(order, until, 0));
        // After the bill ending at until, only the hour past it is suggested: 3600 × 0.00005 =
        // 0.18.
        assertEquals(0, new BigDecimal("0.18").compareTo(orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", config,
                region, pin, 0, new Date(until.getTime() + 3600_000L))));

        String monthly = order(601, new Date());
        // A monthly order, an unknown resource and, after the batch delete below, the deleted
        // config order are all refused with RemoteException.
        assertThrows(RemoteException.class, () -> orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", monthly, region, pin, 0, null));
        assertThrows(RemoteException.class, () -> orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", uid("ip"), region, pin, 0, null));
        assertTrue(orderService.batchDeleteOrders(Collections.singletonList(protocol(pin, young, region, 1, null, new Date()))));
        assertThrows(RemoteException.class, () -> orderService.getConfigOrderSuggestEndBillFee("taltevik", "ip", young, region, pin, 0, null));
    }

    @Test
    void compensationOfANonMonthlyOrderFromTheDayBeforeTheFault() {
        prices();
        String config = order(1, new Date(System.currentTimeMillis() - 3 * DAY));
        Order order = current(config);
        Date until = new Date(order.getStartTime().getTime() + 3 * DAY);
        assertTrue(orderService.generateConfigOrderBill(order, until, 0));

        // 4.32 a day; two hours of fault, compensated three times
        Date faultStart = new Date(until.getTime() - 6 * 3600_000L);
        NoneMonthlyOrderCompensationVo vo = orderService.getNoneMonthlyOrderCompensation("taltevik", "ip", config, region, pin,
                faultStart, new Date(faultStart.getTime() + 2 * 3600_000L), 3, new NoneMonthlyOrderCompensationVo());
        assertTrue(vo.getIsSuccess());
        // getOrderPrice is the daily 4.32; 4.32 / 24 = 0.18 an hour, × 2 hours × 3 = 1.08.
        assertEquals(4.32, vo.getOrderPrice(), 0.001);
        assertEquals(1.08, vo.getTotalPrice(), 0.001);

        // For an unknown resource isSuccess is false, with a message saying there was no valid
        // bill in the 24 hours before the fault.
        NoneMonthlyOrderCompensationVo none = orderService.getNoneMonthlyOrderCompensation("taltevik", "ip", uid("ip"), region, pin,
                faultStart, until, 1, new NoneMonthlyOrderCompensationVo());
        assertFalse(none.getIsSuccess());
        assertEquals("发生故障前24小时内无有效账单", none.getMessage());
    }

    @Test
    void updatePriceOfAMonthlyOrderCoversItsRemainingTimeAndItsRenewals() {
        prices();
        String resourceId = order(601, new Date(System.currentTimeMillis() - 10 * DAY));
        assertTrue(orderService.batchRenewOrders(Collections.singletonList(protocol(pin, resourceId, region, 602, null, new Date()))));
        // The order the renewal followed, found through the current order's previous id.
        Order first = orderService.getOrder(current(resourceId).getPreviousId());
        Date now = new Date();

        // the renewal (not started yet) in full, the running month for its rest; "rt" is the ip bandwidth
        BigDecimal price = orderService.calculateUpdatePrice(now, current(resourceId), new HashMap<>(Collections.singletonMap("rt", 10)),
                Collections.singletonMap("bw", new BigDecimal("20")));
        long end = first.getEndTime().getTime();
        long start = new DateTime(first.getEndTime()).minusMonths(1).getMillis();
        // The share of the running month still left after now, with the month taken as one
        // calendar month before the first order's end.
        float rate = (end - now.getTime()) * 1.0f / (end - start);
        // Bandwidth goes from 5 to 10 at 20 a unit, 100 more a month: the two-month renewal adds
        // 200 in full, and the running month adds 100 × rate.
        assertEquals(0, new BigDecimal("200").add(new BigDecimal("100").multiply(BigDecimal.valueOf(rate))).compareTo(price));
    }

    @Test
    void priceSnapshotPolicies() {
        prices();
        Order order = current(order(1, new Date()));
        // Only the price table changes; the order keeps its own snapshot until a policy rewrites
        // it.
        jdbc.update("UPDATE price SET price = 0.00002 WHERE region = ? AND order_type = 1", region);
        List<Order> orders = Arrays.asList(order);

        order.setSnapshot("{}");
        // Policy 3 keeps the snapshot. Policy 1 writes the table's new 0.00002, and policy 2
        // writes 0.00001, the price before the update, both with six decimals. An empty list just
        // returns.
        orderService.setPriceSnapshotPolicy(orders, 3);
        assertEquals("{}", order.getSnapshot());
        orderService.setPriceSnapshotPolicy(orders, 1);
        assertEquals("{\"bw\":0.000020}", order.getSnapshot());
        orderService.setPriceSnapshotPolicy(orders, 2);
        assertEquals("{\"bw\":0.000010}", order.getSnapshot());
        orderService.setPriceSnapshotPolicy(Collections.emptyList(), 1);
    }
}
