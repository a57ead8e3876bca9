/*
 * Exercises the order service's read paths against orders made through its own write methods. Each
 * test builds a fresh Orders fixture, which prices a region, credits a pin and creates a config, a
 * monthly, a yearly, a back-dated expired and a one-time order, then resizes the monthly one so a
 * superseded row sits beside its replacement. The tests then check lookups by id, resource,
 * request and order mid, filtered and paged lists and counts, expiring and expired queries,
 * unpaid, confirmed and logged orders, billing types and archived rows, and how bills are filled
 * in from their orders. Orders.mine narrows list results to the fixture's own pin.
 */
package com.taltevik.billing.service;

import static com.taltevik.billing.service.OrderIntakeTest.protocol;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.BillingType;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BillVo;
import com.taltevik.billing.fs.BillVo2UC;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.fs.Pagination;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 订单查询
 */
class OrderQueryTest extends BillingTestBase {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86,400,000; used to back-date the expired
     * order by 62 days and to open a one-day window on each side of an end time.
     */
    static final long DAY = 86400_000L;

    /**
     * The service under test, injected by Spring.
     */
    @Autowired
    private OrderService orderService;

    /** the orders of one user: a config order, a one-month order resized once, a yearly order, an expired monthly order and a one-time order */
    class Orders {
        /**
         * Every order in the fixture belongs to this pin, so filtering results by it keeps out
         * rows that other tests leave in the shared tables.
         */
        final String pin = uid("pin");
        final String region = uid("r");
        final String config = uid("c");
        /**
         * Each order gets its own resource id, so each resource id below names exactly one fixture
         * order.
         */
        final String monthly = uid("m");
        final String yearly = uid("y");
        final String expired = uid("e");
        final String oneTime = uid("o");
        /**
         * One second earlier than any order made below, so time windows starting here take in all
         * of them.
         */
        final Date before = new Date(System.currentTimeMillis() - 1000);
        /**
         * The superseded row of the monthly resource; current is the row that replaced it and once
         * is the one-time order.
         */
        final Order resized;
        final Order current;
        final Order once;

        /**
         * The steps run in order: prices first, since PriceTest shows an order on an unpriced
         * service is refused, then the credit, then the orders, and only then the lookups that
         * need their ids.
         */
        Orders() {
            // Prices for this region and operator 2: bw under order types 1 and 6, and vo under
            // type 5 for the one-time order.
            price("ip", 1, region, 2, "bw", "0.00001");
            price("ip", 6, region, 2, "bw", "20");
            price("ip", 5, region, 2, "vo", "1");
            userCenter.recharge(pin, new BigDecimal("1000"));
            Date now = new Date();
            // All four orders start now except the expired one, which starts 62 days back so a
            // one-month order has already ended.
            assertTrue(orderService.batchCreatOrders(Arrays.asList(protocol(pin, config, region, 1, "{\"bw\":5}", now),
                    protocol(pin, monthly, region, 601, "{\"bw\":5}", now), protocol(pin, yearly, region, 610, "{\"bw\":1}", now),
                    protocol(pin, expired, region, 601, "{\"bw\":1}", new Date(now.getTime() - 62 * DAY)))));
            // Raising bw from 5 to 6 resizes the monthly order: the first test expects the old row
            // at status 4 and a new current row whose previous id points back to it.
            assertTrue(orderService.batchUpdateOrders(Collections.singletonList(protocol(pin, monthly, region, 601, "{\"bw\":6}", now))));
            // The one-time order goes through processOrder, with order type 5 and formula vo 3.
            assertTrue(orderService.processOrder(new OrderProtocol(), uid("guid"), oneTime, pin, "taltevik", "ip", "create",
                    now, "{\"vo\":3}", 5, region, 2, null));
            current = orderService.getOrder(pin, monthly, "taltevik", "ip");
            // The all-status lookup is used because this row is no longer the one in effect.
            resized = orderService.getOrderAllStatusById(current.getPreviousId());
            once = orderService.getOrder(pin, oneTime, "taltevik", "ip");
        }

        /**
         * Keeps only this pin's orders and maps them to resource ids without re-sorting, so list
         * assertions check the service's ordering too.
         */
        List<String> mine(List<Order> orders) {
            return orders.stream().filter(o -> pin.equals(o.getPin())).map(Order::getResourceId).collect(Collectors.toList());
        }
    }

