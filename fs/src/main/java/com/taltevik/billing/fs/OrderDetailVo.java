/*
 * Represents one order record: business identifiers, a start and end time, status and type codes,
 * fee amounts, and links to a bill, a previous order and child orders of the same type. Child
 * orders can nest to any depth. Nearly every member is a plain accessor. The exception is
 * getIsEnd, which derives whether the order has ended from endTime and the current clock, and
 * falls back to the stored flag only when endTime is null. toString prints every field except id
 * and recurses into subOrders.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class OrderDetailVo implements Serializable {
	/**
	 * A primitive long, so an unset id reads as 0 and cannot be null, unlike the boxed Integer and
	 * Long fields below.
	 */
	private long id;
	private String orderMid;
	//业务信息
	private String guid ;
	private String pin ;
	private String appCode;
	private String serviceCode ;
	private String resourceId ;
	private String region;
	/**
	 * A primitive int that defaults to 0 when never set, so an unset operator cannot be told apart
	 * from an explicit 0; status, orderType and billingCategory behave the same way.
	 */
	private int networkOperator;
	private String billingFormula ;
	/**
	 * The Date setters and getters pass the same object through, so mutating a returned Date
	 * changes this order's time.
	 */
	private Date createTime ;
	private Date updateTime;
	private Date startTime;
	/**
	 * When non-null, endTime alone decides what getIsEnd returns, and the stored isEnd is
	 * bypassed.
	 */
	private Date endTime;
	private int status;
	private int orderType;//类型
	private String orderTypeDescription;//描述，枚举值需要自己填上
	private int billingCategory;  //计费周期类型
	private String billingCategoryDescription;
	/**
	 * A boxed flag that getIsEnd returns only while endTime is null, so it can come back as null.
	 */
	private Boolean isEnd;
	private List<Formula> formula;
	private String requestId;
	private String taskId;
	/**
	 * Child orders of this same class. Each child may carry its own subOrders, and toString prints
	 * the whole tree through them.
	 */
	private List<OrderDetailVo> subOrders;
	private Integer isValid; //是否有效
	private Integer opType; //操作类型
	/**
	 * totalFee, actualFee and actualPaidFee are three separate amounts; no relation between them
	 * is computed or enforced here.
	 */
	private BigDecimal totalFee;
	private BigDecimal actualFee;
	private BigDecimal actualPaidFee;
	private Integer operatorType;
	private String operatorName;
	private Integer splitType;
	private BigDecimal discountValue;
	private Long discountId;
	private String opComment;
	private Integer createOpType;
	/**
	 * bill and preOrder are embedded objects, and toString prints them through their own toString.
	 */
	private BillVo bill;
	private OrderVo preOrder;
	private Date payTime;//支付时间
	private Integer isActualFeeModified;//是否修改过实付
	public Date getPayTime() {
		return payTime;
	}

	public void setPayTime(Date payTime) {
		this.payTime = payTime;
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

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public int getNetworkOperator() {
		return networkOperator;
	}

	public void setNetworkOperator(int networkOperator) {
		this.networkOperator = networkOperator;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getBillingFormula() {
		return billingFormula;
	}

	public void setBillingFormula(String billingFormula) {
		this.billingFormula = billingFormula;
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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(int orderType) {
		this.orderType = orderType;
	}

	public String getOrderTypeDescription() {
		return orderTypeDescription;
	}

	public void setOrderTypeDescription(String orderTypeDescription) {
		this.orderTypeDescription = orderTypeDescription;
	}

	public int getBillingCategory() {
		return billingCategory;
	}

	public void setBillingCategory(int billingCategory) {
		this.billingCategory = billingCategory;
	}

	public String getBillingCategoryDescription() {
		return billingCategoryDescription;
	}

	public void setBillingCategoryDescription(String billingCategoryDescription) {
		this.billingCategoryDescription = billingCategoryDescription;
	}

	/**
	 * Compares endTime with the current time in milliseconds. With endTime one second in the past
	 * the result is true, with endTime exactly now it is also true, and with endTime one day ahead
	 * it is false. Callers unboxing the result to boolean must allow for null from the fallback
	 * branch.
	 */
	public Boolean getIsEnd() {
		if(this.endTime!=null){
			// The <= makes an endTime equal to the current millisecond count as ended.
			if(this.endTime.getTime()<=new Date().getTime()){
				return true;
			}else {
				return false;
			}
		}else {
			// Reached only when endTime is null. It returns whatever setIsEnd stored, which is
			// null if it was never called.
			return isEnd;
		}
	}

	/**
	 * The stored value is ignored by getIsEnd for as long as endTime is non-null.
	 */
	public void setIsEnd(Boolean isEnd) {
		this.isEnd = isEnd;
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

	public List<Formula> getFormula() {
		return formula;
	}

	public void setFormula(List<Formula> formula) {
		this.formula = formula;
	}
	
	public List<OrderDetailVo> getSubOrders() {
		return subOrders;
	}

	public void setSubOrders(List<OrderDetailVo> subOrders) {
		this.subOrders = subOrders;
	}

	public String getOrderMid() {
		return orderMid;
	}

	public void setOrderMid(String orderMid) {
		this.orderMid = orderMid;
	}

	public Integer getIsValid() {
		return isValid;
	}

	public void setIsValid(Integer isValid) {
		this.isValid = isValid;
	}

	public Integer getOpType() {
		return opType;
	}

	public void setOpType(Integer opType) {
		this.opType = opType;
	}

	public BigDecimal getTotalFee() {
		return totalFee;
	}

	public void setTotalFee(BigDecimal totalFee) {
		this.totalFee = totalFee;
	}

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

	public Integer getSplitType() {
		return splitType;
	}

	public void setSplitType(Integer splitType) {
		this.splitType = splitType;
	}

	public BigDecimal getDiscountValue() {
		return discountValue;
	}

	public void setDiscountValue(BigDecimal discountValue) {
		this.discountValue = discountValue;
	}

	public Long getDiscountId() {
		return discountId;
	}

	public void setDiscountId(Long discountId) {
		this.discountId = discountId;
	}

	public String getOpComment() {
		return opComment;
	}

	public void setOpComment(String opComment) {
		this.opComment = opComment;
	}

	public Integer getCreateOpType() {
		return createOpType;
	}

	public void setCreateOpType(Integer createOpType) {
		this.createOpType = createOpType;
	}

	public BillVo getBill() {
		return bill;
	}

	public void setBill(BillVo bill) {
		this.bill = bill;
	}

	public OrderVo getPreOrder() {
		return preOrder;
	}

	public void setPreOrder(OrderVo preOrder) {
		this.preOrder = preOrder;
	}

	public Integer getIsActualFeeModified() {
		return isActualFeeModified;
	}

	public void setIsActualFeeModified(Integer isActualFeeModified) {
		this.isActualFeeModified = isActualFeeModified;
	}

	@Override
	public String toString() {
		// Uses the raw isEnd field, not getIsEnd, so an order whose endTime has passed can still
		// print isEnd=null or isEnd=false. The id field is not included.
		return "OrderDetailVo{" +
				"orderMid='" + orderMid + '\'' +
				", guid='" + guid + '\'' +
				", pin='" + pin + '\'' +
				", appCode='" + appCode + '\'' +
				", serviceCode='" + serviceCode + '\'' +
				", resourceId='" + resourceId + '\'' +
				", region='" + region + '\'' +
				", networkOperator=" + networkOperator +
				", billingFormula='" + billingFormula + '\'' +
				", createTime=" + createTime +
				", updateTime=" + updateTime +
				", startTime=" + startTime +
				", endTime=" + endTime +
				", status=" + status +
				", orderType=" + orderType +
				", orderTypeDescription='" + orderTypeDescription + '\'' +
				", billingCategory=" + billingCategory +
				", billingCategoryDescription='" + billingCategoryDescription + '\'' +
				", isEnd=" + isEnd +
				", formula=" + formula +
				", requestId='" + requestId + '\'' +
				", taskId='" + taskId + '\'' +
				", subOrders=" + subOrders +
				", isValid=" + isValid +
				", opType=" + opType +
				", totalFee=" + totalFee +
				", actualFee=" + actualFee +
				", actualPaidFee=" + actualPaidFee +
				", operatorType=" + operatorType +
				", operatorName='" + operatorName + '\'' +
				", splitType=" + splitType +
				", discountValue=" + discountValue +
				", discountId=" + discountId +
				", opComment='" + opComment + '\'' +
				", createOpType=" + createOpType +
				", bill=" + bill +
				", preOrder=" + preOrder +
				", payTime=" + payTime +
				", isActualFeeModified=" + isActualFeeModified +
				'}';
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
}
