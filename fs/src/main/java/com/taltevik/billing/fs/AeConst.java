/*
 * Defines the shared integer codes and string keys for arrear and expiry handling: resource state
 * codes, operation codes, result codes, order status codes and lock paths. The state codes form
 * parallel families. Each expired code is its arrear counterpart plus ten, and the admin codes 23
 * to 25 are the arrear halted, deleted and exempted codes plus twenty. STAT_DESC is indexed
 * directly by these state codes, and AeStateVo.toString uses that to turn a stored state into its
 * label.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class AeConst implements Serializable {

    public static final String ARREAR_EXPIRED_STOP_SERVICE_KEY   = "sys_ae_halted_flag";
    public static final String ARREAR_EXPIRED_DELETE_RESOURCE_KEY = "sys_ae_deleted_flag";
    public static final String ARREAR_EXPIRED_ADMIN_AUDIT_KEY  = "sys_ae_audit_flag";

    public static final int STAT_NONE             = 0;
    public static final int STAT_GOOD             = 1;
    /**
     * Arrear-side values run from 2 to 7, but not in declaration order: DELETED_NOT_ARREAR takes 6
     * and ARREAR_DELAYED takes 7.
     */
    public static final int ARREAR                = 2;
    public static final int ARREAR_HALTED         = 3;
    public static final int ARREAR_DELETED        = 4;
    public static final int ARREAR_EXEMPTED       = 5;
    public static final int ARREAR_DELAYED        = 7;
    public static final int DELETED_NOT_ARREAR    = 6;

    public static final int EXPIRED               = 12;
    public static final int EXPIRED_HALTED        = 13;
    public static final int EXPIRED_DELETED       = 14;
    public static final int EXPIRED_EXEMPTED      = 15;
    public static final int EXPIRED_DELAYED       = 17;

    public static final String ARREAR_TYPE        = "arrear";
    public static final String EXPIRED_TYPE       = "expire";

    /**
     * These two values equal ARREAR_HALTED and EXPIRED_HALTED, so a state compared against them
     * matches the halted states of each family.
     */
    public static final int ARREAR_TO_DELETE_WARNING = 3;
    public static final int EXPIRE_TO_DELETE_WARNING = 13;

    public static final int  ADMIN_HALTED        = 23;
    public static final int  ADMIN_DELETED       = 24;
    public static final int  ADMIN_EXEMPTED      = 25;

    /**
     * Entry i describes state code i, so the array has 26 entries covering codes 0 to 25, and the
     * unused slots 8 to 11, 16 and 18 to 22 hold empty strings. A new state code above 25 needs a
     * matching entry here, or AeStateVo.toString throws ArrayIndexOutOfBoundsException for it.
     */
    public static final String[] STAT_DESC       = {"无", "不欠费且未过期", "欠费", "因欠费而停机", "因欠费而删除",
            "欠费但延缓处理", "已删除但已不欠费", "欠费延期", "", "", "", "", "已过期", "因过期而停机", "因过期而删除",
            "过期但延缓处理", "", "过期延期", "", "", "", "", "", "管理设置停机", "管理设置删除", "管理延缓处理"};

    public static final int OP_NONE                = 0;
    public static final int OP_ADMIN               = 1;
    public static final int OP_ARREAR_BILL_DEDUCT  = 2;
    public static final int OP_ARREAR_SCHED_DEDUCT = 3;
    public static final int OP_ARREAR_RECHARGE_DEDUCT = 4;
    public static final int OP_EXPIRE_DETECT        = 5;
    public static final int OP_EXPIRE_RENEW         = 6;
    public static final int OP_EXPIRE_RENEW_DETECT  = 7;

    public static final int ERROR_SUCCESS           = 0;
    public static final int ERROR_ORDER_NOT_FOUND   = 1;
    public static final int ERROR_ORDER_NOT_CURRENT = 2;
    public static final int ERROR_ORDER_WRONG_STATE = 3;
    public static final int ERROR_LOCK_DB           = 4;


    /**
     * The package values 1 and 2 and the config values 3 and 4 do not overlap, so a stored value
     * alone tells the two kinds apart.
     */
    public static final int PACKAGE_ORDER_AE_STATUS_NORMAL  = 1;
    public static final int PACKAGE_ORDER_AE_STATUS_EXPIRE  = 2;

    public static final int CONFIG_ORDER_AE_STATUS_NORMAL  = 3;
    public static final int CONFIG_ORDER_AE_STATUS_ARREAR  = 4;

    public static final String LOCK_EXPIRE_DETECTION             = "/taltevik_billing/lock_order_expire_detection";
    public static final String LOCK_ONETIME_ORDER_ARREAR_DETECTION = "/taltevik_billing/lock_onetime_order_arrear_detection";
    /**
     * Unlike the other lock paths, this one ends with an underscore, so it has the form of a
     * prefix rather than a complete path.
     */
    public static final String LOCK_AE_STATE_UPDATE  = "/taltevik_billing/lock_resource_ae_state_update_";
    public static final String LOCK_PRE_EXPIRE_EXPIRED_ARREAR_NOTICE = "/taltevik_billing/lock_order_pre_expire_expired_arrear_notice";
    public static final String LOCK_ORDER_STOP_DEL_NOTICE = "/taltevik_billing/lock_order_stop_del_notice";
    public static final String LOCK_USAGE_DATA_PULL = "/taltevik_billing/lock_usage_data_pull";

    public static final String LOCK_USAGE_DATA_GENERATE_BILL = "/taltevik_billing/lock_usage_data_generate_bill";

}