    /**
     * Expects every resource lookup to land on the replacement row rather than the resized one.
     */
    @Test
    void resourceLookupsFindTheOrderInEffect() {
        Orders o = new Orders();
        assertEquals(601, o.current.getOrderType().intValue());
        assertEquals(2, o.current.getStatus().intValue());
        assertEquals("{\"bw\":6}", o.current.getBillingFormula());
        // the resource's first order time
        assertEquals(o.resized.getCreateTime(), o.current.getCreateTime());
        assertEquals(4, o.resized.getStatus().intValue());
        assertEquals(o.current.getId(), orderService.getOrder(o.current.getId()).getId());
        assertEquals(o.current.getId(), orderService.getCurrentOrderByResource(o.pin, o.monthly, "taltevik", "ip").getId());
        assertEquals(o.current.getId(), orderService.getInBillingStatusOrderByResourceId(o.monthly).getId());

        // Auto-renew finds the order when the window runs from one day before its end time to one
        // day after, and finds nothing when the window opens after the end time; the null upper
        // bound is accepted.
        Date end = o.current.getEndTime();
        assertEquals(o.current.getId(), orderService.getAutoRenewOrder(o.pin, o.monthly, "taltevik", "ip", o.region,
                new Date(end.getTime() - DAY), new Date(end.getTime() + DAY)).getId());
        assertNull(orderService.getAutoRenewOrder(o.pin, o.monthly, "taltevik", "ip", o.region, new Date(end.getTime() + 1000), null));

        // the resized and the renewed rows are replaced: only the current row of each resource
        assertTrue(orderService.batchRenewOrders(Collections.singletonList(protocol(o.pin, o.config, o.region, 601, null, new Date()))));
        // Asked for monthly then config, the service returns config then monthly, so results
        // follow the service's own order, not the input's; only one row comes back per resource
        // even though both have been replaced.
        List<Order> valid = orderService.queryLastValidOrderByResourceIdList(Arrays.asList(o.monthly, o.config));
        assertEquals(Arrays.asList(o.config, o.monthly), valid.stream().map(Order::getResourceId).collect(Collectors.toList()));
        // An empty id list yields an empty list.
        assertTrue(orderService.queryLastValidOrderByResourceIdList(new ArrayList<>()).isEmpty());

        // The order mid lookup matches with the owning pin or with no pin, but returns null under
        // any other pin.
        assertEquals(o.once.getId(), orderService.getOrderByOrderMid(o.once.getOrderMid(), o.pin).getId());
        assertEquals(o.once.getId(), orderService.getOrderByOrderMid(o.once.getOrderMid(), null).getId());
        assertNull(orderService.getOrderByOrderMid(o.once.getOrderMid(), uid("pin")));
    }

    /**
     * Checks each list and count query with its own filters, the paging arguments and the
     * finished-order query.
     */
    @Test
    void orderListsApplyTheirFiltersAndPaging() {
        Orders o = new Orders();
        Date after = new Date(System.currentTimeMillis() + 1000);
        // The expired order comes before yearly despite its earlier start, and the superseded
        // monthly row is absent.
        assertEquals(Arrays.asList(o.oneTime, o.monthly, o.expired, o.yearly, o.config),
                o.mine(orderService.getOrders(o.pin, o.before, after)));
        // A window starting after now holds nothing; a null end is accepted.
        assertTrue(orderService.getOrders(o.pin, after, null).isEmpty());
        // Queries by order type alone span all users, hence mine.
        assertEquals(Arrays.asList(o.monthly, o.expired), o.mine(orderService.getOrders(601)));
        assertEquals(Arrays.asList(o.yearly), o.mine(orderService.getOrders(610, "taltevik", "ip")));
        // Looks up by the one-time order's request id.
        assertEquals(Arrays.asList(o.oneTime), o.mine(orderService.getOrders(o.once.getRequestId(), 1)));
        assertEquals(Arrays.asList(o.monthly, o.expired), o.mine(orderService.getOrders4Pin(601, o.pin)));

        // status 2 monthly orders of one month, paged; "year" for the yearly lengths
        assertEquals(Arrays.asList(o.monthly, o.expired), o.mine(orderService.getOrders(o.pin, "taltevik", "ip", "601", 2, null, null, 0, 10)));
        assertEquals(Arrays.asList(o.expired), o.mine(orderService.getOrders(o.pin, "taltevik", "ip", "601", 2, null, null, 1, 1)));
        // "year" stands in for the order-type argument and matches the 610 order.
        assertEquals(Arrays.asList(o.yearly), o.mine(orderService.getOrders(o.pin, "taltevik", "ip", "year", 2, null, null, 0, 10)));
        // The counts mirror the lists: 2 monthly within the fixture window, 1 yearly, 0 for a
        // window opening in the future.
        assertEquals(2, orderService.getOrderCount(o.pin, "taltevik", "ip", "601", 2, o.before, after));
        assertEquals(1, orderService.getOrderCount(o.pin, "taltevik", "ip", "year", 2, null, null));
        assertEquals(0, orderService.getOrderCount(o.pin, "taltevik", "ip", "601", 2, after, null));

        // The map query takes pin and order type as keys; type 5 matches only the one-time order.
        Map<String, Object> params = new HashMap<>();
        params.put("pin", o.pin);
        params.put("orderType", 5);
        assertEquals(Arrays.asList(o.oneTime), o.mine(orderService.getOrders(params)));

        // ended (status 2 or 3) by end time
        assertEquals(Arrays.asList(o.monthly, o.expired, o.yearly),
                o.mine(orderService.getFinishAndDiscardOrders(o.pin, "taltevik", "ip", null, null, 0, 10)));
        assertEquals(Arrays.asList(o.expired),
                o.mine(orderService.getFinishAndDiscardOrders(o.pin, "taltevik", "ip", null, new Date(), 0, 10)));
    }

