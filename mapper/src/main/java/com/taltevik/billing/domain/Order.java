/*
 * Mutable bean for one billing order row plus four fields used only while processing. Most fields
 * are nullable wrappers, but billingByMonthsObsolete is a primitive boolean, so it defaults to
 * false rather than null. Orders chain through previousId and group by requestId, and
 * OrderExample's conditions name the matching columns in snake_case, for example order_mid for
 * orderMid. Three string methods give different log views: indexToString and aeIndexToString print
 * small key subsets, and toString prints every stored field but none of the unstored ones.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * OrderArchive extends this class, so any field added here is also inherited by archive rows and
 * shows up in their toString.
 */
public class Order implements Serializable {

    /**
     * Row id; OrderExample filters on it only through andIdIn, a list condition on column id.
     */
    private Long id;

    /**
     * 订单号
     */
    private String orderMid;

    /**
     * 请求号，同一批次下单的大订单与子订单相同
     */
    private String requestId;

    /**
     * A String rather than a Long, and OrderExample has no condition on it.
     */
    private String taskId;

    /**
     * Printed by indexToString but not by aeIndexToString; OrderExample matches it singly with
     * andGuidEqualTo or by list with andGuidIn.
     */
    private String guid;

    /**
     * Appears in both log keys and in toString; OrderExample matches it with andPinEqualTo on
     * column pin.
     */
    private String pin;

    /**
     * appCode, serviceCode, resourceId and region are printed by both indexToString and
     * aeIndexToString; Price and PriceExample use fields with the same names.
     */
    private String appCode;

    private String serviceCode;

    /**
     * newResourceId further down is a separate field, and toString leaves it out, so log lines
     * show only this value.
     */
    private String resourceId;

    /**
     * newRegion is kept apart from this field and, like the other unstored fields, is not printed
     * by toString.
     */
    private String region;

    /**
     * 线路类型
     */
    private Integer networkOperator;

    /**
     * 计费周期类型
     */
    private Integer orderType;

    /**
     * 拆单类型：普通订单、大订单、子订单
     */
    private Integer splitType;

    /**
     * 操作类型
     */
    private Integer opType;

    /**
     * 计费状态
     */
    private Integer status;

    /**
     * 是否为当前有效记录
     */
    private Integer isValid;

    /**
     * 资源是否已删除
     */
    private Integer isDeleted;

    /**
     * 是否逻辑删除
     */
    private Integer logicallyDeleted;

    /**
     * 删除审核状态
     */
    private Integer deleteProcessStatus;

    /**
     * 计费公式
     */
    private String billingFormula;

    /**
     * Separate from billingFormula above; this class holds both as plain strings with no link
     * between them.
     */
    private String formula;

    /**
     * 价格快照
     */
    private String snapshot;

    /**
     * Separate from snapshot; toString prints both in single quotes, so large snapshots make long
     * log lines.
     */
    private String priceSnapshot;

    /**
     * 总价
     */
    private BigDecimal totalFee;

    /**
     * 应付
     */
    private BigDecimal actualFee;

    /**
     * 已付
     */
    private BigDecimal actualPaidFee;

    /**
     * 是否改过价
     */
    private Integer isActualFeeModified;

    /**
     * Paired with discountValue, but nothing here checks that the two agree or that one is set
     * whenever the other is.
     */
    private Long discountId;

    /**
     * 折扣，100 为不打折
     */
    private BigDecimal discountValue;

    /**
     * 代金券，逗号分隔
     */
    private String coupons;

    /**
     * 操作人类型
     */
    private Integer operatorType;

    /**
     * OrderExample can filter on it with andOperatorNameEqualTo, column operator_name.
     */
    private String operatorName;

    /**
     * 操作备注
     */
    private String opComment;

    /**
     * 前序订单 id
     */
    private Long previousId;

    /**
     * No rule here ties startTime to endTime; an end earlier than the start is accepted as given.
     */
    private Date startTime;

    private Date endTime;

    /**
     * OrderExample has strict greater-than and less-than conditions on this column; updateTime has
     * no condition there.
     */
    private Date createTime;

    private Date updateTime;

    /**
     * 计算变配价格时暂存的原计费周期类型，不入库
     */
    private Integer billingOrderType;

    /**
     * 变更命令带来的新地域，不入库
     */
    private String newRegion;

    /**
     * 变更命令带来的新资源 id，不入库
     */
    private String newResourceId;

    /**
     * 原计费周期为已废弃的 90/180/365 天包期（orderType 已换算为 603/606/610），不入库
     */
    private boolean billingByMonthsObsolete;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOrderMid() {
        return orderMid;
    }

