/*
 * Static helpers for the billing module that turn numeric order types from Constant into billing
 * periods, user-center order types and validity checks, compute bill time windows with Calendar
 * and Joda, and convert operator names, op types, units and formula JSON. Monthly order types are
 * encoded as 600 plus a month code: 610 means 12 months, 620 means 24, and the plain monthly type
 * 6 means one month. getBillTimeBucket, calculateBillStartTime and calculateMonthOrderTime each
 * read that encoding through isBillingByMonths or isNumberMonthsValid. The only state is two fixed
 * service lists.
 */
package com.taltevik.billing.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taltevik.uc.beans.OrderTypeEnum;
import org.joda.time.DateTime;

public class CommonUtils {
    /**
     * 按次出账过期时间修正
     */
    public static Date currentSettlment(int orderStatus, String type) {
        Date settlement;
        // An available task-type order settles at the same clock time yesterday, and anything else
        // settles now. type is read only when the status matches, so it may be null otherwise.
        if (orderStatus == Constant.ORDER_AVAILABLE && type.equals("task")) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            settlement = cal.getTime();
        } else {
            settlement = new Date();
        }

        return settlement;
    }

    /**
     * 计算时间桶
     */
    public static Map<String, Date> getBillTimeBucket(Date baseDate, String op, int orderType) {
        Map<String, Date> result = new HashMap<>(2);
        Date startTime = null;
        Date endTime = null;
        // Config orders get a one-day window. delete runs from today's midnight to baseDate. task
        // covers all of yesterday, from 00:00:00.000 to 23:59:59 with the current millisecond
        // kept. Any other op leaves both ends null.
        if (orderType == Constant.ORDER_TYPE_CONFIG) {
            if (op.equals("delete")) {
                startTime = beginTime(new Date());
                endTime = baseDate;
            } else if (op.equals("task")) {
                startTime = beginTime(processDate(new Date(), -1));
                endTime = endTime(processDate(new Date(), -1));
            }
        } else if (orderType == Constant.ORDER_TYPE_90DAYS) {
            // Fixed-day types add 90, 180 or 365 calendar days to baseDate and keep its time of
            // day.
            startTime = baseDate;
            endTime = processDate(baseDate, 90);
        } else if (orderType == Constant.ORDER_TYPE_180DAYS) {
            startTime = baseDate;
            endTime = processDate(baseDate, 180);
        } else if (orderType == Constant.ORDER_TYPE_365DAYS) {
            startTime = baseDate;
            endTime = processDate(baseDate, 365);
        } else if (isBillingByMonths(orderType)) {
            startTime = baseDate;
            // Monthly types end at 23:59:59 on the day reached after adding the month count, so
            // 603 adds 3 months.
            endTime = datePlusMonths(baseDate, calculateBillingByMonths(orderType));
        }
        // Both keys are always put, so a one-time or unmatched type yields two null values rather
        // than missing keys.
        result.put("startTime", startTime);
        result.put("endTime", endTime);
        return result;
    }

    /**
     * 按月的逻辑：1-9 为月数，10 表示 12 个月，20 表示 24 个月
     */
    public static int calculateBillingByMonths(int orderType) {
        // Subtracting 600 gives the month code. The plain monthly type 6 gives -594 here and is
        // replaced with 1. For example, 603 gives 3, 610 gives 12, 620 gives 24, and 615 passes
        // through as 15.
        int numMonths = orderType - 600;
        if (orderType == Constant.ORDER_TYPE_MONTHS) {
            numMonths = 1;
        } else if (numMonths == 10) {
            numMonths = 12;
        } else if (numMonths == 20) { // 24个月
            numMonths = 24;
        }
        return numMonths;
    }

    /**
     * 获取一个时间点的开始时间
     */
    public static Date beginTime(Date date) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        currentDate.set(Calendar.HOUR_OF_DAY, 0);
        currentDate.set(Calendar.MINUTE, 0);
        currentDate.set(Calendar.SECOND, 0);
        currentDate.set(Calendar.MILLISECOND, 0);
        return currentDate.getTime();
    }

    /**
     * 获取一个时间点的最后时间
     */
    public static Date endTime(Date date) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        // Milliseconds are not reset, so the result keeps the input's millisecond field.
        currentDate.set(Calendar.HOUR_OF_DAY, 23);
        currentDate.set(Calendar.MINUTE, 59);
        currentDate.set(Calendar.SECOND, 59);
        return currentDate.getTime();
    }

    public static Date processDate(Date date, int days) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        // Calendar rolls across month and year ends, and negative days move backwards, so -1 gives
        // the same clock time one day earlier.
        currentDate.add(Calendar.DAY_OF_MONTH, days);
        return currentDate.getTime();
    }

    public static Date datePlusMonths(Date date, int numMonths) {
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        // Adding months clamps the day to the target month's length, so day 31 plus one month
        // lands on the last day of a 30-day month. The clock is then set to 23:59:59 with
        // milliseconds kept.
        d.add(Calendar.MONTH, numMonths);
        d.set(Calendar.HOUR_OF_DAY, 23);
        d.set(Calendar.MINUTE, 59);
        d.set(Calendar.SECOND, 59);
        return d.getTime();
    }


    public static String getPriceKey(String appCode, long orderId) {
        // appCode app and orderId 42 give price:app:42.
        StringBuilder priceKey = new StringBuilder("price:");
        priceKey.append(appCode).append(":").append(orderId);
        return priceKey.toString();
    }

    public static boolean isBillingByMonthsObsolete(int orderType) {
        return orderType == Constant.ORDER_TYPE_90DAYS
                || orderType == Constant.ORDER_TYPE_180DAYS
                || orderType == Constant.ORDER_TYPE_365DAYS;
    }

    /**
     * 仅 600+1 到 600+10 以及 600+20
     */
    public static boolean isNumberMonthsValid(int orderType) {
        // Accepts only 601 to 610 and 620. The plain monthly type 6 gives -594 and fails.
        int n = orderType - 600;
        return (n >= 1 && n <= 10) || n == 20;
    }

    public static boolean isBillingByMonths(int orderType) {
        // Unlike isNumberMonthsValid, this also accepts the plain monthly type 6.
        if (orderType == Constant.ORDER_TYPE_MONTHS) return true;
        int n = orderType - 600;
        return (n >= 1 && n <= 10) || n == 20;
    }

    /**
     * 得到出账的开始时间
     */
    public static Date calculateBillStartTime(Date endTime, int orderType) {
        DateTime dt = new DateTime(endTime);
        // The month mapping repeats calculateBillingByMonths for 601 to 610 and 620, and Joda's
        // minusMonths clamps the day like Calendar does. Type 6, config and one-time types reach
        // the last branch and throw.
        if (isNumberMonthsValid(orderType)) {
            int numMonths = orderType - 600;
            if (numMonths == 10) {
                numMonths = 12;
            } else if (numMonths == 20) {
                numMonths = 24;
            }
            return dt.minusMonths(numMonths).toDate();
        } else if (orderType == Constant.ORDER_TYPE_90DAYS) {
            return dt.minusDays(90).toDate();
        } else if (orderType == Constant.ORDER_TYPE_180DAYS) {
            return dt.minusDays(180).toDate();
        } else if (orderType == Constant.ORDER_TYPE_365DAYS) {
            return dt.minusDays(365).toDate();
        } else {
            throw new RuntimeException("order type " + orderType + " error");
        }
    }

    public static boolean isBillingByConfig(int orderType) {
        return orderType == Constant.ORDER_TYPE_CONFIG;
    }

    public static int networkOperatorDesc2Code(String networkOperator) {
        if (networkOperator == null) {
            return Constant.NETWORK_NONE;
        } else if (networkOperator.equals("non-BGP") || networkOperator.equals("nonBGP") || networkOperator.equals("非BGP") || networkOperator.equals("单线")) {
            return Constant.NETWORK_NON_BGP;
        } else if (networkOperator.equals("BGP")) {
            return Constant.NETWORK_BGP;
        } else {
            return Constant.NETWORK_NONE;
        }
    }

    public static boolean isNumeric(String str) {
        // Character.isDigit also accepts non-ASCII Unicode digits. An empty string returns true
        // because the loop never runs, and null throws.
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    public static long secondsPerTimeUnit(int timeUnit) {
        // Hour gives 3600 and day gives 86400. Second, none and any unknown unit give 1.
        switch (timeUnit) {
            case Constant.TIME_UNIT_HOUR:
                return 3600;
            case Constant.TIME_UNIT_DAY:
                return 60 * 60 * 24;
            default:
                return 1;
        }
    }

    /**
     * 支持按规格（flavor）售卖的服务
     */
    private static final List<String> FLAVOR_SUPPORTED_SERVICES = Arrays.asList("vm", "rds");

    /**
     * 必须按规格（flavor）售卖的服务
     */
    private static final List<String> FLAVOR_REQUIRED_SERVICES = Arrays.asList("vm");

    public static boolean isBillingByVolume(int orderType) {
        return orderType == Constant.ORDER_TYPE_ONETIME;
    }

    /**
     * 计费类型转换为用户中心的订单类型
     */
    public static OrderTypeEnum billingOrderType2UCEnum(int orderType) {
        // Config maps to CONFIG. Monthly types (6, 601 to 610, 620) and the fixed-day types 2 to 4
        // map to PACKAGE. Everything else, including one-time type 5, becomes ONETIME.
        if (isBillingByConfig(orderType)) {
            return OrderTypeEnum.CONFIG;
        } else if (isBillingByMonths(orderType) || isBillingByMonthsObsolete(orderType)) {
            return OrderTypeEnum.PACKAGE;
        }
        return OrderTypeEnum.ONETIME;
    }

    public static int billingOrderType2UC(int orderType) {
        return billingOrderType2UCEnum(orderType).getIndex();
    }

    /**
     * 可确认（下单、改价、支付）的订单拆分类型：普通订单和大订单
     */
    public static List<Integer> getConfirmedSplitTypes() {
        // Each call returns a new fixed-size list, and adding or removing elements throws.
        return Arrays.asList(Constant.ORDER_SPLIT_TYPE_COMMON, Constant.ORDER_SPLIT_TYPE_AGGREGATE);
    }

    /**
     * 实际扣费的订单拆分类型：普通订单和子订单
     */
    public static List<Integer> getChargeSplitTypes() {
        return Arrays.asList(Constant.ORDER_SPLIT_TYPE_COMMON, Constant.ORDER_SPLIT_TYPE_SUB);
    }

    /**
     * 未支付订单的操作类型：1 新购，2 改价，6 续费，7 升降配
     */
    public static List<Integer> getOpTypesOfUnPaid() {
        return Arrays.asList(1, 2, 6, 7);
    }

    /**
     * 订单操作类型转换为账单操作类型
     */
    public static Integer transferOrderOpType2BillOpType(Integer orderOpType) {
        // The null check must come first, because switching on a null Integer throws when it is
        // unboxed.
        if (orderOpType == null) {
            return null;
        }
        // Codes 1 and 2 both map to BILL_OP_TYPE_CREATE, and 6, 7 and 8 map to renew, resize and
        // delete-resource. Any other code yields null.
        switch (orderOpType) {
            case 1:
            case 2:
                return Constant.BILL_OP_TYPE_CREATE;
            case 6:
                return Constant.BILL_OP_TYPE_RENEW;
            case 7:
                return Constant.BILL_OP_TYPE_RESIZE;
            case 8:
                return Constant.BILL_OP_TYPE_DELETE_RESOURCE;
            default:
                return null;
        }
    }

    public static boolean equalMaps(Map<String, Object> m1, Map<String, Object> m2) {
        // Two null maps count as equal, and one null with one non-null map differ.
        return m1 == null ? m2 == null : m1.equals(m2);
    }

    public static boolean isServiceSupportFlavor(String serviceCode) {
        return FLAVOR_SUPPORTED_SERVICES.contains(serviceCode);
    }

    public static boolean isSerivceMustSaledByFlavor(String serviceCode) {
        return FLAVOR_REQUIRED_SERVICES.contains(serviceCode);
    }

    /**
     * 价格快照是否包含规格转换后新增的全部计费项
     */
    public static boolean isMapContainAllKeys(Map<String, ?> map, Set<String> resourceKeys, Set<String> billKeys) {
        // Each bill key must appear in resourceKeys or as a key of map. An empty billKeys set
        // returns true, and the first uncovered key returns false.
        for (String key : billKeys) {
            if (!resourceKeys.contains(key) && !map.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 去掉不参与计费（数量为空或 0）的计费项
     */
    public static void removeBillIgnoreElements(Map<String, Number> elements) {
        // Removing through the values view deletes whole entries in place, so the map must be
        // modifiable. 0 and 0.0 are dropped, while 0.5 stays.
        elements.values().removeIf(v -> v == null || v.doubleValue() == 0);
    }

    /**
     * 包月订单的计费时长：按月订单为计费月数（同账单的计费周期），其余为秒
     */
    public static long calculateMonthOrderTime(int orderType, long startTimeMillis, long endTimeMillis) {
        // Valid month codes return the raw offset, so 603 gives 3 and 610 gives 10. Type 6 and all
        // others return the span in whole seconds, so 90500 ms truncates to 90.
        if (isNumberMonthsValid(orderType)) {
            return orderType - 600;
        }
        return (endTimeMillis - startTimeMillis) / 1000;
    }

    public static BigDecimal bytesToGb(Number bytes) {
        if (bytes == null) {
            return BigDecimal.ZERO;
        }
        // Divides by 1073741824 to 8 decimal places, rounding half-up, so 536870912 bytes gives
        // 0.50000000.
        return new BigDecimal(bytes.toString()).divide(new BigDecimal(1024L * 1024 * 1024), 8, RoundingMode.HALF_UP);
    }

    /**
     * 配置类订单的计费公式：[{"key":k,"value":v}, ...] 转换为 {"k":v, ...}
     */
    public static String transferConfigOrderFormula(String formula) {
        Object parsed = JSON.parse(formula);
        if (!(parsed instanceof JSONArray)) {
            // Input that is not a JSON array, such as an object already in key-value form, comes
            // back unchanged.
            return formula;
        }
        // LinkedHashMap keeps the array order, and a repeated key keeps its last value. Each
        // element must be a JSON object or the cast throws.
        Map<String, Object> result = new LinkedHashMap<>();
        for (Object item : (JSONArray) parsed) {
            JSONObject element = (JSONObject) item;
            result.put(element.getString("key"), element.get("value"));
        }
        return JSON.toJSONString(result);
    }
}
