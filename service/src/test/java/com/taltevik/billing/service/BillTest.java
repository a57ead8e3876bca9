/*
 * Exercises bill generation and charging against the MariaDB test database and the in-memory user
 * center that BillingTestBase sets up. Each test writes its own price rows through price(), funds
 * or discounts its own pin through userCenter, and creates orders through OrderService with
 * oneTime or batchCreated. It then reads back the order's last bill, the user's balance and the
 * ebs_bill rows that split a paid amount. Creating an order already bills and charges it, so later
 * balance assertions include that first charge. Amounts are compared with assertAmount, which
 * ignores scale.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.po.Discount;
import com.taltevik.uc.fs.UserVo;
import com.taltevik.uc.vo.DiscountInfoReqVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 账单的生成与扣费
 */
class BillTest extends BillingTestBase {

    @Autowired
    private OrderService orderService;

    /**
     * Injected by bean name, so these tests use the defaultBillServiceTemplate bean of
     * BillService.
     */
    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    /**
     * Fresh per test instance. Under JUnit's default per-method lifecycle, each test gets its own
     * user and region, so its price rows, balance and bill count stay apart from other tests.
     */
    private final String pin = uid("pin");
    private final String region = uid("r");

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /**
     * compareTo ignores scale, so "6.56" matches a stored 6.560000, which BigDecimal.equals would
     * reject. The failure message shows both values.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, dec(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    /**
     * Gives the test user a discount with this id and value in the in-memory user center. In these
     * tests, a value of 80 makes the user pay 80% of the bill fee, and 50 makes the user pay half.
     */
    private void discount(long id, String value) {
        DiscountInfoReqVo only = new DiscountInfoReqVo();
        only.setPin(pin);
        userCenter.addDiscount(only, id, dec(value));
    }

    /**
     * Ordering by id returns the rows in insertion order, so index 0 is the first row written for
     * the bill.
     */
    private List<Map<String, Object>> ebsRows(Bill bill) {
        return jdbc.queryForList("SELECT * FROM ebs_bill WHERE parent_id = ? ORDER BY id", bill.getId());
    }

    /**
     * Adds up separate_amount over the bill's rows and gives zero when there are none. The cast
     * expects the driver to return that column as BigDecimal.
     */
    private BigDecimal ebsSum(Bill bill) {
        return ebsRows(bill).stream().map(r -> (BigDecimal) r.get("separate_amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Creates an order through processOrder with order type 5, network operator 2 and action
     * "create", and fails if that call returns false. It then reloads the order by user, resource,
     * app and service code; the returned order has already been billed.
     */
    private Order oneTime(String formula) {
        String res = uid("ip");
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), res, pin, "taltevik", "ip",
                "create", new Date(), formula, 5, region, 2, null));
        return orderService.getOrder(pin, res, "taltevik", "ip");
    }

