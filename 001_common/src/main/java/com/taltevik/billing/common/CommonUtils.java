package com.taltevik.billing.common;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class CommonUtils {
    /**
     * 按次出账过期时间修正
     */
    public static Date currentSettlment(int orderStatus, String type) {
        Date settlement;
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
        if (orderType == Constant.ORDER_TYPE_CONFIG) {
            if (op.equals("delete")) {
                startTime = beginTime(new Date());
                endTime = baseDate;
            } else if (op.equals("task")) {
                startTime = beginTime(processDate(new Date(), -1));
                endTime = endTime(processDate(new Date(), -1));
            }
        } else if (orderType == Constant.ORDER_TYPE_90DAYS) {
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
            endTime = datePlusMonths(baseDate, calculateBilllingByMonths(orderType));
        }
        result.put("startTime", startTime);
        result.put("endTime", endTime);
        return result;
    }

    /**
     * 按月的逻辑：1-9 为月数，10 表示 12 个月，20 表示 24 个月
     */
    public static int calculateBilllingByMonths(int orderType) {
        int numMonths = orderType - 600;
        if (numMonths == 10) {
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
        return currentDate.getTime();
    }

    /**
     * 获取一个时间点的最后时间
     */
    public static Date endTime(Date date) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        currentDate.set(Calendar.HOUR_OF_DAY, 23);
        currentDate.set(Calendar.MINUTE, 59);
        currentDate.set(Calendar.SECOND, 59);
        return currentDate.getTime();
    }

    public static Date processDate(Date date, int days) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTime(date);
        currentDate.add(Calendar.DAY_OF_MONTH, days);
        return currentDate.getTime();
    }

    public static Date datePlusMonths(Date date, int numMonths) {
        Calendar d = Calendar.getInstance();
        d.setTime(date);
        d.add(Calendar.MONTH, numMonths);
        d.set(Calendar.HOUR_OF_DAY, 23);
        d.set(Calendar.MINUTE, 59);
        d.set(Calendar.SECOND, 59);
        return d.getTime();
    }


    public static String getPriceKey(String appCode, long orderId) {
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
        int n = orderType - 600;
        return (n >= 1 && n <= 10) || n == 20;
    }

    public static boolean isBillingByMonths(int orderType) {
        if (orderType == Constant.ORDER_TYPE_MONTHS) return true;
        int n = orderType - 600;
        return (n >= 1 && n <= 10) || n == 20;
    }

    /**
     * 得到出账的开始时间
     */
    public static Date calculateBillStartTime(Date endTime, int orderType) {
        DateTime dt = new DateTime(endTime);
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

    public static int networkOperatorDesc2Code(String no) {
        if (no == null) {
            return Constant.NETWORK_NONE;
        } else if (no.equals("non-BGP") || no.equals("nonBGP") || no.equals("非BGP") || no.equals("单线")) {
            return Constant.NETWORK_NON_BGP;
        } else if (no.equals("BGP")) {
            return Constant.NETWORK_BGP;
        } else {
            return Constant.NETWORK_NONE;
        }
    }

    public static boolean isNumeric(String str) {
        for (char c : str.toCharArray()) {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    public static long secondsPerTimeUnit(int timeUnit) {
        switch (timeUnit) {
            case Constant.TIME_UNIT_HOUR:
                return 3600;
            case Constant.TIME_UNIT_DAY:
                return 60 * 60 * 24;
            default:
                return 1;
        }
    }
}
