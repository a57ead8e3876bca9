/*
 * Enumerates result codes, each paired with a message text. The codes are grouped by range: -1 for
 * a system error, 0 for success, small positives for generic failures, 1000 to 1012 for the ORDER_
 * constants and 2000 upward for the BILL_ constants.
 */
package com.taltevik.billing.fs.constant;

public enum ResponseCode {
    SYSTEM_ERROR(-1,"system error!"),
    SUCCESSED(0,"successed"),
    /**
     * The message carries a {0} placeholder that this enum never fills, so a caller must format it
     * with the argument before showing it.
     */
    ILLEGAL_ARGUMENT(2,"illegal argument:{0}"),
    ERROR_PARAMS_NOT_NULL(3,"参数不能为空"),
    ERROR_FAIL(4,"失败"),
    ERROR_NOT_FIND_THE_OBJECT(5,"找不到指定对象"),
    ORDER_ERROR_RESOURCE_ID_NO_MATCH_VALID_ORDER(1000,"此资源ID没有找到对应的有效订单！"),
    ORDER_ERROR_ONE_TIME_ORDER_CAN_NOT_RENEWAL(1001,"按用量计费资源无法续费"),
    ORDER_ERROR_REGION_NOT_NULL(1002,"region不能为空"),
    ORDER_ERROR_APPCODE_NOT_NULL(1003,"appCode不能为空"),
    ORDER_ERROR_SERVICECODE_NOT_NULL(1004,"serviceCode不能为空"),
    ORDER_ERROR_RESOURCEID_NOT_NULL(1005,"resourceId不能为空"),
    ORDER_ERROR_PIN_NOT_NULL(1006,"用户pin不能为空"),
    ORDER_ERROR_ASSOCIATE_RESOURCE_NOT_NULL(1007, "AssociateResource参数为空或错误"),
    ORDER_ERROR_RENEW_PERIOD_NOT_NULL(1008, "RenewPeriod参数为空或错误"),
    ORDER_ERROR_NONE(1009, "未找到对应的订单"),
    ORDER_ERROR_RENEW_TIME_HORIZON(1010, "当前时间至资源到期时间大于7天的订单才能设置自动续费"),
    ORDER_ERROR_NOT_BILLING_BY_MONTHS(1011, "非包年包月资源不能设置自动续费"),
    ORDER_ERROR_NOT_AUTO_RENEW(1012, "资源未开通自动续费"),
    BILL_ERROR_PIN_IS_NULL(2000,"pin不能为空"),
    BILL_ERROR_BILLID_IS_NULL(2001,"billId不能为空"),
    BILL_ERROR_SERVICE_CODE_IS_NULL(2001,"serviceCode不能为空"),
    UNKNOW_ERROR(9999,"unknow_error");

    private int code;
    private String msg;

    /**
     * Enum constructors are implicitly private; each constant passes its numeric code and its
     * message text here.
     */
    private ResponseCode(int code,String msg){
        this.code=code;
        this.msg=msg;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
