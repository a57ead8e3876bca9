/*
 * Reads unit prices through PriceMapper and trims the price snapshots stored on orders. Lookups
 * filter by app code, service code, order type, region, network operator and available status. Two
 * of them fold monthly order types into ORDER_TYPE_MONTHS. The list lookup ORs one criteria per
 * requested service and groups rows under appCode-serviceCode-orderType-region-networkOperator
 * keys. removeUselessSnapshot rewrites each order's snapshot JSON to keep only the prices its bill
 * elements use, choosing customize, tiered, range or fixed pricing per element in that precedence.
 * It then merges the trimmed sub-order snapshots into the aggregate order's snapshot.
 */
package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.Price;
import com.taltevik.billing.domain.PriceExample;
import com.taltevik.billing.mapper.PriceMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 价格信息查询service
 *
 */

@Service
public class PriceServiceImpl implements PriceService {

    private static final Logger logger = LogManager.getLogger(PriceServiceImpl.class);

    /**
     * Source of price rows; getPrice is used with a parameter map and selectByExample with a
     * PriceExample.
     */
    @Autowired
    private PriceMapper priceMapper;

    /**
     * Used only by getBillElements, to turn resource formula elements into bill elements for
     * services that support flavors.
     */
    @Autowired
    private FlavorService flavorService;

