/*
 * Serializable order command carrying the caller guid, owner and resource identity, a command word
 * and time, and usage as Formula pairs. It also holds the order type, optional coupons and
 * discount, and a new region and resource id. The example passes an empty instance to
 * OrderService.processOrder and supplies the same kinds of values as separate arguments.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class OrderProtocol implements Serializable {

    /**
     * The example fills the matching argument with a random UUID string.
     */
    private String guid;

    private String pin;

    private String appCode;

    private String serviceCode;

    private String resourceId;

    /**
     * Free text; the example passes create in the matching argument.
     */
    private String command;

    private Date time;

    /**
     * A key/value list; the example sends the same kind of data as the JSON string
     * {"vo":10,"cf":1}.
     */
    private List<Formula> formula;

    /**
     * An int, so it reads 0 when unset; the example uses Constant.ORDER_TYPE_ONETIME.
     */
    private int orderType;

    /**
     * A list of strings here, while OrderVo keeps coupons as a single String.
     */
    private List<String> coupons;

    /**
     * Both discount fields are nullable. discountValue is a Double here but a BigDecimal in
     * OrderVo.
     */
    private Long discountId;

    private Double discountValue;

    /**
     * newRegion and newResourceId are stored as given, and both stay null when unset.
     */
    private String newRegion;

    private String newResourceId;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public List<Formula> getFormula() {
        return formula;
    }

    public void setFormula(List<Formula> formula) {
        this.formula = formula;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public List<String> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<String> coupons) {
        this.coupons = coupons;
    }

    public Long getDiscountId() {
        return discountId;
    }

    public void setDiscountId(Long discountId) {
        this.discountId = discountId;
    }

    public Double getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(Double discountValue) {
        this.discountValue = discountValue;
    }

    public String getNewRegion() {
        return newRegion;
    }

    public void setNewRegion(String newRegion) {
        this.newRegion = newRegion;
    }

    public String getNewResourceId() {
        return newResourceId;
    }

    public void setNewResourceId(String newResourceId) {
        this.newResourceId = newResourceId;
    }

    @Override
    public String toString() {
        // Prints every field, with null references printed as null.
        return "OrderProtocol{" +
                "guid='" + guid + '\'' +
                ", pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", command='" + command + '\'' +
                ", time=" + time +
                ", formula=" + formula +
                ", orderType=" + orderType +
                ", coupons=" + coupons +
                ", discountId=" + discountId +
                ", discountValue=" + discountValue +
                ", newRegion='" + newRegion + '\'' +
                ", newResourceId='" + newResourceId + '\'' +
                '}';
    }
}
