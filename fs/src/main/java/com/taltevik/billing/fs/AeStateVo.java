/*
 * Holds one arrear or expiry state record for a resource, tying together the user, region,
 * service, order, state code, and the operation and bill linked to it. The state field takes the
 * codes from AeConst, and toString gets the readable label from the STAT_DESC array. Creation and
 * update timestamps default to the moment the object is built. Every other field starts at its
 * Java default, so a fresh instance has state 0, which is STAT_NONE.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.util.Date;

public class AeStateVo implements Serializable {

    private long id;

    private String appCode;

    private String serviceCode;

    private String resourceId;

    private String region;

    private String pin;

    private String userTag;

    private long orderId;

    /**
     * Must stay within 0 to 25, because toString indexes AeConst.STAT_DESC with it directly; a
     * value outside that range makes toString throw.
     */
    private int state;

    private Date stateTime;

    private String aeTimeStr;

    private Date toDeleteTime;

    private int op;

    private long billId;

    private long prevId;

    /**
     * Both timestamps are set at construction, so an object built now and saved later carries its
     * construction time unless a setter replaces it.
     */
    private Date createTime = new Date();

    private Date updateTime = new Date();

    private String auditName;

    private Date auditTime;

    private int autoDeleteStatus;

    private int capState;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getUserTag() {
        return userTag;
    }

    public void setUserTag(String userTag) {
        this.userTag = userTag;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getState() {
        return state;
    }

    /**
     * No range check happens here; an invalid code only surfaces when toString looks up its label.
     */
    public void setState(int state) {
        this.state = state;
    }

    public Date getStateTime() {
        return stateTime;
    }

    public void setStateTime(Date stateTime) {
        this.stateTime = stateTime;
    }

    public String getAeTimeStr() {
        return aeTimeStr;
    }

    public void setAeTimeStr(String aeTimeStr) {
        this.aeTimeStr = aeTimeStr;
    }

    public Date getToDeleteTime() {
        return toDeleteTime;
    }

    public void setToDeleteTime(Date toDeleteTime) {
        this.toDeleteTime = toDeleteTime;
    }

    public int getOp() {
        return op;
    }

    public void setOp(int op) {
        this.op = op;
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getPrevId() {
        return prevId;
    }

    public void setPrevId(long prevId) {
        this.prevId = prevId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getAuditName() {
        return auditName;
    }

    public void setAuditName(String auditName) {
        this.auditName = auditName;
    }

    public Date getAuditTime() {
        return auditTime;
    }

    public void setAuditTime(Date auditTime) {
        this.auditTime = auditTime;
    }

    public int getAutoDeleteStatus() {
        return autoDeleteStatus;
    }

    public void setAutoDeleteStatus(int autoDeleteStatus) {
        this.autoDeleteStatus = autoDeleteStatus;
    }

    public int getCapState() {
        return capState;
    }

    /**
     * capState is carried by the bean but left out of toString, so log lines built from toString
     * will not show it.
     */
    public void setCapState(int capState) {
        this.capState = capState;
    }

    @Override
    public String toString() {
        // Prints every field except capState. For example, state 3 appears as 3 followed by
        // STAT_DESC[3] in parentheses. Dates print through Date.toString, and toDeleteTime is
        // wrapped in quotes like the string fields.
        return "AeStateVo{" +
                "id=" + id +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                ", pin='" + pin + '\'' +
                ", userTag='" + userTag + '\'' +
                ", orderId=" + orderId +
                ", state=" + state + '(' + AeConst.STAT_DESC[state] + ')' +
                ", stateTime=" + stateTime +
                ", aeTimeStr='" + aeTimeStr + '\'' +
                ", toDeleteTime='" + toDeleteTime + '\'' +
                ", op=" + op +
                ", billId=" + billId +
                ", prevId=" + prevId +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", auditName=" + auditName +
                ", auditTime=" + auditTime +
                ", autoDeleteStatus=" + autoDeleteStatus +
                '}';
    }
}