    /**
     * Returns a map from alias to price for one product. For example, rows with aliases bw and cf
     * give {bw=..., cf=...}, and an empty query gives an empty map. When two rows share an alias,
     * the later one in the result list overwrites the earlier.
     */
    @Override
    public Map<String, BigDecimal> getUnitPrice(String appCode, String serviceCode, int orderType, String region, int networkOperator) {
        logger.info("getUnitPrice - begin, appCode:{}, serviceCode:{}, orderType:{}, region:{}, networkOperator:{}",
                appCode, serviceCode, orderType, region, networkOperator);
        // Every order type that CommonUtils.isBillingByMonths accepts is looked up as
        // ORDER_TYPE_MONTHS, so all monthly variants share one set of price rows.
        if(CommonUtils.isBillingByMonths(orderType)) {
            orderType = Constant.ORDER_TYPE_MONTHS;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appCode", appCode);
        params.put("serviceCode", serviceCode);
        params.put("orderType", orderType);
        // Only rows with PRICE_AVAILABLE status are read.
        params.put("status", Constant.PRICE_AVAILABLE);
        params.put("region", region);
        params.put("networkOperator", networkOperator);
        List<Price> prices = priceMapper.getPrice(params);
        Map<String, BigDecimal> priceMap = new HashMap<String, BigDecimal>(prices.size());
        for (Price price : prices) {
            priceMap.put(price.getAlias(), price.getPrice());
        }
        logger.info("getUnitPrice - end, result:{}", priceMap);
        return priceMap;
    }

    /**
     * Returns null, not an empty map, both when serviceList is null or empty and when no row
     * matches, so callers must check for null.
     */
    @Override
    public Map<String, HashMap<String,BigDecimal>> getUnitPriceForServiceList(List<Map<String, Object>> serviceList) {
        logger.info("getUnitPriceForServiceList - begin, serviceList:{}", serviceList);
        Map<String, HashMap<String,BigDecimal>> priceSnapshot = null;
        PriceExample example = new PriceExample();
        if(CollectionUtils.isEmpty(serviceList)) {
            return priceSnapshot;
        }
        // The last list entry seeds the first criteria and every other entry adds one OR branch,
        // so rows fitting any entry match. orderType is used as given, without the monthly folding
        // done in getUnitPrice. A missing orderType or networkOperator key becomes the text null,
        // and Integer.valueOf then throws NumberFormatException.
        Map<String,Object> serviceUnit =  serviceList.get(serviceList.size() - 1);
        example.createCriteria().andServiceCodeEqualTo(String.valueOf(serviceUnit.get("serviceCode"))).andAppCodeEqualTo(String.valueOf(serviceUnit.get("appCode")))
                .andOrderTypeEqualTo(Integer.valueOf(String.valueOf(serviceUnit.get("orderType")))).andStatusEqualTo(Constant.PRICE_AVAILABLE).andRegionEqualTo(String.valueOf(serviceUnit.get("region")))
                .andNetworkOperatorEqualTo(Integer.valueOf(String.valueOf(serviceUnit.get("networkOperator"))));
        if(serviceList.size() > 1) {
            // Covers indices 0 to size-2, that is, every entry except the last, which is already
            // used above; three entries give one createCriteria branch and two or() branches.
            for (int i = 0; i <= serviceList.size() - 2; i ++) {
               Map<String,Object> item = serviceList.get(i);
               example.or().andServiceCodeEqualTo(String.valueOf(item.get("serviceCode"))).andAppCodeEqualTo(String.valueOf(item.get("appCode")))
                        .andOrderTypeEqualTo(Integer.valueOf(String.valueOf(item.get("orderType")))).andStatusEqualTo(Constant.PRICE_AVAILABLE).andRegionEqualTo(String.valueOf(item.get("region")))
                        .andNetworkOperatorEqualTo(Integer.valueOf(String.valueOf(item.get("networkOperator"))));
           }
        }
        List<Price> priceList = priceMapper.selectByExample(example);
        if(CollectionUtils.isEmpty(priceList)) {
            return priceSnapshot;
        }
        priceSnapshot = new HashMap<>();
        for(Price price : priceList) {
            // Key format matches the one documented on PriceService; for example, app a, service
            // ip, order type 1, region r1 and operator 0 give a-ip-1-r1-0.
            StringBuilder sb = new StringBuilder();
            sb.append(price.getAppCode()).append("-").append(price.getServiceCode()).append("-").
                    append(price.getOrderType()).append("-").append(price.getRegion()).append("-").append(price.getNetworkOperator());
           // Rows sharing a key are grouped into one inner map by alias; a repeated alias within a
           // group keeps the last row's price.
           if(priceSnapshot.get(sb.toString()) == null) {
               priceSnapshot.put(sb.toString(), new HashMap<>());
           }
           priceSnapshot.get(sb.toString()).put(price.getAlias(), price.getPrice());
        }
        logger.info("getUnitPriceForServiceList - end, result:{}", priceSnapshot);
        return priceSnapshot;
    }

    /**
     * Same filter and monthly folding as getUnitPrice, but returns the raw Price rows. Any
     * exception from the mapper is logged and replaced by an empty list instead of propagating.
     */
    @Override
    public List<Price> getUnitPriceList(String appCode, String serviceCode, int orderType, String region, int networkOperator) {
        logger.info("getUnitPriceList - begin, appCode:{},serviceCode:{},orderType:{},region:{},networkOperator:{}", appCode, serviceCode, orderType, region, networkOperator);
        if(CommonUtils.isBillingByMonths(orderType)) {
            orderType = Constant.ORDER_TYPE_MONTHS;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appCode", appCode);
        params.put("serviceCode", serviceCode);
        params.put("orderType", orderType);
        params.put("status", Constant.PRICE_AVAILABLE);
        params.put("region", region);
        params.put("networkOperator", networkOperator);
        // Pre-set to an empty list so that the catch path still returns a non-null list.
        List<Price> prices = new ArrayList<Price>();
        try {
            prices = priceMapper.getPrice(params);
        } catch (Exception e) {
            logger.error("getUnitPriceList - error", e);
        }
        logger.info("getUnitPriceList - end, result:{}", prices);
        return prices;
    }

    /**
     * Chooses which element map drives trimming. Services that CommonUtils.isServiceSupportFlavor
     * rejects keep their resource elements unchanged. Flavor services get the FlavorService
     * conversion, but only when CommonUtils.isMapContainAllKeys accepts the snapshot against both
     * key sets; otherwise the original resource elements are used.
     */
    private Map<String, Number> getBillElements(String serviceCode, Map<String, BigDecimal> priceSnapshotMap, Map<String, Number> resourceElementMap) {
        if(!CommonUtils.isServiceSupportFlavor(serviceCode)) {
            return resourceElementMap;
        }
        Map<String, Number> billElementMap = flavorService.convertResourceFormulaToBillFormula("taltevik", serviceCode, resourceElementMap);
        boolean priceSnapshotContainsAllBillElementKeys = CommonUtils.isMapContainAllKeys(priceSnapshotMap, resourceElementMap.keySet(), billElementMap.keySet());
        return priceSnapshotContainsAllBillElementKeys ? billElementMap : resourceElementMap;
    }

    /**
     * Copies only the cf and vo snapshot entries, and only for ip one-time orders. alias does not
     * narrow the copy, so each per-element call rewrites the same two entries.
     */
    private void setCustomizePrice(String serviceCode, Map<String, BigDecimal> priceUnit, String alias, Map<String, BigDecimal> priceSnapshot, Integer orderType) {
        logger.info("setCustomizePrice - begin,serviceCode:{},usefulPriceSnapshot:{},alias:{},fullPriceSnapshot:{},billElements:{},orderType:{}", serviceCode, priceUnit, alias, priceSnapshot, orderType);
        if(serviceCode.equals("ip") && orderType.intValue() == Constant.ORDER_TYPE_ONETIME) {
            for(String key : priceSnapshot.keySet()) {
                if(key.equals("cf") || key.equals("vo")) {
                    priceUnit.put(key, priceSnapshot.get(key));
                }
            }
        }

        logger.info("setCustomizePrice - end.");
    }

    /**
     * Turns the alias into a tier prefix and copies every snapshot entry under it. bw.1 or bw.2
     * drops its last character to become bw., and a plain bw becomes bw.; either way bw.1, bw.2,
     * bw.3 and so on are copied. Only a single trailing .1 or .2 is stripped, so bw.12 becomes the
     * prefix bw.12. instead.
     */
    private void setTiredPrice(String serviceCode, Map<String, BigDecimal> priceUnit, String alias, Map<String, BigDecimal> priceSnapshot, Map<String, Number> billElements) {
        logger.info("setTiredPrice - begin,serviceCode:{},usefulPriceSnapshot:{},alias:{},fullPriceSnapshot:{},billElements:{}", serviceCode, priceUnit, alias, priceSnapshot, billElements);
        if(alias.endsWith(".1") || alias.endsWith(".2")) {
            alias = alias.substring(0, alias.length() - 1);
        } else {
            alias = alias.concat(".");
        }
        for(String key : priceSnapshot.keySet()) {
            if(key.startsWith(alias)) {
                priceUnit.put(key, priceSnapshot.get(key));
            } else if(serviceCode.equals("ip")) {
                if((alias.startsWith("rt") || alias.startsWith("bd"))
                && (key.startsWith("bw") || key.equals("rt") || key.equals("bd"))){
                    priceUnit.put(key, priceSnapshot.get(key));
                }
            }
        }

        logger.info("setTiredPrice - end.");
    }

    /**
     * Copies every entry under alias~, such as bw~100 and bw~500 for alias bw, then always adds
     * bw~0 holding the plain bw price, so the base price becomes the range starting at zero.
     */
    private void setRangePrice(Map<String, BigDecimal> priceUnit, String alias, Number number, Map<String, BigDecimal> priceSnapshot) {
        BigDecimal tempRangeKey;
        logger.info("setRangePrice - begin ,usefulPriceSnapshot:{},alias:{},number:{},fullPriceSnapshot:{}", priceUnit, alias, number, priceSnapshot);
        alias = alias.concat("~");
        tempRangeKey = new BigDecimal(0);
        for(String key : priceSnapshot.keySet()) {
            if(key.startsWith(alias)) {
                priceUnit.put(key, priceSnapshot.get(key));
            }
        }
        // Runs after the loop, so it replaces any bw~0 already copied; it stores null when the
        // snapshot has no plain alias entry. The substring drops the trailing ~, and tempRangeKey
        // prints as 0.
        priceUnit.put(alias.concat(tempRangeKey.toString()), priceSnapshot.get(alias.substring(0, alias.length() - 1)));

        logger.info("setRangePrice - end ");
    }

    /**
     * Copies the exact alias entry; when the snapshot lacks it, only a log line is written, and
     * the trimmed snapshot has no price for that element.
     */
    private void setFixPrice(Map<String, BigDecimal> priceUnit, String alias, Map<String, BigDecimal> priceSnapshot) {
        logger.info("setFixPrice - begin ,usefulPriceSnapshot:{},alias:{},fullPriceSnapshot:{}", priceUnit, alias, priceSnapshot);
        if(priceSnapshot.containsKey(alias)) {
            priceUnit.put(alias, priceSnapshot.get(alias));
        } else {
            logger.info("setFixPrice no match alias!");
        }
        logger.info("setFixPrice - end ");
    }

    /**
     * Reports tiered pricing when the alias ends in .1 or .2, when an ip alias starts with rt or
     * bd, or when some key is the alias plus a dot plus a suffix that CommonUtils.isNumeric
     * accepts, such as bw.2 for alias bw.
     */
    private boolean isTieredPricing(String serviceCode, String alias, Map<String, BigDecimal> priceSnapshot) {
        if(alias.endsWith(".1") || alias.endsWith(".2")) {
            return true;
        }
        else if(serviceCode.equals("ip") && (alias.startsWith("rt") || alias.startsWith("bd"))) {
            return true;
        } else {
            String tempKey = alias.concat(".");
            int tempKeyLength = tempKey.length();
            for(String priceKey : priceSnapshot.keySet()) {
                if(priceKey.startsWith(tempKey) && CommonUtils.isNumeric(priceKey.substring(tempKeyLength))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test with ~ as the separator; alias bw is range-priced when a key such as bw~100 exists
     * with a suffix that CommonUtils.isNumeric accepts.
     */
    private boolean isRangePricing(String alias, Map<String, BigDecimal> priceSnapshot) {
        String tempKey = alias.concat("~");
        int tempKeyLength = tempKey.length();
        for(String priceKey : priceSnapshot.keySet()) {
            if(priceKey.startsWith(tempKey) && CommonUtils.isNumeric(priceKey.substring(tempKeyLength))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for service ip with ORDER_TYPE_ONETIME; orderType is unboxed here, so a null order
     * type throws NullPointerException.
     */
    private boolean isCustomizePricing(String serviceCode, Integer orderType) {
        if(serviceCode.equals("ip") && orderType.intValue() == Constant.ORDER_TYPE_ONETIME) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Rewrites the priceSnapshot field of the given orders in place and returns the same list; an
     * empty list comes back unchanged.
     */
    @Override
    public List<Order> removeUselessSnapshot(List<Order> orders) {
        logger.info("removeUselessSnapshot - begin,orders:{}",orders);
        boolean needMergeAggregateOrderSnapshot = false;
        Integer aggregateOrderIndex = 0;
        for(int i = 0;i<orders.size();i++) {
            Order order = orders.get(i);
            // Aggregate orders are skipped in this pass and only their index is kept. With several
            // aggregate orders only the last index survives, so only that order is rewritten
            // below.
            if(order.getSplitType() == Constant.ORDER_SPLIT_TYPE_AGGREGATE) {
                needMergeAggregateOrderSnapshot = true;
                aggregateOrderIndex = i;
            } else {
                // Every non-aggregate order, sub orders included, has its priceSnapshot
                // overwritten with the JSON of its trimmed map.
                orders.get(i).setPriceSnapshot(JSON.toJSONString(processPriceSnapShotGetUsefulPrice(order)));
            }
        }
        // The merge must follow the loop, because processAggregatePriceSnapShot reads the sub
        // orders' priceSnapshot, which by now holds the trimmed JSON.
        if(needMergeAggregateOrderSnapshot) {
            orders.get(aggregateOrderIndex).setPriceSnapshot(JSON.toJSONString(processAggregatePriceSnapShot(orders)));
        }
        logger.info("removeUselessSnapshot - end,orders:{}",orders);
        return orders;
    }

    /**
     * Groups sub-order snapshots by appCode-serviceCode-orderType-region-networkOperator, the key
     * shape of getUnitPriceForServiceList. Every monthly order type is written as
     * ORDER_TYPE_MONTHS so those orders share a group, and orders whose split type is not SUB are
     * ignored.
     */
    private Map<String, HashMap<String,BigDecimal>> processAggregatePriceSnapShot(List<Order> orders) {
        logger.info("processAggregatePriceSnapShot - begin,orders:{}",orders);
        Map<String,HashMap<String,BigDecimal>> aggregatePriceMap = new HashMap<>();
        for(Order order : orders) {
            if(order.getSplitType() != Constant.ORDER_SPLIT_TYPE_SUB) {
                continue;
            }
            StringBuilder sb = new StringBuilder();
            sb.append(order.getAppCode()).append("-").append(order.getServiceCode()).append("-").
                    append(CommonUtils.isBillingByMonths(order.getOrderType()) ? Constant.ORDER_TYPE_MONTHS : order.getOrderType()).append("-").append(order.getRegion())
                    .append("-").append(order.getNetworkOperator());
            if(aggregatePriceMap.containsKey(sb.toString())) {
                HashMap<String,BigDecimal> mergeMap = mergePriceSnapShot(aggregatePriceMap.get(sb.toString()),JSON.parseObject(order.getPriceSnapshot(), HashMap.class));
                aggregatePriceMap.put(sb.toString(), mergeMap);
            } else {
                aggregatePriceMap.put(sb.toString(), JSON.parseObject(order.getPriceSnapshot(), HashMap.class));
            }
        }
        logger.info("processAggregatePriceSnapShot - begin,aggregatePriceMap:{}",aggregatePriceMap);
        return aggregatePriceMap;
    }

    /**
     * Fills newSplitMap with the keys it lacks from existSplitMap and returns that same map, so on
     * a shared key the later order wins; existing {bw=1, cf=2} and new {bw=3} give {bw=3, cf=2}.
     */
    private HashMap<String, BigDecimal> mergePriceSnapShot(HashMap<String, BigDecimal> existSplitMap, HashMap<String, BigDecimal> newSplitMap) {
        for(String key : existSplitMap.keySet()) {
            if(!newSplitMap.containsKey(key)) {
                newSplitMap.put(key,existSplitMap.get(key));
            }
        }
        return newSplitMap;
    }

    /**
     * Reads the full snapshot from priceSnapshot, or from snapshot when that is null, and the
     * elements from formula, or from billingFormula when that is null. Each bill element key takes
     * the first matching strategy of customize, tiered, range and fixed, so a key having both bw.1
     * and bw~100 entries is treated as tiered.
     */
    private Map<String,BigDecimal> processPriceSnapShotGetUsefulPrice(Order order){
        logger.info("processPriceSnapShotGetUsefulPrice - begin,order:{}",order);
        HashMap<String,BigDecimal> priceSnapshot = JSON.parseObject(order.getPriceSnapshot() == null ? order.getSnapshot() : order.getPriceSnapshot(), HashMap.class);
        String serviceCode = order.getServiceCode();
        Map<String, Number> resourceElementMap = JSON.parseObject(order.getFormula() == null ? order.getBillingFormula() : order.getFormula(), HashMap.class);
        HashMap<String, BigDecimal> priceUnit = new HashMap<>();
        Map<String, Number> billElements = getBillElements(serviceCode, priceSnapshot, resourceElementMap);
        // Example for a non-ip service rejected by CommonUtils.isServiceSupportFlavor: formula
        // {bw=5} and snapshot {bw=0.6, bw~100=0.5, cf=0}. bw is range-priced, and the result is
        // {bw~100=0.5, bw~0=0.6}, with cf dropped.
        for(String key : billElements.keySet()) {
            // For ip one-time orders every key lands in this branch, so the result holds at most
            // cf and vo.
            if(isCustomizePricing(order.getServiceCode(), order.getOrderType())) {
                setCustomizePrice(order.getServiceCode(), priceUnit, key, priceSnapshot, order.getOrderType());
            } else if(isTieredPricing(order.getServiceCode(), key, priceSnapshot)) {
                setTiredPrice(order.getServiceCode(), priceUnit, key, priceSnapshot, billElements);
            } else if(isRangePricing(key, priceSnapshot)) {
                setRangePrice(priceUnit, key, billElements.get(key), priceSnapshot);
            } else {
                setFixPrice(priceUnit, key, priceSnapshot);
            }
        }
        logger.info("processPriceSnapShotGetUsefulPrice - end,priceUnit:{}",priceUnit);
        return priceUnit;
    }
}
