/*
 * Drives aggregate orders through OrderService: a main order over one sub-order per resource, or a
 * plain order when a request has a single item. It covers creation, pre-deduction against the user
 * center, charge, renewal, resize, price change, cancel, deletion and queries. Helpers build the
 * AggregateOrderProtocol and its OrderVo items, pair occupation amounts with items by position,
 * and read back the main order, the valid sub-order for a guid and the resource's current billing
 * order. State changes add order records linked by previous id, so tests check op types, record
 * counts and the links between records, along with balances and bills. Refusals are checked by
 * BizException status and a fragment of the message.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AggregateOrderCondition;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.AuditResourceDeleteProtocol;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.fs.Pagination;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.uc.fs.OccupiedProtocal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 聚合订单（大订单、子订单）的下单、续费、变配、预占款、支付、取消、删除及其查询
 */
class AggregateOrderTest extends BillingTestBase {

    @Autowired
    private OrderService orderService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    /** 每个测试自己的地域，价格行互不干扰 */
    private final String region = uid("r");

    /**
     * Defaults for one item: fresh task id, guid and resource id from uid, discount id -1 and
     * discount value 100. The billing formula is the JSON of unit counts that prices() sets prices
     * for.
     */
    private OrderVo vo(String pin, String serviceCode, int orderType, String billingFormula) {
        OrderVo vo = new OrderVo();
        vo.setPin(pin);
        vo.setAppCode("taltevik");
        vo.setServiceCode(serviceCode);
        vo.setRegion(region);
        vo.setNetworkOperator(2);
        vo.setOrderType(orderType);
        vo.setTaskId(uid("task"));
        vo.setGuid(uid("guid"));
        vo.setResourceId(uid(serviceCode));
        vo.setBillingFormula(billingFormula);
        vo.setDiscountId(-1L);
        vo.setDiscountValue(new BigDecimal("100"));
        return vo;
    }

    /** 同一资源的下一次操作（新的 guid） */
    private OrderVo next(OrderVo old, String billingFormula) {
        // Keeps pin, service and order type. A null formula lets the service take the resource's
        // current one, as the renewal fee of 10 for the paid bw 5 shows.
        OrderVo vo = vo(old.getPin(), old.getServiceCode(), old.getOrderType(), billingFormula);
        vo.setResourceId(old.getResourceId());
        return vo;
    }

    /**
     * Wraps the items in an ArrayList so the order list is resizable; the request id is new on
     * each call, and the region comes from the same field as the items'.
     */
    private AggregateOrderProtocol protocol(String pin, int orderType, OrderVo... vos) {
        AggregateOrderProtocol p = new AggregateOrderProtocol();
        p.setPin(pin);
        p.setRequestId(uid("req"));
        p.setRegion(region);
        p.setOrderType(orderType);
        p.setOrderList(new ArrayList<>(Arrays.asList(vos)));
        p.setTime(new Date());
        return p;
    }

    /**
     * Amounts pair with items by position. Fewer amounts leave the later items unoccupied; more
     * amounts than items throw IndexOutOfBoundsException.
     */
    private List<OccupiedProtocal> occupy(AggregateOrderProtocol p, String... amounts) {
        List<OccupiedProtocal> list = new ArrayList<>();
        for (int i = 0; i < amounts.length; i++) {
            OrderVo vo = p.getOrderList().get(i);
            OccupiedProtocal o = new OccupiedProtocal();
            o.setPin(vo.getPin());
            o.setGuid(vo.getGuid());
            o.setAppCode(vo.getAppCode());
            o.setServiceCode(vo.getServiceCode());
            o.setAmount(new BigDecimal(amounts[i]));
            list.add(o);
        }
        return list;
    }

    /** 预占款并支付（资源全部创建成功） */
    private void charge(AggregateOrderProtocol p, String... amounts) {
        // Pre-deduction moves the orders to building (op type 3), the state that the charge moves
        // on to paid (op type 4).
        orderService.batchPreDeduct(occupy(p, amounts));
        orderService.processAggregateOrderCharge(new ArrayList<>(p.getOrderList()), new Date());
    }

    private AggregateOrderProtocol created(AggregateOrderProtocol p) throws Exception {
        // Returns the same protocol, so callers keep its request id and guids for later lookups.
        orderService.processAggregateOrderCreate(p);
        return p;
    }

    /** 请求的大订单（或普通订单）的当前记录 */
    private Order main(AggregateOrderProtocol p) {
        // get(0) is the newest record of the main order; the list runs newest first, as the [4, 3,
        // 1] op types in the query test show.
        return orderService.getAggregateOrderByRequestId(p.getRequestId(), p.getPin()).get(0);
    }

