/*
 * Checks the bill service bean named defaultBillServiceTemplate: listing, paging, filtering,
 * single-bill lookups and fee totals, over four bills built before each test for a fresh pin and
 * region. Setup creates two paid one-time orders, then an ip monthly order made after the balance
 * is zeroed so its bill stays in arrears, then a refund bill dated tomorrow on the first order.
 * The first bill of each order is captured right after creation, so later queries can be checked
 * by comparing ids. Expected totals follow from the fees 3, 4, 20 and -1.5.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.BillCountCondition;
import com.taltevik.billing.fs.DailyBillInfoVo;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.fs.TotalFeeInfoVo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 账单查询与统计
 */
class BillQueryTest extends BillingTestBase {

    @Autowired
    private OrderService orderService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    /**
     * These fields are set on each test-class instance; with JUnit Jupiter's default per-method
     * lifecycle, every test gets its own pin and dates.
     */
    private final String pin = uid("pin");
    private final Date today = new Date();
    private final Date tomorrow = CommonUtils.processDate(today, 1);
    // a: ip 一次性 3.00 已付 + 退款 -1.50（明天）；b: disk 一次性 4.00 已付；m: ip 包月 20.00 欠费
    private Order a;
    private Order b;
    private Order m;
    private Bill a1;
    private Bill b1;
    private Bill m1;
    private Bill refund;

    @BeforeEach
    void bills() {
        // A fresh region keeps the prices set here from mixing with other tests' pricing.
        String region = uid("r");
        price("ip", 5, region, 2, "vo", "1");
        price("disk", 5, region, 2, "vo", "1");
        price("ip", 6, region, 2, "bw", "10");
        // Recharging first lets the one-time orders a and b be paid. Zeroing the balance
        // afterwards leaves the monthly order m unpaid, which is why its bill is the arrears bill
        // with status 2.
        userCenter.recharge(pin, new BigDecimal("100"));
        a = oneTime("ip", region, "{\"vo\":3}");
        b = oneTime("disk", region, "{\"vo\":4}");
        userCenter.setBalance(pin, BigDecimal.ZERO);
        BatchOrderProtocol p = new BatchOrderProtocol();
        p.setGuid(uid("guid"));
        p.setPin(pin);
        p.setAppCode("taltevik");
        p.setServiceCode("ip");
        p.setResourceId(uid("ip"));
        p.setTime(today);
        p.setOrderType(601);
        p.setFormulaMapStr("{\"bw\":2}");
        p.setRegion(region);
        p.setNetworkOperator(2);
        orderService.batchCreatOrders(Collections.singletonList(p));
        m = orderService.getOrder(pin, p.getResourceId(), "taltevik", "ip");
        // getLastBill runs before the refund exists, so a1 is a's first bill. After the refund,
        // the same call returns the refund, as at 266.
        a1 = billService.getLastBill(a.getId());
        b1 = billService.getLastBill(b.getId());
        m1 = billService.getLastBill(m.getId());
        billService.generateRefundBill(a, tomorrow, new BigDecimal("-1.5"), "delete_pseudo");
        refund = billService.getLastBill(a.getId());
    }