    /**
     * Creates one order through the batch intake for the given owner and service, with a fresh
     * resource id and the test's region. The lookup needs that resource id, so it is read back
     * from the protocol.
     */
    private Order batchCreated(String owner, String serviceCode, int orderType, String formula) {
        BatchOrderProtocol p = new BatchOrderProtocol();
        p.setGuid(uid("guid"));
        p.setPin(owner);
        p.setAppCode("taltevik");
        p.setServiceCode(serviceCode);
        p.setResourceId(uid("res"));
        p.setTime(new Date());
        p.setOrderType(orderType);
        p.setFormulaMapStr(formula);
        p.setRegion(region);
        p.setNetworkOperator(2);
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(p)));
        return orderService.getOrder(owner, p.getResourceId(), "taltevik", serviceCode);
    }

    /**
     * Builds the startTime/endTime map that the bill service takes as a billing period. For
     * example, a 10:00 start with millis 3600000 gives an 11:00 end.
     */
    private Map<String, Date> bucket(Date start, long millis) {
        Map<String, Date> bucket = new HashMap<>();
        bucket.put("startTime", start);
        bucket.put("endTime", new Date(start.getTime() + millis));
        return bucket;
    }

    /**
     * vo is priced at 0.8 and cf at 0.2, so {vo:10, cf:1} costs 10 × 0.8 + 1 × 0.2 = 8.2. The 80
     * discount makes the user pay 8.2 × 0.8 = 6.56 with 1.64 discounted, and the balance falls
     * from 100 to 93.44. A user without a discount gets a Discount whose id is -1.
     */
    @Test
    void oneTimeOrderIsBilledAndChargedAtTheUsersDiscount() {
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 5, region, 2, "cf", "0.2");
        discount(77, "80");
        userCenter.recharge(pin, dec("100"));

        Order order = oneTime("{\"vo\":10,\"cf\":1}");

        Bill bill = billService.getLastBill(order.getId());
        assertAmount("8.2", bill.getBillFee());
        assertAmount("6.56", bill.getPayFee());
        assertAmount("1.64", bill.getDisFee());
        assertEquals(1, bill.getStatus().intValue());
        assertEquals(1, bill.getOpType().intValue());
        assertEquals(77L, bill.getDiscountId().longValue());
        assertAmount("93.44", userCenter.getBalance(pin));
        assertEquals(1, bill.getEbs().intValue());
        assertAmount("6.56", ebsSum(bill));
        Discount discount = billService.getDiscount(pin, "taltevik", "ip", 5, region);
        assertEquals(77L, discount.discountId);
        assertEquals(80d, discount.discountValue);
        assertEquals(-1L, billService.getDiscount(uid("pin"), "taltevik", "ip", 5, region).discountId);
    }

    /**
     * At 12 per bw with bw 2, the fee is 24. With no balance, the bill stays unpaid (status 2),
     * nothing is taken and no EBS rows are written. After a 100 recharge, the next bill is paid
     * (status 1), leaving 76, and its fee is split over two ebs_bill rows.
     */
    @Test
    void balanceDecidesPaidOrInArrearAndEbsRowsSplitByMonth() {
        price("ip", 6, region, 2, "bw", "12");
        Bill unpaid = billService.getLastBill(batchCreated(pin, "ip", 601, "{\"bw\":2}").getId());
        assertEquals(2, unpaid.getStatus().intValue());
        assertAmount("24", unpaid.getBillFee());
        assertAmount("0", unpaid.getPayFee());
        assertAmount("0", userCenter.getBalance(pin));
        assertTrue(ebsRows(unpaid).isEmpty());

        userCenter.recharge(pin, dec("100"));
        Bill paid = billService.getLastBill(batchCreated(pin, "ip", 601, "{\"bw\":2}").getId());
        assertEquals(1, paid.getStatus().intValue());
        assertAmount("76", userCenter.getBalance(pin));
        List<Map<String, Object>> rows = ebsRows(paid);
        assertEquals(2, rows.size());
        assertAmount("24", ebsSum(paid));
        // Recomputes the first row as the fee's share of the days left in the starting month. For
        // example, a period that starts on the 20th of a 30-day month and lasts 31 days gives
        // firstMonth 11. Then 24 × 0.3548387096 (the ratio cut to 10 places) = 8.5161290304, which
        // is cut to 8.516129.
        LocalDate from = new LocalDate(CommonUtils.calculateBillStartTime(paid.getBillEnd(), 601));
        int days = Days.daysBetween(from, new LocalDate(paid.getBillEnd())).getDays() + 1;
        int firstMonth = from.dayOfMonth().getMaximumValue() - from.getDayOfMonth() + 1;
        assertAmount(dec("24").multiply(BigDecimal.valueOf(firstMonth).divide(BigDecimal.valueOf(days), 10,
                RoundingMode.DOWN)).setScale(6, RoundingMode.DOWN).toPlainString(), (BigDecimal) rows.get(0).get("separate_amount"));

        // 白名单用户（userGroup 8）照常扣费，但不写 EBS
        String white = uid("pin");
        // This group-8 user, recharged with 30, is charged the same 24 and keeps 6, while the
        // bill's EBS flag is 0.
        UserVo user = new UserVo();
        user.setPin(white);
        user.setUserGroup(8);
        userCenter.addUser(user);
        userCenter.recharge(white, dec("30"));
        Bill whiteBill = billService.getLastBill(batchCreated(white, "ip", 601, "{\"bw\":2}").getId());
        assertEquals(1, whiteBill.getStatus().intValue());
        assertEquals(0, whiteBill.getEbs().intValue());
        assertTrue(ebsRows(whiteBill).isEmpty());
        assertAmount("6", userCenter.getBalance(white));
    }

    /**
     * cpu at 1.5 times 2 gives 3 per day. A bucket two days long minus one second is priced 6, the
     * same as two whole days. The paid bill leaves 4 of the 10 recharged.
     */
    @Test
    void configOrderIsPricedOverItsTimeBucket() {
        price("disk", 1, region, 2, "cpu", "1.5");
        userCenter.recharge(pin, dec("10"));
        Order order = batchCreated(pin, "disk", 1, "{\"cpu\":2,\"timeUnit\":3}");
        Map<String, Date> twoDays = bucket(order.getStartTime(), 2 * 86400000L - 1000);

        assertAmount("6", billService.calculateTimedPriceForOrder(order, twoDays));
        billService.generateBill(order, twoDays, new Date(), false, null, 2);
        Bill bill = billService.getLastBill(order.getId());
        assertAmount("6", bill.getBillFee());
        assertEquals(1, bill.getStatus().intValue());
        // Compared at second precision, so a millisecond difference between the bucket and the
        // stored end is ignored.
        assertEquals(twoDays.get("endTime").getTime() / 1000, bill.getBillEnd().getTime() / 1000);
        assertAmount("4", userCenter.getBalance(pin));

        // 欠费：当天零点（或订单开始）到结算时间后 10 分钟
        Date date = new Date(order.getStartTime().getTime() + 2 * 86400000L);
        // The expected due is 3 per day, prorated by seconds. With beginTime(date) 30 minutes
        // before date, seconds = 1800 + 600 + 1 = 2401, and 3 × 2401 / 86400 rounds HALF_UP to
        // 0.0834.
        long seconds = (date.getTime() + 600000 - CommonUtils.beginTime(date).getTime()) / 1000 + 1;
        assertAmount(dec("3").multiply(BigDecimal.valueOf(seconds)).divide(dec("86400"), 4, RoundingMode.HALF_UP)
                .toPlainString(), billService.getConfiguredOrderBalanceDue(order, date));
    }

    /**
     * Each one-time order is charged at creation (3 + 4 = 7, leaving 93) and again by the batch
     * run over a past hour, leaving 86. That gives the user four bills. With the balance cut to 5,
     * below the 7 the batch needs, the batch throws BizException with status 705; it writes no
     * bill and takes no money.
     */
    @Test
    void ordersAreBilledAndChargedInOneBatchOrNotAtAll() {
        price("ip", 5, region, 2, "vo", "1");
        userCenter.recharge(pin, dec("100"));
        List<Order> orders = Arrays.asList(oneTime("{\"vo\":3}"), oneTime("{\"vo\":4}"));
        Map<String, Map<String, Date>> buckets = new HashMap<>();
        for (Order o : orders) {
            buckets.put(o.getOrderMid(), bucket(new Date(System.currentTimeMillis() - 3600000), 3600000));
        }
        Map<String, Object> mine = new HashMap<>();
        mine.put("pin", pin);

        billService.batchGenerateBill(orders, new Date(), 1, buckets, null, 1, 0);

        for (Order o : orders) {
            Bill bill = billService.getLastBill(o.getId());
            assertEquals(1, bill.getOpType().intValue());
            assertEquals(1, bill.getStatus().intValue());
            // With no discount set, each bill's pay fee and the sum of its EBS rows both equal the
            // order's total fee.
            assertEquals(0, o.getTotalFee().compareTo(bill.getPayFee()));
            assertEquals(0, o.getTotalFee().compareTo(ebsSum(bill)));
        }
        assertAmount("86", userCenter.getBalance(pin));
        assertEquals(4, billService.getBillCount(mine));

        userCenter.setBalance(pin, dec("5"));
        BizException refused = assertThrows(BizException.class,
                () -> billService.batchGenerateBill(orders, new Date(), 1, buckets, null, 1, 0));
        assertEquals(705, refused.getStatus());
        assertEquals(4, billService.getBillCount(mine));
        assertAmount("5", userCenter.getBalance(pin));
    }

    /**
     * Creating the two orders spends all 7 recharged. The run with op type 3 and endOp 5 writes
     * end bills of op type 5. With a 50 discount (id 5) and a balance of 1.6, the deduction pays
     * a's 3 at half (1.5 paid, 1.5 discounted, 0.1 left). It leaves b's 4 × 0.5 = 2 unpaid, with
     * status 2.
     */
    @Test
    void endBillsAreDeductedLaterAtTheUsersDiscount() {
        price("ip", 5, region, 2, "vo", "1");
        userCenter.recharge(pin, dec("7"));
        Order a = oneTime("{\"vo\":3}");
        Order b = oneTime("{\"vo\":4}");
        Map<Long, Order> orders = new HashMap<>();
        orders.put(a.getId(), a);
        orders.put(b.getId(), b);
        Map<String, Integer> endOp = new HashMap<>();
        endOp.put(a.getOrderMid(), 5);
        endOp.put(b.getOrderMid(), 5);

        billService.batchGenerateBill(Arrays.asList(a, b), new Date(), 3, null, endOp, 2, 0);
        List<Bill> endBills = billService.getLastBillByOrderIds(Arrays.asList(a.getId(), b.getId()), 2);
        assertEquals(2, endBills.size());
        for (Bill bill : endBills) {
            assertEquals(5, bill.getOpType().intValue());
        }
        discount(5, "50");
        userCenter.setBalance(pin, dec("1.6"));

        billService.batchDeductFromUC4BillsAsync(endBills, orders, 2);

        Bill paid = billService.getLastBill(a.getId());
        assertEquals(1, paid.getStatus().intValue());
        assertAmount("1.5", paid.getPayFee());
        assertAmount("1.5", paid.getDisFee());
        assertEquals(5L, paid.getDiscountId().longValue());
        assertEquals(2, billService.getLastBill(b.getId()).getStatus().intValue());
        assertAmount("0.1", userCenter.getBalance(pin));
    }

    /**
     * The order costs 24, leaving 76. The update bill takes its discount from cp: fee 5, pay 4 and
     * 1 discounted, so the balance drops by 4 to 72 and the EBS rows sum to 4.
     */
    @Test
    void updateAndRefundBillsCarryTheirAmounts() {
        price("ip", 6, region, 2, "bw", "12");
        userCenter.recharge(pin, dec("100"));
        Order order = batchCreated(pin, "ip", 601, "{\"bw\":2}");
        Order cp = new Order();
        cp.setDiscountId(9L);
        cp.setDiscountValue(dec("80"));

        long id = billService.generateUpdateBill(cp, order, dec("5"), dec("4"));
        Bill bill = billService.getBill(id, pin);
        assertEquals(1, bill.getStatus().intValue());
        assertAmount("5", bill.getBillFee());
        assertAmount("4", bill.getPayFee());
        assertAmount("1", bill.getDisFee());
        assertEquals(9L, bill.getDiscountId().longValue());
        assertAmount("72", userCenter.getBalance(pin));
        assertEquals(4d, ebsSum(bill).doubleValue(), 0.0001);

        // Negative amounts give a bill with status 4 that keeps the -3 fee and takes nothing from
        // the balance.
        Bill down = billService.getBill(billService.generateUpdateBill(cp, order, dec("-3"), dec("-2.4")), pin);
        assertEquals(4, down.getStatus().intValue());
        assertAmount("-3", down.getBillFee());
        assertAmount("72", userCenter.getBalance(pin));

        // The refund bill keeps its -7 fee and op type 5, and it is the bill getRefundBill returns
        // for the order.
        long refundId = billService.generateRefundBill(order, null, dec("-7"), "delete_pseudo");
        Bill refund = billService.getRefundBill(order.getId());
        assertEquals(refundId, refund.getId().longValue());
        assertAmount("-7", refund.getBillFee());
        assertEquals(5, refund.getOpType().intValue());
    }

    /**
     * Resizing the order bought on the 1st yields an update bill whose two EBS rows add up to its
     * pay fee. Passing the order end as both start and end then adds a third row carrying the
     * whole pay fee.
     */
    @Test
    void updateBillRowsCoverEveryMonthOfThePeriodToItsEndDate() {
        price("ip", 6, region, 2, "bw", "12");
        userCenter.recharge(pin, dec("100"));
        String res = uid("ip");
        // bought on the 1st: it ends on the 1st of next month
        assertTrue(orderService.batchCreatOrders(Collections.singletonList(
                OrderIntakeTest.protocol(pin, res, region, 601, "{\"bw\":2}", new LocalDate().withDayOfMonth(1).toDate()))));
        assertTrue(orderService.batchUpdateOrders(Collections.singletonList(
                OrderIntakeTest.protocol(pin, res, region, 601, "{\"bw\":3}", new Date()))));
        Order resized = orderService.getOrder(pin, res, "taltevik", "ip");
        Bill bill = billService.getLastBill(resized.getId());
        assertEquals(2, ebsRows(bill).size());
        assertEquals(bill.getPayFee().doubleValue(), ebsSum(bill).doubleValue(), 0.0001);

        // a one-day period: one row of the whole fee
        billService.recordUpdateMonthBill(1, resized, bill, resized.getEndTime(), resized.getEndTime());
        assertEquals(3, ebsRows(bill).size());
        assertAmount(bill.getPayFee().toPlainString(), (BigDecimal) ebsRows(bill).get(2).get("separate_amount"));
    }

    /**
     * With cpu 3 at 2, the base is 6, and the arguments 3 and 2 give the asserted 9. Adding bw 15
     * against bw.b 2, bw.0 1 and bw.10 0.5 gives 2 + 10 × 1 + 5 × 0.5 = 14.5. mem 6 takes the flat
     * 18 of mem~8, for 6 + 14.5 + 18 = 38.5. mem 9 is above every mem key and throws, and an empty
     * price map gives 0.
     */
    @Test
    void totalPricesFollowThePricingRules() {
        Map<String, BigDecimal> prices = new HashMap<>();
        prices.put("cpu", dec("2"));
        prices.put("bw.0", dec("1"));
        prices.put("bw.10", dec("0.5"));
        prices.put("bw.b", dec("2"));
        prices.put("mem~4", dec("10"));
        prices.put("mem~8", dec("18"));
        Map<String, Number> elements = new HashMap<>();
        elements.put("cpu", 3);
        assertAmount("9", billService.getTotalPrice(prices, elements, 3, 2, "disk"));
        elements.put("bw", 15); // 2 + 1 * 10 + 0.5 * 5
        elements.put("mem", 6);
        assertAmount("38.5", billService.getTotalPrice(prices, elements, 1, 1, "disk"));
        elements.put("mem", 9);
        assertThrows(BizException.class, () -> billService.getTotalPrice(prices, elements, 1, 1, "disk"));
        assertAmount("0", billService.getTotalPrice(new HashMap<>(), elements, 1, 1, "disk"));

        // Order type 603 is priced from the type 6 row: 2.5 × 3 = 7.5, and the asserted 22.5 is
        // three times that. Type 1 uses its own row: 0.5 × 3 = 1.5.
        price("disk", 6, region, 2, "cpu", "2.5");
        price("disk", 1, region, 2, "cpu", "0.5");
        assertAmount("22.5", billService.getTotalPriceX("taltevik", "disk", Collections.singletonMap("cpu", 3), 603,
                region, 2, 1));
        assertAmount("1.5", billService.getTotalPriceX("taltevik", "disk", Collections.singletonMap("cpu", 3), 1,
                region, 2, 1));

        Order monthly = new Order();
        monthly.setAppCode("taltevik");
        monthly.setServiceCode("disk");
        monthly.setOrderType(603);
        monthly.setRegion(region);
        monthly.setNetworkOperator(2);
        monthly.setStartTime(new Date());
        monthly.setFormula("{\"cpu\":3}");
        Order config = new Order();
        org.springframework.beans.BeanUtils.copyProperties(monthly, config);
        config.setOrderType(1);
        config.setFormula("{\"cpu\":3,\"timeUnit\":3}");
        // Sets both totals from unit prices looked up for the two service keys. The monthly
        // order's unit price is stored as a six-decimal snapshot.
        List<Map<String, Object>> services = Arrays.asList(service(6), service(1));
        billService.calculateAndSetTotalFee(Arrays.asList(monthly, config), priceService.getUnitPriceForServiceList(services));
        assertAmount("22.5", monthly.getTotalFee());
        assertAmount("1.5", config.getTotalFee());
        assertEquals("{\"cpu\":2.500000}", monthly.getPriceSnapshot());
        // The new region has no price row, so the lookup fails with status 501.
        config.setRegion(uid("r"));
        BizException missing = assertThrows(BizException.class, () -> billService.calculateAndSetTotalFee(
                Collections.singletonList(config), priceService.getUnitPriceForServiceList(services)));
        assertEquals(501, missing.getStatus());
    }

    @Autowired
    private PriceService priceService;

    /**
     * Key map for one unit-price lookup. Its fields match what price() writes, so it finds the
     * test's rows for the given order type.
     */
    private Map<String, Object> service(int orderType) {
        Map<String, Object> service = new HashMap<>();
        service.put("appCode", "taltevik");
        service.put("serviceCode", "disk");
        service.put("orderType", orderType);
        service.put("region", region);
        service.put("networkOperator", 2);
        return service;
    }
}