    /** 请求下某资源的有效子订单 */
    private Order sub(AggregateOrderProtocol p, int i) {
        // Matches on the guid of the i-th item and returns null when no valid sub-order has it, as
        // for a plain order.
        for (Order o : orderService.getSubOrders(p.getRequestId())) {
            if (o.getGuid().equals(p.getOrderList().get(i).getGuid())) {
                return o;
            }
        }
        return null;
    }

    private Order billing(OrderVo vo) {
        // The resource's current billing order, which after payment is the sub-order record
        // itself.
        return orderService.getOrder(vo.getPin(), vo.getResourceId(), vo.getAppCode(), vo.getServiceCode());
    }

    private static void eq(String expected, BigDecimal actual) {
        // Both sides are rounded to two decimals with HALF_UP, so 20 equals 20.00.
        assertEquals(new BigDecimal(expected).setScale(2, RoundingMode.HALF_UP), actual.setScale(2, RoundingMode.HALF_UP));
    }

    private static void refused(int status, String message, Executable call) {
        // Fails unless the call throws BizException with this status and a message containing the
        // fragment; the actual message is shown on failure.
        BizException e = assertThrows(BizException.class, call);
        assertEquals(status, e.getStatus());
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    private void prices() {
        // Monthly prices (price type 6): 2 per bw for ip and 30 per cn for vpn, so {"bw":5} costs
        // 10 a month and {"cn":1} costs 30.
        price("ip", 6, region, 2, "bw", "2");
        price("vpn", 6, region, 2, "cn", "30");
    }

    @Test
    void aggregateOrderIsCreatedPreDeductedAndCharged() throws Exception {
        String pin = uid("pin");
        prices();
        userCenter.recharge(pin, new BigDecimal("100"));
        AggregateOrderProtocol p = created(protocol(pin, 602, vo(pin, "ip", 602, "{\"bw\":5}"), vo(pin, "vpn", 602, "{\"cn\":1}")));

        Order main = main(p);
        // The main order has split type 1 and each sub-order split type 2; all start at op type 1
        // and status 0.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(main.getSplitType(), main.getOpType(), main.getStatus()));
        eq("80", main.getTotalFee());
        // The services are compared after sorting, so the order of the comma list does not matter.
        assertEquals("ip,vpn", String.join(",", new java.util.TreeSet<>(Arrays.asList(main.getServiceCode().split(",")))));
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(sub(p, 0).getSplitType(), sub(p, 0).getOpType(), sub(p, 0).getStatus()));
        eq("20", sub(p, 0).getTotalFee()); // 5 * 2 * 2 个月
        eq("60", sub(p, 1).getActualFee()); // 1 * 30 * 2 个月

        // Occupying 20 and 60 holds 80 and moves the main and sub-orders to op type 3.
        orderService.batchPreDeduct(occupy(p, "20", "60"));
        eq("80", userCenter.getOccupied(pin));
        assertEquals(3, main(p).getOpType().intValue());
        assertEquals(3, sub(p, 1).getOpType().intValue());

        // Charging moves them to op type 4 and records the paid fee on the main order.
        orderService.processAggregateOrderCharge(new ArrayList<>(p.getOrderList()), new Date());
        main = main(p);
        assertEquals(4, main.getOpType().intValue());
        eq("80", main.getActualPaidFee());
        for (int i = 0; i < 2; i++) {
            Order paid = billing(p.getOrderList().get(i));
            // After payment, the billing order of each resource is the sub-order record itself,
            // with split type 2 and status 2.
            assertEquals(sub(p, i).getId(), paid.getId());
            assertEquals(Arrays.asList(4, 2, 2), Arrays.asList(paid.getOpType(), paid.getStatus(), paid.getSplitType()));
            assertEquals(p.getOrderList().get(i).getResourceId(), paid.getResourceId());
            Bill bill = billService.getLastBill(paid.getId());
            assertEquals(1, bill.getStatus().intValue());
            assertEquals(1, bill.getOpType().intValue());
            eq(i == 0 ? "20" : "60", bill.getPayFee());
            // The first bill (op type 1) runs up to the order's end.
            assertEquals(paid.getEndTime(), bill.getBillEnd());
        }
        // 100 - 80 = 20 is left, and nothing remains occupied.
        eq("20", userCenter.getBalance(pin));
        eq("0", userCenter.getOccupied(pin));
        // 已支付的订单不能再回到资源构建中
        refused(503, "操作类型不合法", () -> orderService.updateOpType(pin, 3, Collections.singletonList(sub(p, 0)), new Date()));
    }