    /**
     * Expects the expiring queries to honor a day limit and the expired query to find only the
     * ended monthly order.
     */
    @Test
    void expiringAndExpiredMonthlyOrders() {
        Orders o = new Orders();
        Map<String, Object> params = new HashMap<>();
        params.put("pin", o.pin);
        params.put("expireInDays", 40);
        // Each call gets its own copy of the map, so nothing one call writes into its map can
        // change the next call's input.
        assertEquals(Arrays.asList(o.monthly), o.mine(orderService.getExpiringOrders(new HashMap<>(params))));
        assertEquals(Arrays.asList(o.monthly), orderService.getExpiringResourceIds(new HashMap<>(params)));
        assertEquals(1, orderService.getExpiringOrderCount(new HashMap<>(params)));
        // a negative number of days: no limit
        params.put("expireInDays", -1);
        // Minus one removes the day limit, adding the yearly order; the expired order still stays
        // out.
        assertEquals(Arrays.asList(o.monthly, o.yearly), o.mine(orderService.getExpiringOrders(new HashMap<>(params))));
        assertEquals(2, orderService.getExpiringOrderCount(new HashMap<>(params)));
        assertEquals(Arrays.asList("ip"), orderService.getExpiringServiceList(o.pin));

        // The first query spans all users, so mine narrows it to this fixture.
        assertEquals(Arrays.asList(o.expired), o.mine(orderService.getExpiredMonthlyOrders()));
        assertEquals(Arrays.asList(o.expired), o.mine(orderService.getExpiredMonthlyOrders4Pin(o.pin)));
    }

    /**
     * Expects a raw unpaid row to show in the unpaid count and in the operator log, and checks
     * paging of the confirmed list.
     */
    @Test
    void confirmedUnpaidAndLoggedOrders() {
        // The raw row uses operator admin and op type 6, which the log counts below single out.
        Orders o = new Orders();
        // an order waiting for payment (status 0), as the aggregate intake leaves it
        jdbc.update("INSERT INTO orders (order_mid, pin, app_code, service_code, resource_id, order_type, split_type, op_type, status,"
                + " operator_name) VALUES (?, ?, 'taltevik', 'ip', ?, 601, 1, 6, 0, 'admin')", uid("mid"), o.pin, uid("u"));
        assertEquals(1, orderService.countUnpaidOrderByPin(o.pin));

        Date after = new Date(System.currentTimeMillis() + 1000);
        // Pagination here is page-based: page 1 with size 10 holds both confirmed orders with the
        // one-time order second, and page 2 with size 1 holds that order alone.
        List<Order> confirmed = orderService.getConfirmedOrderList(o.pin, "taltevik", null, o.before, after, new Pagination(1, 10, 0));
        assertEquals(2, confirmed.size());
        assertEquals(o.once.getId(), confirmed.get(1).getId());
        assertEquals(o.once.getId(), orderService.getConfirmedOrderList(o.pin, "taltevik", null, null, null, new Pagination(2, 1, 0)).get(0).getId());
        assertEquals(2, orderService.getConfirmedOrderCount(o.pin, "taltevik", null, null, null));
        // Giving the one-time order's order mid narrows the count to 1; a window starting in the
        // future gives 0.
        assertEquals(1, orderService.getConfirmedOrderCount(o.pin, "taltevik", o.once.getOrderMid(), null, null));
        assertEquals(0, orderService.getConfirmedOrderCount(o.pin, "taltevik", null, after, null));

        // The third argument of the log queries is the op type: 1 finds the one-time order, and 6
        // with operator admin finds the raw row.
        assertEquals(o.once.getId(), orderService.getOrderLogList(o.pin, o.pin, 1, null, null, new Pagination(1, 10, 0)).get(0).getId());
        assertEquals(1, orderService.getOrderLogCount(null, o.pin, 1, o.before, after));
        assertEquals(1, orderService.getOrderLogCount("admin", o.pin, 6, null, null));
        assertEquals(0, orderService.getOrderLogCount("admin", o.pin, 1, null, null));
    }

