/*
 * Exercises the daily usage billing of UsageDataService against MonitorServer. Tasks are made per
 * day, then resource rows per order and day, then usage rows pulled from monitor points, and
 * finally bills charged against the pin's balance. Each test makes orders with their own pin,
 * resource id and region, and seeds monitor points and A/E state rows. It then runs the steps in
 * the order they build on each other: genereateDailyUsageTask, getDailyUsageTaskBetweenDateSpan,
 * generateDailyUsageResourceByTasks, a pull or generateSingleDailyUsageData, and last
 * generateBillForSingleUsageData. The one monitor server serves the whole class, and its url is
 * written into the service bean before each test and put back after it. Results are filtered to
 * the test's own resource ids, because the tables are shared with other tests.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.DailyUsageData;
import com.taltevik.billing.domain.DailyUsageResource;
import com.taltevik.billing.domain.DailyUsageTask;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.monitor.stub.MonitorServer;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 按日用量计费
 */
class UsageDataTest extends BillingTestBase {

    /**
     * The monitor points below are stored under this metric, which the tests expect the service to
     * query.
     */
    private static final String METRIC = "floatingip.outgoing.bytes";
    /**
     * One GB here is 1024^3 = 1073741824 bytes; the bills price usage per GB of this size, so 3 GB
     * at 0.8 gives 2.4.
     */
    private static final BigDecimal GB = new BigDecimal(1024L * 1024 * 1024);
    /**
     * A single server for the whole class, started in the static block so its port is known before
     * any test sets the url.
     */
    private static final MonitorServer MONITOR = new MonitorServer();

    static {
        try {
            // Port 0 lets the server take a free port. A failure to bind is rethrown, so the class
            // cannot initialise and none of its tests run.
            MONITOR.start(0);
        } catch (Exception e) {
            throw new IllegalStateException("monitor stand-in", e);
        }
    }

    @Autowired
    private UsageDataService usageDataService;

    @Autowired
    private OrderService orderService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    /**
     * The url the service held before this test, put back by restoreUrl.
     */
    private Object oldUrl;

    /** the context is shared by all test classes: point the service's own url field at the stand-in */
    @BeforeEach
    void pointAtMonitor() {
        oldUrl = ReflectionTestUtils.getField(target(), "monitor_data_url");
        url(MONITOR.getUrl());
    }

    @AfterEach
    void restoreUrl() {
        // Restoring after every test, and not once at the end, keeps this url out of other test
        // classes even when a test fails midway.
        url(oldUrl);
    }

    @AfterAll
    static void stopMonitor() {
        // Stopped only after every test of the class has run, since they all share the one server.
        MONITOR.stop();
    }

    private void url(Object url) {
        ReflectionTestUtils.setField(target(), "monitor_data_url", url);
    }

    private Object target() {
        // Unwraps any Spring proxies around the bean, so the reflective read and write reach the
        // field of the object that does the work.
        return AopTestUtils.getUltimateTargetObject(usageDataService);
    }