    private Order oneTime(String serviceCode, String region, String formula) {
        String res = uid("res");
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), res, pin, "taltevik", serviceCode,
                "create", today, formula, 5, region, 2, null));
        return orderService.getOrder(pin, res, "taltevik", serviceCode);
    }

    private static List<Long> ids(List<Bill> bills) {
        return bills.stream().map(Bill::getId).collect(Collectors.toList());
    }

    /**
     * Takes alternating keys and values on top of a preset pin. For example, params("offset", 1,
     * "count", 2) gives {pin, offset=1, count=2}. A "pin" key overrides the default, and an odd
     * number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private Map<String, Object> params(Object... kv) {
        Map<String, Object> params = new HashMap<>();
        params.put("pin", pin);
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        return params;
    }

    @Test
    void billsOfAUserAreListedCountedAndPaged() {
        assertEquals(1, a1.getStatus().intValue());
        assertEquals(new BigDecimal("20.000000"), m1.getBillFee());
        // The bills are listed newest first: the refund, then m1, b1 and a1, the reverse of their
        // creation.
        assertEquals(Arrays.asList(refund.getId(), m1.getId(), b1.getId(), a1.getId()), ids(billService.getBills(params())));
        assertEquals(4, billService.getBillCount(params()));
        // Offset 1 skips the refund, and count 2 keeps m1 and b1.
        assertEquals(Arrays.asList(m1.getId(), b1.getId()), ids(billService.getBills(params("offset", 1, "count", 2))));
        // Status 2 matches the unpaid monthly bill alone.
        assertEquals(Arrays.asList(m1.getId()), ids(billService.getBillsToUC(params("status", 2))));
        assertEquals(1, billService.getBillCountToUC(params("status", 2)));
        assertEquals(Arrays.asList(refund.getId(), a1.getId()),
                ids(billService.getBills2(params("serviceCode", "ip", "resourceId", a.getResourceId()))));
        assertEquals(2, billService.getBillCount2(params("serviceCode", "ip", "resourceId", a.getResourceId())));
        // 与 [start, end] 有交集的账单；账单开始时间在 [startTime, endTime]；结算时间在范围内
        assertEquals(Arrays.asList(m1.getId()), ids(billService.getBillsByFilter(params("start", CommonUtils.endTime(tomorrow),
                "end", CommonUtils.endTime(tomorrow)))));
        assertEquals(Arrays.asList(b1.getId(), a1.getId()), ids(billService.getBillsByFilter(params("appCode", "taltevik",
                "region", a.getRegion(), "startTime", CommonUtils.beginTime(today), "endTime", CommonUtils.beginTime(today)))));
        // Only the refund's settlement time falls on tomorrow or later.
        assertEquals(Arrays.asList(refund.getId()), ids(billService.getBillsByFilter(params("settlementTimeStart",
                CommonUtils.beginTime(tomorrow)))));
        // a1, b1 and m1 settle by the end of today; the refund does not.
        assertEquals(3, billService.getBillsCountByFilter(params("settlementTimeEnd", CommonUtils.endTime(today))));
        // An unknown pin gives an empty list, not null.
        assertTrue(billService.getBills(params("pin", uid("pin"))).isEmpty());
    }

    @Test
    void singleBillsAreFoundByOrderGuidAndResource() {
        assertEquals(refund.getId(), billService.getNewestBill("taltevik", "ip", a.getResourceId(), pin).getId());
        assertEquals(a1.getId(), billService.getBill(a1.getId(), pin).getId());
        // A bill id with a different pin returns null, so lookups are scoped to the owner.
        assertNull(billService.getBill(a1.getId(), uid("pin")));
        assertEquals(refund.getId(), billService.getLastBillByGuid(a.getGuid()).getId());
        assertEquals(a1.getId(), billService.getFirstBill(a.getGuid()).getId());
        // With a null status, each order's latest bill is returned: the refund for a and b1 for b.
        // With status 1, a's latest matching bill is a1, because the refund does not have that
        // status.
        assertEquals(new HashSet<>(Arrays.asList(b1.getId(), refund.getId())),
                new HashSet<>(ids(billService.getLastBillByOrderIds(Arrays.asList(a.getId(), b.getId()), null))));
        assertEquals(new HashSet<>(Arrays.asList(a1.getId(), b1.getId())),
                new HashSet<>(ids(billService.getLastBillByOrderIds(Arrays.asList(a.getId(), b.getId()), 1))));
        assertEquals(refund.getId(), billService.getRefundBill(a.getId()).getId());
        // The fee comes back with six decimal places, so -1.5 is stored as -1.500000.
        assertEquals(new BigDecimal("-1.500000"), billService.getRefundBill(a.getId()).getBillFee());
        assertNull(billService.getRefundBill(b.getId()));
        // m has a single arrears bill, so the earliest and the latest are the same.
        assertEquals(m1.getId(), billService.getEarliestBillInArrearByResource("taltevik", "ip", m.getResourceId()).getId());
        assertEquals(m1.getId(), billService.getLatestBillInArrearByResource("taltevik", "ip", m.getResourceId()).getId());
        assertNull(billService.getEarliestBillInArrearByResource("taltevik", "ip", a.getResourceId()));
        assertTrue(billService.getAllName4Arrearage().contains(pin));
        // The window runs from a minute before today to a minute after now and may include other
        // tests' bills, so the result is filtered to this pin. The expected a1 and b1 leave out
        // both m1 and the refund.
        List<Bill> ebs = billService.getEbsBills(new Date(today.getTime() - 60000), new Date(System.currentTimeMillis() + 60000));
        assertEquals(Arrays.asList(a1.getId(), b1.getId()), ids(ebs.stream().filter(x -> pin.equals(x.getPin()))
                .collect(Collectors.toList())));
    }

    @Test
    void feesAreSummedByServiceDayAndStatus() {
        // Only paid fees for today count: m1's unpaid 20 and tomorrow's refund are left out,
        // giving ip 3 and disk 4.
        Map<String, BigDecimal> byService = billService.getServiceCount(pin, today);
        assertEquals(0, new BigDecimal("3").compareTo(byService.get("ip")));
        assertEquals(0, new BigDecimal("4").compareTo(byService.get("disk")));
        assertEquals(2, byService.size());

        // For ip today, billFee 23 is a1's 3 plus m1's 20, while payFee counts just the paid 3.
        DailyBillInfoVo day = billService.dailyBillInfo(pin, "ip", CommonUtils.beginTime(today), CommonUtils.endTime(today));
        assertEquals(23.0, day.getBillFee(), 1e-9);
        assertEquals(3.0, day.getPayFee(), 1e-9);
        BillCountCondition condition = new BillCountCondition();
        condition.setPin(pin);
        condition.setBizStartTime(CommonUtils.beginTime(today));
        condition.setBizEndTime(CommonUtils.endTime(tomorrow));
        // A bill start of tomorrow narrows the business range to the refund, giving -1.5.
        condition.setBillStart(CommonUtils.beginTime(tomorrow));
        assertEquals(-1.5, billService.dailyBillInfo2UC(condition).getBillFee(), 1e-9);

        assertEquals(0, new BigDecimal("20").compareTo(billService.getOutstandingFeeByPin(pin)));
        // An unknown pin yields BigDecimal.ZERO exactly, with scale 0, since assertEquals compares
        // scale too.
        assertEquals(BigDecimal.ZERO, billService.getOutstandingFeeByPin(uid("pin")));

        // Pay 7 is 3 + 4, arrears 20 is m1 and the discount -1.5 is the refund. The total 27
        // equals pay plus arrears, with the refund not subtracted.
        TotalFeeInfoVo total = billService.getTotalFeeInfoByCondition(pin, null, null, null, null, "taltevik", null);
        assertEquals(0, new BigDecimal("7").compareTo(total.getPayFee()));
        assertEquals(0, new BigDecimal("20").compareTo(total.getArrearFee()));
        assertEquals(0, new BigDecimal("-1.5").compareTo(total.getDisFee()));
        assertEquals(0, new BigDecimal("27").compareTo(total.getTotalFee()));
        // Restricting to disk and today leaves b1's fee of 4.
        TotalFeeInfoVo disk = billService.getTotalFeeInfoByCondition(pin, CommonUtils.beginTime(today),
                CommonUtils.endTime(today), null, CommonUtils.endTime(today), "taltevik", "disk");
        assertEquals(0, new BigDecimal("4").compareTo(disk.getTotalFee()));
    }
}