    /**
     * Billing types come back sorted: inserted as 610, 5, 601, they are expected as 5 (category)
     * then 601 and 610 (category + 1), that is by category and then by type.
     */
    @Test
    void billingTypesAndArchivedOrders() {
        // A fresh category keeps these rows apart from others; the modulo keeps category + 1 well
        // inside int range.
        int category = (int) (System.nanoTime() % 1_000_000_000L);
        jdbc.update("INSERT INTO billing_type (category, billing_type) VALUES (?, 610), (?, 5), (?, 601)", category + 1, category, category + 1);
        List<BillingType> types = orderService.getBillingTypes();
        assertEquals(Arrays.asList(5, 601, 610), types.stream().filter(t -> t.getCategory() == category || t.getCategory() == category + 1)
                .map(BillingType::getBillingType).collect(Collectors.toList()));

        long orderId = System.nanoTime();
        String resourceId = uid("a");
        // Two archive rows share one order id; the latest-archived lookup is expected to return
        // the second, with status 3, and null for an id with no rows.
        jdbc.update("INSERT INTO order_archive (order_id, resource_id, status) VALUES (?, ?, 2), (?, ?, 3)", orderId, resourceId, orderId, resourceId);
        Order archived = orderService.getLatestArchivedOrderById(orderId);
        assertEquals(orderId, archived.getId().longValue());
        assertEquals(3, archived.getStatus().intValue());
        assertNull(orderService.getLatestArchivedOrderById(orderId + 1));
    }

    /**
     * Checks the order data that setOrderInfo, setOrderInfo2 and setOrderInfo4UC copy into a bill,
     * and the values they derive from it.
     */
    @Test
    void billsAreCompletedFromTheirOrders() {
        Orders o = new Orders();
        // The bill spans 22:00:00 to 23:59:59, that is 7,199 seconds, yet the duration is expected
        // as 7,200,000 ms, two full hours.
        Date end = new DateTime(2026, 12, 31, 23, 59, 59).toDate();
        Date start = new DateTime(2026, 12, 31, 22, 0, 0).toDate();
        Order yearly = orderService.getOrder(o.pin, o.yearly, "taltevik", "ip");

        // monthly, no previous order: created as 2, the bill spans the order's months
        BillVo monthly = bill(yearly.getId(), start, end, "1");
        orderService.setOrderInfo(monthly);
        assertEquals(2, monthly.getCreateType());
        assertEquals(new DateTime(end).minusMonths(12).toDate(), monthly.getBillStart());
        assertEquals(610, monthly.getOrderType());
        assertEquals("{\"bw\":1}", monthly.getOrderFormula());
        assertEquals(2, monthly.getOrderStates());

        // resized order: created as the previous order's status, bill dates kept
        BillVo resized = bill(o.current.getId(), start, end, "1");
        orderService.setOrderInfo(resized);
        assertEquals(4, resized.getCreateType());
        assertEquals(start, resized.getBillStart());

        // config: price per hour and duration
        Order config = orderService.getOrder(o.pin, o.config, "taltevik", "ip");
        // The hour price is the fee over the duration: 2.4 over 2 hours gives 1.20; compareTo
        // ignores scale.
        BillVo hourly = bill(config.getId(), start, end, "2.4");
        orderService.setOrderInfo(hourly);
        assertEquals(0, new BigDecimal("1.20").compareTo(hourly.getHourPrice()));
        assertEquals(7200_000L, hourly.getDuration());

        BillVo once = bill(o.once.getId(), start, end, "3");
        // The one-time order, created with type 5, is reported here as order type 3.
        orderService.setOrderInfo2(once, null, true);
        assertEquals(7200_000L, once.getDuration());
        assertEquals(3, once.getOrderType());

        // The bill view also gets the order's region and order type (1 for the config order) and
        // the same 1.20 hour price.
        BillVo2UC toUc = new BillVo2UC();
        toUc.setOrderId(config.getId());
        toUc.setBillStart(start);
        toUc.setBillEnd(end);
        toUc.setBillFee(new BigDecimal("2.4"));
        orderService.setOrderInfo4UC(toUc);
        assertEquals(o.region, toUc.getRegion());
        assertEquals(1, toUc.getOrderType());
        assertEquals(0, new BigDecimal("1.20").compareTo(toUc.getHourPrice()));
    }

    /**
     * Builds a bill holding only the order id, dates and fee, so the service under test fills in
     * every other field.
     */
    static BillVo bill(long orderId, Date start, Date end, String fee) {
        BillVo bill = new BillVo();
        bill.setOrderId(orderId);
        bill.setBillStart(start);
        bill.setBillEnd(end);
        bill.setBillFee(new BigDecimal(fee));
        return bill;
    }
}