    private static Date at(String time) {
        // Parses an ISO local date-time in the JVM's default zone; seconds may be given, as in
        // 23:59:59, and the result is exact to the millisecond for the equality checks.
        return Date.from(LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** a one-time ip order, with its own region's unit prices vo 0.8 / cf 0.2, started at time */
    private Order order(String time) {
        // A fresh pin, resource id and region per order keep its prices, balance and rows apart
        // from every other order.
        String pin = uid("pin");
        String resourceId = uid("ip");
        String region = uid("r");
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 5, region, 2, "cf", "0.2");
        // The balance from which the order's own bill and the later usage bills are taken; the
        // first test checks what is left.
        userCenter.recharge(pin, new BigDecimal("100"));
        assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), resourceId, pin, "taltevik", "ip",
                "create", at(time), "{\"vo\":0,\"cf\":1}", 5, region, 2, null));
        // The order is read back so the caller gets the stored order with its id, which
        // processOrder's boolean does not give.
        return orderService.getOrder(pin, resourceId, "taltevik", "ip");
    }

    private void aeState(Order order, int state, String time) {
        // Writes the A/E state row straight into the table, bypassing the service, so any state
        // and time can be set, even after the resource rows exist.
        jdbc.update("INSERT INTO ae_state (app_code, service_code, resource_id, region, pin, order_id, state, state_time)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", order.getAppCode(), order.getServiceCode(), order.getResourceId(),
                order.getRegion(), order.getPin(), order.getId(), state, at(time));
    }

    /** the tasks of the days and their resources, as the daily worker makes them; the rows of these orders */
    private List<DailyUsageResource> resources(String from, String to, Order... orders) {
        // Both ends are included, so from and to on the same date cover a single day, and 06-10 to
        // 06-11 covers two.
        assertTrue(usageDataService.genereateDailyUsageTask(at(from + "T00:00"), at(to + "T00:00")));
        List<DailyUsageTask> tasks = usageDataService.getDailyUsageTaskBetweenDateSpan(at(from + "T00:00"), at(to + "T00:00"));
        assertTrue(usageDataService.generateDailyUsageResourceByTasks(tasks));
        // The service returns every resource of those days, including other tests' resources, and
        // mine keeps only these orders'.
        return mine(usageDataService.getDailyUsageResourceBetweenDates(at(from + "T00:00"), at(to + "T00:00")), orders);
    }

    private static List<DailyUsageResource> mine(List<DailyUsageResource> list, Order... orders) {
        List<String> ids = Arrays.stream(orders).map(Order::getResourceId).collect(Collectors.toList());
        // Filtering keeps the service's order of rows, which the tests then index into.
        return list.stream().filter(r -> ids.contains(r.getResourceId())).collect(Collectors.toList());
    }

    private List<DailyUsageData> usage(String resourceId) {
        // Sorted oldest first, so get(0) is the first day's row.
        return jdbc.query("SELECT * FROM daily_usage_data WHERE resource_id = ? ORDER BY start_time",
                new BeanPropertyRowMapper<>(DailyUsageData.class), resourceId);
    }

    @Test
    void pointsOfTheMonitorBecomeUsageRowsAndBills() {
        Order order = order("2021-06-10T10:00");
        // There is one point on the day before the order, two on its first day (2 GB and 1 GB) and
        // one on the next day (5 GB). The first day's row holds 3 GB, so the point of the 9th is
        // not counted.
        MONITOR.addPoint(order.getResourceId(), METRIC, at("2021-06-09T12:00").getTime(), GB);
        MONITOR.addPoint(order.getResourceId(), METRIC, at("2021-06-10T12:00").getTime(), GB.multiply(BigDecimal.valueOf(2)));
        MONITOR.addPoint(order.getResourceId(), METRIC, at("2021-06-10T23:00").getTime(), GB);
        MONITOR.addPoint(order.getResourceId(), METRIC, at("2021-06-11T01:00").getTime(), GB.multiply(BigDecimal.valueOf(5)));

        // The 10th and the 11th give one resource row each for this order.
        List<DailyUsageResource> resources = resources("2021-06-10", "2021-06-11", order);
        assertEquals(2, resources.size());
        Date from = at("2021-06-10T00:00");
        Date to = at("2021-06-11T00:00");
        // The newest task is the one for the 11th.
        assertEquals(to, usageDataService.getLastDailyUsageTask().getUseDate());
        // a task per day, once; a span the wrong way round is refused
        assertTrue(usageDataService.genereateDailyUsageTask(from, at("2021-06-11T18:00")));
        assertFalse(usageDataService.genereateDailyUsageTask(to, from));
        assertEquals(2, usageDataService.getDailyUsageTaskBetweenDateSpan(from, to).size());
        usageDataService.pullDailyUsageData(resources);

        // After the pull, neither row of this order is listed for 0 and both are listed for 1.
        assertTrue(mine(usageDataService.getUnPulledDailyUsageDataResource(from, to, 0), order).isEmpty());
        assertEquals(2, mine(usageDataService.getUnPulledDailyUsageDataResource(from, to, 1), order).size());
        List<DailyUsageData> rows = usage(order.getResourceId());
        assertEquals(2, rows.size());
        // compareTo is used rather than equals, so 3 GB matches whatever scale the stored
        // BigDecimal has.
        assertEquals(0, GB.multiply(BigDecimal.valueOf(3)).compareTo(rows.get(0).getUsageValue()));
        // The first day starts at the order's own 10:00 rather than at midnight, and ends at the
        // last second of the day; these 14 hours are the 14/24 day of the cf charge.
        assertEquals(at("2021-06-10T10:00"), rows.get(0).getStartTime());
        assertEquals(at("2021-06-10T23:59:59"), rows.get(0).getEndTime());
        assertEquals(0, GB.multiply(BigDecimal.valueOf(5)).compareTo(rows.get(1).getUsageValue()));

        // 3 GB * 0.8 + 14/24 day * 0.2 ; 5 GB * 0.8 + 1 day * 0.2
        assertTrue(usageDataService.generateBillForSingleUsageData(rows.get(0)));
        Bill bill = billService.getLastBill(order.getId());
        // 2.4 + 0.11666… = 2.51666…, kept on the bill as 2.5167.
        assertEquals(0, new BigDecimal("2.5167").compareTo(bill.getBillFee()));
        assertEquals(at("2021-06-10T10:00"), bill.getBillStart());
        assertEquals(at("2021-06-10T23:59:59"), bill.getBillEnd());
        assertTrue(usageDataService.generateBillForSingleUsageData(rows.get(1)));
        // 5 × 0.8 + 0.2 = 4.2 for the full second day. The balance check after it takes 2.52 for
        // the first bill, which is 2.5167 to two places.
        assertEquals(0, new BigDecimal("4.2").compareTo(billService.getLastBill(order.getId()).getBillFee()));
        // Both usage rows are in state 2 once they are billed.
        assertEquals(List.of(2, 2), usage(order.getResourceId()).stream().map(DailyUsageData::getState).collect(Collectors.toList()));
        // 100 - 0.2 (the order's own bill) - 2.52 - 4.20
        assertEquals(0, new BigDecimal("93.08").compareTo(userCenter.getBalance(order.getPin())));

        // A fresh resource id matches no order, so the row gives false and no bill.
        rows.get(0).setResourceId(uid("ip"));
        assertFalse(usageDataService.generateBillForSingleUsageData(rows.get(0)));
    }

    @Test
    void timeSpanFollowsTheAeState() {
        // Four orders, each given a different A/E state, show how the state picks the span of the
        // row for 05-10.
        Order good = order("2021-05-01T08:00");
        Order arrear = order("2021-05-01T08:00");
        Order halted = order("2021-05-10T10:00");
        Order expired = order("2021-05-01T08:00");
        // good is STAT_GOOD since the 9th, so it covers the whole 10th. arrear is ARREAR from
        // 15:00, so it starts one second later. halted started at 10:00 and is ARREAR_HALTED at
        // 15:00, so it covers 10:00 to 15:00. expired is EXPIRED since the 9th.
        aeState(good, AeConst.STAT_GOOD, "2021-05-09T12:00");
        aeState(arrear, AeConst.ARREAR, "2021-05-10T15:00");
        aeState(halted, AeConst.ARREAR_HALTED, "2021-05-10T15:00");
        aeState(expired, AeConst.EXPIRED, "2021-05-09T12:00");
        for (Order o : new Order[] {good, arrear, halted, expired}) {
            // Every order gets the same point of 10 at 14:00.
            MONITOR.addPoint(o.getResourceId(), METRIC, at("2021-05-10T14:00").getTime(), BigDecimal.TEN);
        }
        List<DailyUsageResource> resources = resources("2021-05-10", "2021-05-10", good, arrear, halted, expired);
        // All four get a resource row, expired included; in the next test, ARREAR_HALTED before
        // the day gives none.
        assertEquals(4, resources.size());
        // The expected start and end for good, arrear and halted, taken by index in that order.
        String[][] spans = {{"2021-05-10T00:00", "2021-05-10T23:59:59"}, {"2021-05-10T15:00:01", "2021-05-10T23:59:59"},
                {"2021-05-10T10:00", "2021-05-10T15:00"}};
        for (int i = 0; i < spans.length; i++) {
            DailyUsageData data = usageDataService.generateSingleDailyUsageData(resources.get(i));
            assertEquals(at(spans[i][0]), data.getStartTime());
            assertEquals(at(spans[i][1]), data.getEndTime());
            // usage() reads the stored row, so this checks what was written as well as what was
            // returned.
            assertEquals(0, BigDecimal.TEN.compareTo(usage(resources.get(i).getResourceId()).get(0).getUsageValue()));
        }
        // a state the spans don't know gives no times: no row, left unpulled
        assertNull(usageDataService.generateSingleDailyUsageData(resources.get(3)));
        // No usage row is stored for the expired order.
        assertTrue(usage(expired.getResourceId()).isEmpty());
        assertEquals(1, mine(usageDataService.getUnPulledDailyUsageDataResource(
                at("2021-05-10T00:00"), at("2021-05-10T00:00"), 0), good, arrear, halted, expired).size());
    }

    @Test
    void resourcesWithoutUsageAreLeftOutOrUnpulled() {
        // Four orders from the 1st that each fail to give a usage row on the 10th in a different
        // way; failed succeeds in the second round.
        Order haltedBefore = order("2021-04-01T08:00");
        Order noData = order("2021-04-01T08:00");
        Order failed = order("2021-04-01T08:00");
        Order deletedLater = order("2021-04-01T08:00");
        // haltedBefore is ARREAR_HALTED from the 5th, five days before the day being billed.
        aeState(haltedBefore, AeConst.ARREAR_HALTED, "2021-04-05T12:00");
        // noData gets no point at all, while failed and deletedLater each get 10 at 14:00.
        MONITOR.addPoint(failed.getResourceId(), METRIC, at("2021-04-10T14:00").getTime(), BigDecimal.TEN);
        MONITOR.addPoint(deletedLater.getResourceId(), METRIC, at("2021-04-10T14:00").getTime(), BigDecimal.TEN);
        // halted before the day: no resource row
        List<DailyUsageResource> resources = resources("2021-04-10", "2021-04-10", haltedBefore, noData, failed, deletedLater);
        // haltedBefore has no resource row, and the other three keep the order they were made in.
        assertEquals(List.of(noData.getResourceId(), failed.getResourceId(), deletedLater.getResourceId()),
                resources.stream().map(DailyUsageResource::getResourceId).collect(Collectors.toList()));
        // Halting deletedLater from the 9th after its resource row exists makes its pull give
        // nothing, even though its point is there.
        aeState(deletedLater, AeConst.ARREAR_HALTED, "2021-04-09T12:00");

        // noData has no point in the monitor, so it gets no row.
        assertNull(usageDataService.generateSingleDailyUsageData(resources.get(0)));
        // With port 1 on loopback, the request for failed cannot reach MonitorServer, and the call
        // gives null rather than throwing.
        url("http://127.0.0.1:1");
        assertNull(usageDataService.generateSingleDailyUsageData(resources.get(1)));
        // The url is switched back before deletedLater, so its null comes from its state, not from
        // the url.
        url(MONITOR.getUrl());
        assertNull(usageDataService.generateSingleDailyUsageData(resources.get(2)));
        Date day = at("2021-04-10T00:00");
        List<DailyUsageResource> unpulled = mine(usageDataService.getUnPulledDailyUsageDataResource(day, day, 0),
                noData, failed, deletedLater);
        // All three stay unpulled, and none of the failures raised pullTimes above 0.
        assertEquals(3, unpulled.size());
        assertTrue(unpulled.stream().allMatch(r -> r.getPullTimes() == 0));

        // the next round pulls the failed one
        usageDataService.pullDailyUsageData(unpulled);
        // Only noData and deletedLater are still unpulled, and failed now has its usage of 10.
        assertEquals(List.of(noData.getResourceId(), deletedLater.getResourceId()), mine(usageDataService
                .getUnPulledDailyUsageDataResource(day, day, 0), noData, failed, deletedLater).stream()
                .map(DailyUsageResource::getResourceId).collect(Collectors.toList()));
        assertEquals(0, BigDecimal.TEN.compareTo(usage(failed.getResourceId()).get(0).getUsageValue()));
        // The two that still fail store no usage row.
        assertTrue(usage(noData.getResourceId()).isEmpty() && usage(deletedLater.getResourceId()).isEmpty());
    }
}
