/*
 * Integer codes and lookup tables shared across billing: order status, order type, network, time
 * unit, split type, delete review status and bill operation codes, plus region and service display
 * names. CommonUtils reads the order-type, network, time-unit, split-type and bill-op codes. The
 * monthly types it handles are built there as 600 plus a month code rather than declared here.
 */
package com.taltevik.billing.common;

import java.util.HashMap;
import java.util.Map;

public class Constant {
    public static final int PRICE_AVAILABLE = 1;
    public static final int PRICE_UNAVAILABLE = 2;

    public static final int ORDER_AVAILABLE = 1;
    public static final int ORDER_UNAVAILABLE = 2;
    public static final int ORDER_RENEW = 3;

    public static final int ORDER_TYPE_CONFIG = 1;  // 按配置出账
    /**
     * CommonUtils still treats types 2 to 4 as fixed-day periods and maps them to PACKAGE in the
     * user-center conversion.
     */
    public static final int ORDER_TYPE_90DAYS = 2;  //  废弃
    public static final int ORDER_TYPE_180DAYS = 3; //  废弃
    public static final int ORDER_TYPE_365DAYS = 4; //  废弃
    public static final int ORDER_TYPE_ONETIME = 5;
    public static final int ORDER_TYPE_MONTHS = 6;  // 按月出账

    public static String OPERATION_CREATE = "create";
    public static String OPERATION_RENEW = "renew";
    public static String OPERATION_DELETE = "delete";
    public static String OPERATION_UPDATE = "update";


    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_NON_BGP = 1; // 单线
    public static final int NETWORK_BGP = 2;

    public static final int TIME_UNIT_NONE = 0;
    public static final int TIME_UNIT_SECOND = 1; //秒
    public static final int TIME_UNIT_HOUR = 2;  // 时
    public static final int TIME_UNIT_DAY = 3;   //天

    /**
     * Aliases the day unit, so secondsPerTimeUnit(TIME_UNIT_CURRENT) returns 86400.
     */
    public static final int TIME_UNIT_CURRENT = TIME_UNIT_DAY;

    public static final int PRICING_PRE_DEDUCT = 1;

    /**
     * 当前订单的计算价格是展示类
     */
    public static final int PRICING_DISPLAY = 1;

    /**
     * 订单拆分类型：普通订单、大订单（聚合订单）、大订单下的子订单
     */
    public static final int ORDER_SPLIT_TYPE_COMMON = 0;
    public static final int ORDER_SPLIT_TYPE_AGGREGATE = 1;
    public static final int ORDER_SPLIT_TYPE_SUB = 2;

    /**
     * 资源删除审核状态
     */
    public static final int ORDER_DELETE_PROCESS_STATUS_INIT = 0;
    public static final int ORDER_DELETE_PROCESS_STATUS_PASS = 1;

    /**
     * 账单操作类型
     */
    public static final int BILL_OP_TYPE_OLD_DATA = 0;        // 历史数据
    public static final int BILL_OP_TYPE_CREATE = 1;          // 新购
    public static final int BILL_OP_TYPE_RENEW = 2;           // 续费
    public static final int BILL_OP_TYPE_RESIZE = 3;          // 升降配
    public static final int BILL_OP_TYPE_DAILY_TASK = 4;      // 每日计费
    public static final int BILL_OP_TYPE_END_BILL = 5;        // 结束计费（尾款）
    public static final int BILL_OP_TYPE_DELETE_RESOURCE = 6; // 删除资源

    /**
     * These plain HashMaps are filled once in the static block below, mapping short codes to
     * display names.
     */
    public static final Map<String, String> REGION_MAPPING = new HashMap<>();
    public static final Map<String, String> SERVICECODE_MAPPING = new HashMap<>();
    /**
     * 资源停服后保留的天数，按服务类型配置
     */
    public static final Map<String, Integer> SERVICE_CODE_EXPIRE_DELETE_DAYS = new HashMap<>();

    static {
        REGION_MAPPING.put("gz", "华南-广州");
        REGION_MAPPING.put("hb", "华北-北京");
        REGION_MAPPING.put("hd", "华东-宿迁");

        SERVICECODE_MAPPING.put("ip", "公网IP");
        SERVICECODE_MAPPING.put("ddos", "DDoS防护");
        SERVICECODE_MAPPING.put("vpn", "VPN");
        SERVICECODE_MAPPING.put("cdn", "CDN");
        SERVICECODE_MAPPING.put("storage", "对象存储");
        SERVICECODE_MAPPING.put("live", "视频直播");

        // This loop runs after the service names are put, so each of the six service codes gets a
        // retention of 7 days. A code added to SERVICECODE_MAPPING later gets no entry.
        for (String serviceCode : SERVICECODE_MAPPING.keySet()) {
            SERVICE_CODE_EXPIRE_DELETE_DAYS.put(serviceCode, 7);
        }
    }
}
