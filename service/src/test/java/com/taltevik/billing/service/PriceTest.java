/*
 * Checks how unit prices are read, grouped and trimmed. ipAndDiskPrices seeds one region with rows
 * that differ in service, order type, operator and region, and the tests read them back one
 * service at a time, as a list, and for several services at once keyed by app, service, type,
 * region and operator. The last test checks that removeUselessSnapshot cuts each order's price
 * snapshot down to the prices its formula uses, keeps tier and range entries, and merges sub-order
 * prices into their aggregate order.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.Price;
import com.taltevik.billing.fs.OrderProtocol;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 单价
 */
class PriceTest extends BillingTestBase {

    @Autowired
    private PriceService priceService;

    @Autowired
    private OrderService orderService;

    /**
     * JUnit makes a new instance for each test method, so each test seeds prices for a region of
     * its own.
     */
    private final String region = uid("r");

    /**
     * Builds the expected map from alternating alias and price strings; BigDecimal.equals counts
     * scale, so each value is set to 6 places to equal what the service returns, and a value with
     * more than 6 decimals would throw.
     */
    private static Map<String, BigDecimal> prices(String... kv) {
        Map<String, BigDecimal> prices = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            prices.put(kv[i], new BigDecimal(kv[i + 1]).setScale(6));
        }
        return prices;
    }

    private void ipAndDiskPrices() {
        price("ip", 5, region, 2, "vo", "0.8");
        price("ip", 5, region, 2, "cf", "0.2");
        // These rows differ from the first two in one field each, operator or region, so each
        // lookup below proves that field is matched.
        price("ip", 5, region, 1, "vo", "9");
        price("ip", 5, uid("r"), 2, "vo", "7");
        price("ip", 6, region, 2, "bw", "12");
        price("disk", 5, region, 2, "vo", "3");
        // This row has status 0 and is never among the results below, so rows with that status are
        // not read.
        jdbc.update("INSERT INTO price (app_code, service_code, order_type, region, network_operator, alias, price, status)"
                + " VALUES ('taltevik', 'ip', 5, ?, 2, 'bw', 5, 0)", region);
    }

    @Test
    void unitPricesAreReadForServiceOrderTypeRegionAndOperator() {
        ipAndDiskPrices();

        assertEquals(prices("vo", "0.8", "cf", "0.2"), priceService.getUnitPrice("taltevik", "ip", 5, region, 2));
        assertEquals(prices("vo", "9"), priceService.getUnitPrice("taltevik", "ip", 5, region, 1));
        // Order type 603 reads the type 6 row, and 601 does the same in the list below.
        assertEquals(prices("bw", "12"), priceService.getUnitPrice("taltevik", "ip", 603, region, 2));
        // An unpriced service gives an empty map, not null.
        assertTrue(priceService.getUnitPrice("taltevik", "cdn", 5, region, 2).isEmpty());

        List<Price> list = priceService.getUnitPriceList("taltevik", "ip", 601, region, 2);
        assertEquals(1, list.size());
        assertEquals("bw", list.get(0).getAlias());
        assertEquals(0, new BigDecimal("12").compareTo(list.get(0).getPrice()));
        // The list keeps the seeded order, vo before cf.
        assertEquals(Arrays.asList("vo", "cf"), priceService.getUnitPriceList("taltevik", "ip", 5, region, 2).stream()
                .map(Price::getAlias).collect(Collectors.toList()));
        assertTrue(priceService.getUnitPriceList("taltevik", "ip", 5, uid("r"), 2).isEmpty());

        // 没有单价的服务不能下单
        String pin = uid("pin");
        String res = uid("cdn");
        // The service has no prices here, so processOrder returns false and no order is stored.
        assertFalse(orderService.processOrder(new OrderProtocol(), uid("guid"), res, pin, "taltevik", "cdn", "create",
                new Date(), "{\"vo\":1}", 5, region, 2, null));
        assertNull(orderService.getOrder(pin, res, "taltevik", "cdn"));
    }

    /**
     * Builds the key map that getUnitPriceForServiceList reads for one service.
     */
    private Map<String, Object> service(String serviceCode, int orderType, String inRegion) {
        Map<String, Object> service = new HashMap<>();
        service.put("appCode", "taltevik");
        service.put("serviceCode", serviceCode);
        service.put("orderType", orderType);
        service.put("region", inRegion);
        service.put("networkOperator", 2);
        return service;
    }

    @Test
    void pricesOfSeveralServicesAreKeyedPerService() {
        ipAndDiskPrices();

        // Each result key joins app, service, order type, region and operator with dashes.
        Map<String, HashMap<String, BigDecimal>> snapshot = priceService.getUnitPriceForServiceList(Arrays.asList(
                service("ip", 5, region), service("disk", 5, region), service("ip", 6, region)));
        assertEquals(3, snapshot.size());
        assertEquals(prices("vo", "0.8", "cf", "0.2"), snapshot.get("taltevik-ip-5-" + region + "-2"));
        assertEquals(prices("vo", "3"), snapshot.get("taltevik-disk-5-" + region + "-2"));
        assertEquals(prices("bw", "12"), snapshot.get("taltevik-ip-6-" + region + "-2"));

        // Both an empty input and an input with no prices return null rather than an empty map.
        assertNull(priceService.getUnitPriceForServiceList(Collections.emptyList()));
        assertNull(priceService.getUnitPriceForServiceList(Collections.singletonList(service("ip", 5, uid("r")))));
    }

    /**
     * Split type 0 marks an order on its own; in the merge case, 1 marks the aggregate order and 2
     * its sub-orders.
     */
    private Order order(String serviceCode, int orderType, int splitType, String snapshot, String formula) {
        Order order = new Order();
        order.setAppCode("taltevik");
        order.setServiceCode(serviceCode);
        order.setOrderType(orderType);
        order.setSplitType(splitType);
        order.setRegion(region);
        order.setNetworkOperator(2);
        order.setSnapshot(snapshot);
        order.setBillingFormula(formula);
        return order;
    }

    private static Object keys(Order order) {
        return JSON.parseObject(order.getPriceSnapshot()).keySet();
    }

    private static Object keys(String... keys) {
        return new HashSet<>(Arrays.asList(keys));
    }

    /**
     * The plain order keeps only cpu, which its formula uses, and the one-time ip order keeps vo
     * and cf while dropping the bw its formula names.
     */
    @Test
    void snapshotKeepsOnlyThePricesTheFormulaUses() {
        Order plain = order("disk", 601, 0, "{\"cpu\":2.5,\"mem\":3.5,\"ssd\":4.5}", "{\"cpu\":1}");
        Order oneTimeIp = order("ip", 5, 0, "{\"vo\":0.8,\"cf\":0.2,\"bw\":5.5}", "{\"bw\":1}");
        // Tier entries such as bw.0, bw.10 and bw.b stay whole for a formula on bw, while cpu
        // goes.
        Order tiered = order("disk", 601, 0, "{\"bw.0\":1.5,\"bw.10\":0.5,\"bw.b\":2.5,\"cpu\":1.5}", "{\"bw\":5}");
        Order ranged = order("disk", 601, 0, "{\"mem~4\":10.5,\"mem~8\":18.5,\"cpu\":1.5}", "{\"mem\":6}");
        // Both range entries of mem stay, and the plain mem price is rewritten as mem~0 beside
        // mem~4.
        Order rangedFromBase = order("disk", 601, 0, "{\"mem\":2.5,\"mem~4\":10.5,\"cpu\":1.5}", "{\"mem\":6}");

        priceService.removeUselessSnapshot(Arrays.asList(plain, oneTimeIp, tiered, ranged, rangedFromBase));

        assertEquals("{\"cpu\":2.5}", plain.getPriceSnapshot());
        assertEquals(keys("vo", "cf"), keys(oneTimeIp));
        assertEquals(keys("bw.0", "bw.10", "bw.b"), keys(tiered));
        assertEquals(keys("mem~4", "mem~8"), keys(ranged));
        // the base price of a ranged element is kept as its zero range
        assertEquals(new BigDecimal("2.5"), JSON.parseObject(rangedFromBase.getPriceSnapshot()).getBigDecimal("mem~0"));

        // 大订单的快照为各子订单有用单价的合并，按 app-服务-计费类型-地域-运营商 分组
        Order aggregate = order("disk", 601, 1, null, null);
        Order sub1 = order("disk", 601, 2, "{\"cpu\":2.5,\"mem\":3.5}", "{\"cpu\":1}");
        Order sub2 = order("disk", 603, 2, "{\"cpu\":2.5,\"mem\":3.5}", "{\"mem\":1}");
        priceService.removeUselessSnapshot(Arrays.asList(aggregate, sub1, sub2));
        JSONObject merged = JSON.parseObject(aggregate.getPriceSnapshot());
        assertEquals(keys("taltevik-disk-6-" + region + "-2"), merged.keySet());
        assertEquals(keys("cpu", "mem"), merged.getJSONObject("taltevik-disk-6-" + region + "-2").keySet());
        assertEquals("{\"cpu\":2.5}", sub1.getPriceSnapshot());
    }
}