    public void setOrderMid(String orderMid) {
        this.orderMid = orderMid;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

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

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Integer getNetworkOperator() {
        return networkOperator;
    }

    public void setNetworkOperator(Integer networkOperator) {
        this.networkOperator = networkOperator;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public void setOrderType(Integer orderType) {
        this.orderType = orderType;
    }

    public Integer getSplitType() {
        return splitType;
    }

    public void setSplitType(Integer splitType) {
        this.splitType = splitType;
    }

    public Integer getOpType() {
        return opType;
    }

    public void setOpType(Integer opType) {
        this.opType = opType;
    }

    /**
     * Boxed Integer, so == between two Integers compares references outside the small cached
     * range; equals compares the values.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getIsValid() {
        return isValid;
    }

    public void setIsValid(Integer isValid) {
        this.isValid = isValid;
    }

    /**
     * isDeleted and logicallyDeleted are separate columns (is_deleted and logically_deleted in
     * OrderExample); one being set says nothing about the other.
     */
    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Integer getLogicallyDeleted() {
        return logicallyDeleted;
    }

    public void setLogicallyDeleted(Integer logicallyDeleted) {
        this.logicallyDeleted = logicallyDeleted;
    }

    public Integer getDeleteProcessStatus() {
        return deleteProcessStatus;
    }

    public void setDeleteProcessStatus(Integer deleteProcessStatus) {
        this.deleteProcessStatus = deleteProcessStatus;
    }

    public String getBillingFormula() {
        return billingFormula;
    }

    public void setBillingFormula(String billingFormula) {
        this.billingFormula = billingFormula;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(String snapshot) {
        this.snapshot = snapshot;
    }

    public String getPriceSnapshot() {
        return priceSnapshot;
    }

    public void setPriceSnapshot(String priceSnapshot) {
        this.priceSnapshot = priceSnapshot;
    }

    public BigDecimal getTotalFee() {
        return totalFee;
    }

    public void setTotalFee(BigDecimal totalFee) {
        this.totalFee = totalFee;
    }

    /**
     * totalFee, actualFee and actualPaidFee are independent BigDecimal fields; this class computes
     * none of them from the others or from discountValue.
     */
    public BigDecimal getActualFee() {
        return actualFee;
    }

    public void setActualFee(BigDecimal actualFee) {
        this.actualFee = actualFee;
    }

    public BigDecimal getActualPaidFee() {
        return actualPaidFee;
    }

    public void setActualPaidFee(BigDecimal actualPaidFee) {
        this.actualPaidFee = actualPaidFee;
    }

    public Integer getIsActualFeeModified() {
        return isActualFeeModified;
    }

    public void setIsActualFeeModified(Integer isActualFeeModified) {
        this.isActualFeeModified = isActualFeeModified;
    }

    public Long getDiscountId() {
        return discountId;
    }

    public void setDiscountId(Long discountId) {
        this.discountId = discountId;
    }

    public BigDecimal getDiscountValue() {
        return discountValue;
    }

    public void setDiscountValue(BigDecimal discountValue) {
        this.discountValue = discountValue;
    }

    /**
     * Returns the raw comma-separated text; splitting it, for example "a,b" into two entries, is
     * left to callers.
     */
    public String getCoupons() {
        return coupons;
    }

    public void setCoupons(String coupons) {
        this.coupons = coupons;
    }

    public Integer getOperatorType() {
        return operatorType;
    }

    public void setOperatorType(Integer operatorType) {
        this.operatorType = operatorType;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public String getOpComment() {
        return opComment;
    }

    public void setOpComment(String opComment) {
        this.opComment = opComment;
    }

    public Long getPreviousId() {
        return previousId;
    }

    public void setPreviousId(Long previousId) {
        this.previousId = previousId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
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

    /**
     * Unlike orderType, this field is printed by none of the three string methods, so it never
     * shows in their log lines.
     */
    public Integer getBillingOrderType() {
        return billingOrderType;
    }

    public void setBillingOrderType(Integer billingOrderType) {
        this.billingOrderType = billingOrderType;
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

    /**
     * Primitive boolean, so it reads false until set, and the is-prefixed getter follows JavaBean
     * naming for booleans.
     */
    public boolean isBillingByMonthsObsolete() {
        return billingByMonthsObsolete;
    }

    public void setBillingByMonthsObsolete(boolean billingByMonthsObsolete) {
        this.billingByMonthsObsolete = billingByMonthsObsolete;
    }

    /**
     * 定位订单的键，用于日志
     */
    public String indexToString() {
        // Prints guid and orderType but not id; a null string field still prints inside quotes,
        // for example pin='null'.
        return "Order{" +
                "guid='" + guid + '\'' +
                ", pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                ", orderType=" + orderType +
                '}';
    }

    /**
     * 资源 AE 状态的键（appCode/serviceCode/resourceId/region）及订单 id，用于日志
     */
    public String aeIndexToString() {
        // Same key fields as indexToString without guid and orderType, plus id, which prints as
        // id=null for an object that has not been given an id.
        return "Order{" +
                "id=" + id +
                ", pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                '}';
    }

    @Override
    public String toString() {
        // Prints the stored fields in declaration order and leaves out billingOrderType,
        // newRegion, newResourceId and billingByMonthsObsolete.
        return "Order{" +
                "id=" + id +
                ", orderMid='" + orderMid + '\'' +
                ", requestId='" + requestId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", guid='" + guid + '\'' +
                ", pin='" + pin + '\'' +
                ", appCode='" + appCode + '\'' +
                ", serviceCode='" + serviceCode + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", region='" + region + '\'' +
                ", networkOperator=" + networkOperator +
                ", orderType=" + orderType +
                ", splitType=" + splitType +
                ", opType=" + opType +
                ", status=" + status +
                ", isValid=" + isValid +
                ", isDeleted=" + isDeleted +
                ", logicallyDeleted=" + logicallyDeleted +
                ", deleteProcessStatus=" + deleteProcessStatus +
                ", billingFormula='" + billingFormula + '\'' +
                ", formula='" + formula + '\'' +
                ", snapshot='" + snapshot + '\'' +
                ", priceSnapshot='" + priceSnapshot + '\'' +
                ", totalFee=" + totalFee +
                ", actualFee=" + actualFee +
                ", actualPaidFee=" + actualPaidFee +
                ", isActualFeeModified=" + isActualFeeModified +
                ", discountId=" + discountId +
                ", discountValue=" + discountValue +
                ", coupons='" + coupons + '\'' +
                ", operatorType=" + operatorType +
                ", operatorName='" + operatorName + '\'' +
                ", opComment='" + opComment + '\'' +
                ", previousId=" + previousId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                '}';
    }
}
