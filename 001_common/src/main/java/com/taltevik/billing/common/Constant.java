package com.taltevik.billing.common;

public class Constant {
    public static final int PRICE_AVAILABLE = 1;
    public static final int PRICE_UNAVAILABLE = 2;

    public static final int ORDER_AVAILABLE = 1;
    public static final int ORDER_UNAVAILABLE = 2;
    public static final int ORDER_RENEW = 3;

    public static final int ORDER_TYPE_CONFIG = 1;  // 按配置出账
    public static final int ORDER_TYPE_90DAYS = 2;  //  废弃
    public static final int ORDER_TYPE_180DAYS = 3; //  废弃
    public static final int ORDER_TYPE_365DAYS = 4; //  废弃
    public static final int ORDER_TYPE_ONETIME = 5;
    public static final int ORDER_TYPE_MONTHS = 6;  // 按月出账

    public static String OPERATION_CREATE = "create";
    public static String OPERATION_RENEW = "renew";
    public static String OPERATION_DELETE = "delete";


    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_NON_BGP = 1; // 单线
    public static final int NETWORK_BGP = 2;

    public static final int TIME_UNIT_NONE = 0;
    public static final int TIME_UNIT_SECOND = 1; //秒
    public static final int TIME_UNIT_HOUR = 2;  // 时
    public static final int TIME_UNIT_DAY = 3;   //天

    public static final int TIME_UNIT_CURRENT = TIME_UNIT_DAY;

    public static final int PRICING_PRE_DEDUCT = 1;

    /**
     * 当前订单的计算价格是展示类
     */
    public static final int PRICING_DISPLAY = 1;
}