    @Test
    void mainOrderCountsTheSubOrdersOfEachService() throws Exception {
        String pin = uid("pin");
        prices();
        // 601 buys one month: three ip items at 5 * 2 each and one vpn item at 30.
        AggregateOrderProtocol p = created(protocol(pin, 601, vo(pin, "vpn", 601, "{\"cn\":1}"), vo(pin, "ip", 601, "{\"bw\":5}"),
                vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "ip", 601, "{\"bw\":5}")));
        Order main = main(p);
        // the main order's formula: each service with its count of sub-orders
        assertTrue(main.getFormula().matches(".*\"serviceCode\":\"ip\"[^}]*}:3.*"), main.getFormula());
        assertTrue(main.getFormula().matches(".*\"serviceCode\":\"vpn\"[^}]*}:1.*"), main.getFormula());
        eq("60", main.getTotalFee()); // 3 * 5 * 2 + 30
        assertEquals(4, orderService.getSubOrders(p.getRequestId()).size());
    }

    @Test
    void preDeductionIsRefusedWhenNotCoveredAndDiscardEndsTheOrdersAsFailed() throws Exception {
        String pin = uid("pin");
        prices();
        userCenter.recharge(pin, new BigDecimal("50"));
        AggregateOrderProtocol p = created(protocol(pin, 602, vo(pin, "ip", 602, "{\"bw\":5}"), vo(pin, "vpn", 602, "{\"cn\":1}")));

        // A balance of 50 cannot cover 80, so the whole batch is refused with status 2.
        refused(2, "占款失败", () -> orderService.batchPreDeduct(occupy(p, "20", "60")));
        assertEquals(1, main(p).getOpType().intValue()); // 资源构建的状态随之回滚
        assertEquals(1, sub(p, 0).getOpType().intValue());
        // No partial occupation is left behind.
        eq("0", userCenter.getOccupied(pin));

        userCenter.recharge(pin, new BigDecimal("50"));
        // After a second recharge, the same occupation succeeds.
        orderService.batchPreDeduct(occupy(p, "20", "60"));
        eq("80", userCenter.getOccupied(pin));
        // Discarding releases the occupation and fails every sub-order with op type 9.
        orderService.batchDiscardPreDeduction(new ArrayList<>(p.getOrderList()), new Date());
        eq("0", userCenter.getOccupied(pin));
        assertEquals(9, sub(p, 0).getOpType().intValue());
        assertEquals(9, sub(p, 1).getOpType().intValue());
        assertEquals(9, main(p).getOpType().intValue()); // 子订单全部失败，大订单随之失败
        // 已无预占款可释放
        refused(503, "取消预占款失败", () -> orderService.batchDiscardPreDeduction(new ArrayList<>(p.getOrderList()), new Date()));
        int rows = orderService.getOrderCountByRequestId(p.getRequestId());
        // Counting records before and after shows that updateMainOrder writes nothing for a failed
        // main order.
        orderService.updateMainOrder(new Date(), pin, orderService.getSubOrders(p.getRequestId())); // 大订单已失败：不更新
        assertEquals(rows, orderService.getOrderCountByRequestId(p.getRequestId()));
        // 未在资源构建中的订单不能支付
        refused(512, "没有找到待支付订单", () -> orderService.processAggregateOrderChargeSucceed(new ArrayList<>(p.getOrderList()), new Date()));
        // Nothing was paid: the balance still holds both recharges.
        eq("100", userCenter.getBalance(pin));
    }

    @Test
    void chargePaysTheBuiltSubOrdersAndRebirthChecksTheFailedOnes() throws Exception {
        String pin = uid("pin");
        prices();
        userCenter.recharge(pin, new BigDecimal("100"));
        AggregateOrderProtocol p = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "vpn", 601, "{\"cn\":1}")));
        AggregateOrderProtocol rebirth = new AggregateOrderProtocol();
        rebirth.setPin(pin);
        // Rebirth is looked up by the main order's orderMid.
        rebirth.setOrderMid(main(p).getOrderMid());
        refused(503, "没有失败的子订单", () -> orderService.processAggregateOrderRebirth(rebirth));
        orderService.batchPreDeduct(occupy(p, "10", "30"));
        // Once occupied, the orders are in building, and rebirth is refused with 503.
        refused(503, "请稍后再试", () -> orderService.processAggregateOrderRebirth(rebirth));

        // The vpn item reports a failed build, so the charge fails that sub-order and pays ip
        // alone.
        p.getOrderList().get(1).setIsResouceBuildSuccess(false);
        orderService.processAggregateOrderCharge(new ArrayList<>(p.getOrderList()), new Date());
        assertEquals(9, sub(p, 1).getOpType().intValue());
        Order paid = sub(p, 0);
        assertEquals(Arrays.asList(4, 2), Arrays.asList(paid.getOpType(), paid.getStatus()));
        eq("10", billService.getLastBill(paid.getId()).getPayFee());
        Order main = main(p);
        assertEquals(4, main.getOpType().intValue());
        eq("10", main.getActualPaidFee());
        // 100 - 10 paid; the 30 held for the failed vpn item is released.
        eq("90", userCenter.getBalance(pin));
        eq("0", userCenter.getOccupied(pin));

        int rows = orderService.getOrderCountByRequestId(p.getRequestId());
        // With a failed sub-order the check passes, yet no record is written.
        orderService.processAggregateOrderRebirth(rebirth); // 大订单下有失败的子订单：通过检查
        assertEquals(rows, orderService.getOrderCountByRequestId(p.getRequestId()));
        // A sub-order's orderMid does not lead to a main order, so the lookup fails with 501.
        rebirth.setOrderMid(paid.getOrderMid());
        refused(501, "找不到对应的订单", () -> orderService.processAggregateOrderRebirth(rebirth));
    }

    @Test
    void actualFeeOfAnUnpaidOrderIsModifiedAndSplitOverItsSubOrders() throws Exception {
        String pin = uid("pin");
        prices();
        // Config price (price type 1), used by the config order below.
        price("ip", 1, region, 2, "bw", "0.5");
        AggregateOrderProtocol p = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "vpn", 601, "{\"cn\":1}")));
        Order old = main(p);

        // Changing the actual fee writes a new main record with op type 2, flagged as modified and
        // linked to the old record, while the total fee stays 40.
        orderService.processAggregateOrderModifyActualFee(old.getOrderMid(), new BigDecimal("33"), "ops", "cheaper");
        Order main = main(p);
        assertEquals(Arrays.asList(2, 1, old.getId()), Arrays.asList(main.getOpType(), main.getIsActualFeeModified(), main.getPreviousId()));
        eq("33", main.getActualFee());
        eq("40", main.getTotalFee());
        assertEquals("ops", main.getOperatorName());
        eq("8.25", sub(p, 0).getActualFee()); // 33 * 10 / 40
        // The vpn share is 33 * 30 / 40 = 24.75, and the two shares add back up to 33.
        eq("24.75", sub(p, 1).getActualFee());
        assertEquals(2, sub(p, 1).getOpType().intValue());
        // The modified sub-orders take the old ones' place, so there are still two valid
        // sub-orders.
        assertEquals(2, orderService.getSubOrders(p.getRequestId()).size());

        // A single item makes a plain order: split type 0 and no sub-orders.
        AggregateOrderProtocol single = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}")));
        Order common = main(single);
        assertEquals(0, common.getSplitType().intValue());
        eq("10", common.getTotalFee());
        assertTrue(orderService.getSubOrders(single.getRequestId()).isEmpty());
        orderService.processAggregateOrderModifyActualFee(common.getOrderMid(), new BigDecimal("7"), "ops", "r");
        eq("7", main(single).getActualFee());
        assertEquals(2, main(single).getOpType().intValue());
        // Two records: the created one and the modified one.
        assertEquals(2, orderService.getOrderCountByRequestId(single.getRequestId()));

        refused(501, "找不到待支付订单", () -> orderService.processAggregateOrderModifyActualFee("nomid", BigDecimal.ONE, "ops", "r"));
        AggregateOrderProtocol config = created(protocol(pin, 1, vo(pin, "ip", 1, "{\"bw\":4,\"timeUnit\":3}")));
        // Config orders (type 1) refuse price changes with 505.
        refused(505, "不支持改价", () -> orderService.processAggregateOrderModifyActualFee(main(config).getOrderMid(), BigDecimal.ONE, "ops", "r"));
        orderService.processAggregateOrderCancel(pin, single.getRequestId());
        // After the cancel, no unpaid order is left to change.
        refused(501, "找不到待支付订单", () -> orderService.processAggregateOrderModifyActualFee(common.getOrderMid(), BigDecimal.ONE, "ops", "r"));
    }

    @Test
    void cancelEndsUnpaidOrdersOnceAndRefusesOrdersInBuilding() throws Exception {
        String pin = uid("pin");
        prices();
        AggregateOrderProtocol p = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "vpn", 601, "{\"cn\":1}")));

        // Cancel moves the main order and both sub-orders to op type 5, adding one record each: 3
        // + 3 = 6.
        orderService.processAggregateOrderCancel(pin, p.getRequestId());
        assertEquals(5, main(p).getOpType().intValue());
        assertEquals(5, sub(p, 0).getOpType().intValue());
        assertEquals(5, sub(p, 1).getOpType().intValue());
        assertEquals(6, orderService.getOrderCountByRequestId(p.getRequestId()));
        orderService.processAggregateOrderCancel(pin, p.getRequestId()); // 已取消：作为成功，不再写
        assertEquals(6, orderService.getOrderCountByRequestId(p.getRequestId()));
        // An unknown request id fails with 501.
        refused(501, "获取订单失败", () -> orderService.processAggregateOrderCancel(pin, uid("req")));

        AggregateOrderProtocol building = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "vpn", 601, "{\"cn\":1}")));
        List<String> guids = Arrays.asList(building.getOrderList().get(0).getGuid(), building.getOrderList().get(1).getGuid());
        // Marking the guids as building adds one record per order (3 + 3 = 6); the repeat adds
        // none.
        orderService.processAggregateOrderResourceBuilding(pin, guids);
        orderService.processAggregateOrderResourceBuilding(pin, guids); // 已在构建中：不再写
        assertEquals(6, orderService.getOrderCountByRequestId(building.getRequestId()));
        assertEquals(3, main(building).getOpType().intValue());
        // An order in building cannot be cancelled, and the refusal leaves the sub-order in
        // building.
        refused(503, "操作类型不合法", () -> orderService.processAggregateOrderCancel(pin, building.getRequestId()));
        assertEquals(3, sub(building, 0).getOpType().intValue());
        refused(501, "获取订单失败", () -> orderService.processAggregateOrderResourceBuilding(pin, Collections.singletonList(uid("guid"))));
    }

    @Test
    void renewalIsPricedPerSubOrderAndPaidAfterThePreviousPeriod() throws Exception {
        String pin = uid("pin");
        prices();
        userCenter.recharge(pin, new BigDecimal("200"));
        AggregateOrderProtocol p = created(protocol(pin, 602, vo(pin, "ip", 602, "{\"bw\":5}"), vo(pin, "vpn", 602, "{\"cn\":1}")));
        // The first period is two months (602) and is paid in full.
        charge(p, "20", "60");
        Order prev = billing(p.getOrderList().get(0));

        // The renewal items keep the resources and pass no formula, so the price uses the paid bw
        // 5 and cn 1; 601 adds one month.
        AggregateOrderProtocol r = protocol(pin, 601, next(p.getOrderList().get(0), null), next(p.getOrderList().get(1), null));
        orderService.processAggregateOrderCreateRenew(r);
        Order renewal = sub(r, 0);
        assertEquals(Arrays.asList(6, 0, 601, prev.getId()), Arrays.asList(renewal.getOpType(), renewal.getStatus(), renewal.getOrderType(), renewal.getPreviousId()));
        // The renewal period starts one second after the previous end.
        assertEquals(prev.getEndTime().getTime() + 1000, renewal.getStartTime().getTime());
        eq("10", renewal.getTotalFee()); // 5 * 2 * 1 个月
        eq("30", sub(r, 1).getTotalFee());
        Order main = main(r);
        assertEquals(Arrays.asList(1, 6), Arrays.asList(main.getSplitType(), main.getOpType()));
        eq("40", main.getActualFee());
        // The request's create op type is reported as 6 for a renewal, against 1 for a purchase in
        // the query test.
        assertEquals(6, orderService.getOrderCreateOpTypeByRequestId(r.getRequestId(), pin).intValue());
        // The previous order of a renewal guid is the paid order it renews.
        assertEquals(prev.getId(), orderService.getBizPreOrder(r.getOrderList().get(0).getGuid()).getId());

        charge(r, "10", "30");
        // Once paid, the billing order is the renewal's sub-order record.
        Order paid = billing(r.getOrderList().get(0));
        assertEquals(sub(r, 0).getId(), paid.getId());
        assertEquals(Arrays.asList(4, 2), Arrays.asList(paid.getOpType(), paid.getStatus()));
        Order old = orderService.getOrderAllStatusById(prev.getId());
        assertEquals(Arrays.asList(0, 3), Arrays.asList(old.getIsValid(), old.getStatus())); // 已续费
        Bill bill = billService.getLastBill(paid.getId());
        // The renewal bill has op type 2 and starts where the renewal period starts.
        assertEquals(2, bill.getOpType().intValue());
        eq("10", bill.getPayFee());
        assertEquals(prev.getEndTime().getTime() + 1000, bill.getBillStart().getTime());
        // 200 - 80 - 40 = 80.
        eq("80", userCenter.getBalance(pin));
        eq("40", main(r).getActualPaidFee());
        // Bill op types are keyed by orderMid: 2 for the renewal's main and sub-orders, 1 for the
        // first purchase.
        Map<String, Integer> billOpTypes = orderService.getBillOpTypes4Order(Arrays.asList(p.getRequestId(), r.getRequestId()));
        assertEquals(2, billOpTypes.get(paid.getOrderMid()).intValue());
        assertEquals(2, billOpTypes.get(main(r).getOrderMid()).intValue());
        assertEquals(1, billOpTypes.get(main(p).getOrderMid()).intValue());

        // 单个资源续费为普通订单；再次续费时前一笔未支付的续费被逻辑删除
        AggregateOrderProtocol one = protocol(pin, 601, next(p.getOrderList().get(0), null));
        orderService.processAggregateOrderCreateRenew(one);
        Order first = main(one);
        assertEquals(Arrays.asList(0, 6), Arrays.asList(first.getSplitType(), first.getOpType()));
        AggregateOrderProtocol two = protocol(pin, 602, next(p.getOrderList().get(0), null));
        // The second renewal of the same resource removes the first, still unpaid renewal, whose
        // request then has no main order at all.
        orderService.processAggregateOrderCreateRenew(two);
        assertNull(orderService.getAggregateOrderByRequestId(one.getRequestId(), pin));
        List<Order> init = orderService.getOrdersOfInitStatusByGuid(two.getOrderList().get(0).getGuid(), pin, "taltevik", "ip");
        assertEquals(1, init.size());
        // 602 renews for two months: 5 * 2 * 2 = 20.
        eq("20", init.get(0).getTotalFee());
        assertTrue(orderService.getOrdersOfInitStatusByGuid(one.getOrderList().get(0).getGuid(), pin, "taltevik", "ip").isEmpty());
    }

    @Test
    void resizeIsPricedForTheRestOfThePaidPeriodAndPaidAsResize() throws Exception {
        String pin = uid("pin");
        prices();
        price("ip", 1, region, 2, "bw", "0.5");
        userCenter.recharge(pin, new BigDecimal("100"));
        // Two months of ip at bw 5, paid with 20.
        AggregateOrderProtocol p = created(protocol(pin, 602, vo(pin, "ip", 602, "{\"bw\":5}")));
        charge(p, "20");
        Order prev = billing(p.getOrderList().get(0));

        AggregateOrderProtocol z = protocol(pin, 602, next(p.getOrderList().get(0), "{\"bw\":10}"));
        // Resize to bw 10 writes a plain order (split type 0, op type 7) that is linked to the
        // paid order and ends with it.
        orderService.processAggregateOrderCreateResizeFormula(z);
        Order resize = main(z);
        assertEquals(Arrays.asList(7, 0, 0, prev.getId()), Arrays.asList(resize.getOpType(), resize.getStatus(), resize.getSplitType(), resize.getPreviousId()));
        assertEquals(prev.getEndTime(), resize.getEndTime());
        eq("20", resize.getTotalFee()); // (10 - 5) * 2 * 剩余的 2 个月
        assertEquals("{\"bw\":10}", resize.getFormula());

        // Paying the resize puts the new formula on the billing order and ends the old order as
        // resized (status 4).
        charge(z, "20");
        Order paid = billing(z.getOrderList().get(0));
        assertEquals(Arrays.asList(4, 2, "{\"bw\":10}"), Arrays.asList(paid.getOpType(), paid.getStatus(), paid.getFormula()));
        Order old = orderService.getOrderAllStatusById(prev.getId());
        assertEquals(Arrays.asList(0, 4), Arrays.asList(old.getIsValid(), old.getStatus())); // 已变配
        Bill bill = billService.getLastBill(paid.getId());
        // The resize bill has op type 3.
        assertEquals(3, bill.getOpType().intValue());
        eq("20", bill.getPayFee());
        // 100 - 20 - 20 = 60.
        eq("60", userCenter.getBalance(pin));

        // 按配置计费的资源按配置单价计一天
        AggregateOrderProtocol c = created(protocol(pin, 1, vo(pin, "ip", 1, "{\"bw\":4,\"timeUnit\":3}")));
        // The occupation of 2 matches one day of bw 4 at 0.5.
        charge(c, "2");
        // The resize formula may be given as key and value pairs; it is stored as a plain JSON
        // map.
        AggregateOrderProtocol cz = protocol(pin, 1, next(c.getOrderList().get(0), "[{\"key\":\"bw\",\"value\":6}]"));
        orderService.processAggregateOrderCreateResizeFormula(cz);
        eq("3", main(cz).getTotalFee()); // 6 * 0.5
        assertEquals("{\"bw\":6}", main(cz).getFormula());
    }

    @Test
    void deleteEndsConfigOrdersWithTheirBillAndMonthlyOnlyWhenExpired() throws Exception {
        String pin = uid("pin");
        prices();
        price("ip", 1, region, 2, "bw", "0.5");
        price("vpn", 1, region, 2, "cn", "3");
        userCenter.recharge(pin, new BigDecimal("200"));
        // Two config orders (type 1) with daily prices: ip at 4 * 0.5 = 2 and vpn at 1 * 3 = 3.
        AggregateOrderProtocol c = created(protocol(pin, 1, vo(pin, "ip", 1, "{\"bw\":4,\"timeUnit\":3}"), vo(pin, "vpn", 1, "{\"cn\":1,\"timeUnit\":3}")));
        charge(c, "2", "3");
        OrderVo ip = c.getOrderList().get(0);
        // A paid config order stays at status 1, while a paid monthly order is at status 2.
        assertEquals(1, billing(ip).getStatus().intValue());
        eq("200", userCenter.getBalance(pin)); // 按配置计费：支付时不出账

        AuditResourceDeleteProtocol audit = new AuditResourceDeleteProtocol();
        audit.setPin(pin);
        audit.setAppCode("taltevik");
        audit.setServiceCode("ip");
        audit.setResourceId(ip.getResourceId());
        audit.setOpType(11);
        audit.setOperatorName("ops");
        audit.setOpComment("pass");
        Order before = billing(ip);
        // The audit writes a new current record with op type 11, delete process status 1, operator
        // type 1 and the audit's operator and comment, linked to the record before it.
        orderService.adminAudit4ResourceDelete(audit);
        Order audited = billing(ip);
        assertEquals(Arrays.asList(11, 1, before.getId(), 1, "ops", "pass"), Arrays.asList(audited.getOpType(),
                audited.getDeleteProcessStatus(), audited.getPreviousId(), audited.getOperatorType(), audited.getOperatorName(), audited.getOpComment()));

        AggregateOrderProtocol d = protocol(pin, 1, c.getOrderList().get(0), c.getOrderList().get(1));
        // Deleting the config orders bills the first day (2 and 3), marks both orders deleted and
        // records AE state 6 for each resource.
        orderService.processAggregateOrderDelete(d);
        for (int i = 0; i < 2; i++) {
            Order deleted = billing(c.getOrderList().get(i));
            assertEquals(Arrays.asList(8, 2, 1), Arrays.asList(deleted.getOpType(), deleted.getStatus(), deleted.getIsDeleted()));
            Bill bill = billService.getLastBill(deleted.getId()); // 第一天的账单
            eq(i == 0 ? "2" : "3", bill.getPayFee());
            assertEquals(1, bill.getStatus().intValue());
            assertEquals(6, orderService.getAeState("taltevik", c.getOrderList().get(i).getServiceCode(),
                    c.getOrderList().get(i).getResourceId(), region).getState());
        }
        // 200 - 2 - 3 = 195.
        eq("195", userCenter.getBalance(pin));
        // Deleting again returns true and changes nothing.
        assertTrue(orderService.deleteResource(new Date(), pin, 0, ip)); // 已删除：作为成功
        // Once deleted, the resource has no current order, so the audit fails with 401, just as it
        // does for an unknown resource.
        refused(401, "获取订单失败", () -> orderService.adminAudit4ResourceDelete(audit));
        audit.setResourceId(uid("ip"));
        refused(401, "获取订单失败", () -> orderService.adminAudit4ResourceDelete(audit));

        AggregateOrderProtocol m = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "vpn", 601, "{\"cn\":1}")));
        charge(m, "10", "30");
        AggregateOrderProtocol dm = protocol(pin, 601, m.getOrderList().get(0), m.getOrderList().get(1));
        // A monthly order still inside its period cannot be deleted (503) and keeps op type 4.
        refused(503, "订单未过期", () -> orderService.processAggregateOrderDelete(dm));
        assertEquals(4, billing(m.getOrderList().get(0)).getOpType().intValue());
        // Its end time is moved one minute into the past, so deletion treats it as expired.
        jdbc.update("UPDATE orders SET end_time = ? WHERE id = ?", new Date(System.currentTimeMillis() - 60000L), billing(m.getOrderList().get(0)).getId());
        assertTrue(orderService.deleteResource(new Date(), pin, 0, m.getOrderList().get(0)));
        Order expired = orderService.getOrderByOrderMid(sub(m, 0).getOrderMid(), pin);
        assertEquals(Arrays.asList(8, 1), Arrays.asList(expired.getOpType(), expired.getIsDeleted()));
        // Deleting an expired monthly order records state 14 and charges nothing more: 195 - 40 =
        // 155.
        assertEquals(14, orderService.getAeState("taltevik", "ip", m.getOrderList().get(0).getResourceId(), region).getState());
        eq("155", userCenter.getBalance(pin));
    }

    @Test
    void queriesReturnTheOrdersOfTheirRequestsFilteredAndPaged() throws Exception {
        String pin = uid("pin");
        prices();
        userCenter.recharge(pin, new BigDecimal("100"));
        // Request a is created, occupied and charged; request b is only created.
        AggregateOrderProtocol a = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":5}"), vo(pin, "vpn", 601, "{\"cn\":1}")));
        charge(a, "10", "30");
        AggregateOrderProtocol b = created(protocol(pin, 601, vo(pin, "ip", 601, "{\"bw\":1}")));
        Date after = new Date(System.currentTimeMillis() + 60000L);

        // a has 9 records: three for the main order (op types 1, 3, 4) and six for its two
        // sub-orders.
        assertEquals(9, orderService.getOrderCountByRequestId(a.getRequestId()));
        assertEquals(6, orderService.getCommonOrdersByRequestId(a.getRequestId()).size()); // 子订单的全部记录
        assertEquals(1, orderService.getCommonOrdersByRequestId(b.getRequestId()).size());
        assertEquals(2, orderService.getSubOrders(a.getRequestId()).size());
        assertEquals(orderService.getSubOrders(a.getRequestId()).get(0).getId(), orderService.getSubOrdersByRequestId(a.getRequestId()).get(0).getId());
        List<Order> history = orderService.getAggregateOrderByRequestId(a.getRequestId(), pin);
        // Newest first: paid, building, created.
        assertEquals(Arrays.asList(4, 3, 1), Arrays.asList(history.get(0).getOpType(), history.get(1).getOpType(), history.get(2).getOpType()));
        // Another pin gets an empty list.
        assertTrue(orderService.getAggregateOrderByRequestId(a.getRequestId(), uid("pin")).isEmpty());

        AggregateOrderCondition cond = new AggregateOrderCondition();
        cond.setPin(pin);
        // Counting by pin gives one main order per request.
        assertEquals(2, orderService.getAggregateOrdersCount(cond));
        // Two pages of one order each list b before a.
        List<Order> page1 = orderService.getAggregateOrderList(cond, new Pagination(1, 1, 2));
        List<Order> page2 = orderService.getAggregateOrderList(cond, new Pagination(2, 1, 2));
        assertEquals(Arrays.asList(b.getRequestId(), a.getRequestId()), Arrays.asList(page1.get(0).getRequestId(), page2.get(0).getRequestId()));
        cond.setRequestId(a.getRequestId());
        // With the request id and no pagination, a's main order comes back.
        assertEquals(main(a).getId(), orderService.getAggregateOrderList(cond, null).get(0).getId());
        cond.setRequestId(null);
        cond.setOrderMid(main(b).getOrderMid());
        cond.setAppCode("taltevik");
        assertEquals(1, orderService.getAggregateOrdersCount(cond));
        cond.setOrderMid(null);
        // A start time after creation matches nothing, while the same bound used as the end time
        // matches both requests.
        cond.setStartTime(after);
        assertEquals(0, orderService.getAggregateOrdersCount(cond));
        cond.setStartTime(null);
        cond.setEndTime(after);
        assertEquals(2, orderService.getAggregateOrdersCount(cond));

        // Op type 1 records of both requests: a's main order and two sub-orders plus b's order,
        // with the first from the smaller request id.
        List<Order> created = orderService.getOrderListGroupByRequestId(Arrays.asList(b.getRequestId(), a.getRequestId()), Collections.singletonList(1));
        assertEquals(4, created.size());
        assertEquals(a.getRequestId().compareTo(b.getRequestId()) < 0 ? a.getRequestId() : b.getRequestId(), created.get(0).getRequestId());
        // a has three records with op type 3 or 9: the main order and both sub-orders in building.
        assertEquals(3, orderService.getOrderListGroupByRequestId(Collections.singletonList(a.getRequestId()), Arrays.asList(3, 9)).size());

        assertEquals(1, orderService.getOrderCreateOpTypeByRequestId(a.getRequestId(), pin).intValue());
        // An unknown or empty request id gives null.
        assertNull(orderService.getOrderCreateOpTypeByRequestId(uid("req"), pin));
        assertNull(orderService.getOrderCreateOpTypeByRequestId("", pin));
        assertNull(orderService.getBizPreOrder(a.getOrderList().get(0).getGuid())); // 新购没有前序订单
        assertEquals(1, orderService.getBillOpTypes4Order(Collections.singletonList(b.getRequestId())).get(main(b).getOrderMid()).intValue());
        // An empty list is refused with 701, and an unknown request with 702.
        refused(701, "参数不能为空", () -> orderService.getBillOpTypes4Order(Collections.emptyList()));
        refused(702, "查询订单失败", () -> orderService.getBillOpTypes4Order(Collections.singletonList(uid("req"))));
        // b's order is still in its initial state, while a's orders are paid.
        assertEquals(1, orderService.getOrdersOfInitStatusByGuid(b.getOrderList().get(0).getGuid(), pin, "taltevik", "ip").size());
        assertTrue(orderService.getOrdersOfInitStatusByGuid(a.getOrderList().get(0).getGuid(), pin, "taltevik", "ip").isEmpty());
        // True when any guid is in use; false for unknown guids and for an empty list.
        assertTrue(orderService.guidInUse(Arrays.asList(uid("guid"), b.getOrderList().get(0).getGuid())));
        assertTrue(!orderService.guidInUse(Collections.singletonList(uid("guid"))));
        assertTrue(!orderService.guidInUse(Collections.emptyList()));
    }
}
