package com.taltevik.billing.service;

import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BillCountCondition;
import com.taltevik.billing.fs.DailyBillInfoVo;
import com.taltevik.billing.fs.TotalFeeInfoVo;
import com.taltevik.billing.service.po.Discount;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bill service
 */
public interface BillService {

    /**
     * Get outstanding fees of order
     */
    BigDecimal getConfiguredOrderBalanceDue(Order order, Date billDate);

    /**
     * Generate order bill which go into settlement.
     *
     * @param order
     * @param dateRange            map of start and end dates
     * @param toRenew              是否是续费扣费操作
     * @param aeOp                 欠费ae标志
     */
    long generateBill(Order order, Map<String, Date> dateRange, Date billDate, boolean toRenew, Discount discount, int aeOp, Order renewedOrder);

    /**
     * Same as the seven-argument overload with renewedOrder set to null. Only use it when aeOp is
     * not OP_EXPIRE_RENEW.
     */
    long generateBill(Order order, Map<String, Date> dateRange, Date billDate, boolean toRenew,
                      Discount discount, int aeOp);


    /**
     * 批量生成账单
     *
     * @param orders     订单列表
     * @param billDate   账单日期
     * @param billLifeCircleType 1首次生成 2每日定时任务调用 3销毁调用
     */
    void batchGenerateBill(List<Order> orders, Date billDate, int billLifeCircleType, Map<String, Map<String, Date>> mappingOrderMidAndBillTimeBucket, Map<String, Integer> mappingOrderMidAndBillOpType, int deductStrategy, int aeOp);

    /**
     * Generate refund order bill which is directly deducted.
     *
     * @param order
     */
    long generateRefundBill(Order order, Date billDate, BigDecimal refundFee, String command);

    /**
     * Query the latest bill of the specific order
     *
     */
    Bill getNewestBill(String appCode, String serviceCode, String resourceId, String pin);

    /**
     * Query the list of bill records
     *
     */
    List<Bill> getBills(Map<String, Object> paramMap);

    List<Bill> getBillsToUC(Map<String, Object> paramMap);

    List<Bill> getBills2(Map<String, Object> paramMap);


    /**
     * Query earliest bill in arrear of the specific resource id
     *
     */
    Bill getEarliestBillInArrearByResource(String appCode, String serviceCode, String resourceId);

    /**
     * 获取资源最新欠费账单
     *
     */
    Bill getLatestBillInArrearByResource(String appCode, String serviceCode, String resourceId);

    /**
     * Get bill count which meet the conditions
     *
     */
    int getBillCount(Map<String, Object> paramMap);

    int getBillCountToUC(Map<String, Object> paramMap);

    int getBillCount2(Map<String, Object> paramMap);

    /**
     * Query bill by primary key
     */
    Bill getBill(long id, String pin);

    /**
     * Sums payFee per service code over bills whose settlement time falls on the calendar day of
     * the given date.
     */
    Map<String, BigDecimal> getServiceCount(String pin, Date date);

    List<String> getAllName4Arrearage();

    /**
     * Looks up unit prices for the order type and returns the total rounded half-up to 2 decimal
     * places.
     */
    BigDecimal getTotalPriceX(String appCode, String serviceCode, Map<String, Number> usageCounts, int orderType,
                              String region, int networkOperator, int typeConfigured);

    /**
     * Returns element price × times ÷ timesPerUnit at scale 4. Returns zero when either map is
     * empty.
     */
    BigDecimal getTotalPrice(Map<String, BigDecimal> prices, Map<String, Number> usageCounts, long times, long timesPerUnit, String serviceCode);

    void recordEbsBill(int billStatus, Order order, Bill bill, BigDecimal newFee, Date billDate);

    List<Bill> getEbsBills(Date startDate, Date endDate);

    void recordMonthBill(int billStatus, Order order, Bill bill);


    void recordUpdateMonthBill(int billStatus, Order order, Bill bill, Date startTime, Date endTime);

    /**
     * Never returns null: returns Discount.None() when the remote lookup fails or returns no data.
     */
    Discount getDiscount(String pin, String appCode, String serviceCode, int orderType, String regionId);

    Bill getLastBill(long orderId);

    Bill getLastBillByGuid(String guid);

    DailyBillInfoVo dailyBillInfo(String pin, String serviceCode, Date startTime, Date endTime);

    DailyBillInfoVo dailyBillInfo2UC(BillCountCondition billCountCondition);

    /**
     * Returns zero rather than null when the user has no outstanding bills.
     */
    BigDecimal getOutstandingFeeByPin(String pin);

    /**
     * 生成变配账单
     *
     * @param oldOrder
     * @param updatedOrder
     * @param amount
     * @param totalPrice
     * @return
     */
    long generateUpdateBill(Order oldOrder, Order updatedOrder, BigDecimal amount, BigDecimal totalPrice);

    List<Bill> getBillsByFilter(Map<String, Object> filterMap);

    int getBillsCountByFilter(Map<String, Object> filterMap);

    Bill getRefundBill(long orderId);

    /**
     * 获取需要结算的订单当前需要计费事时间和价格
     *
     * @param order
     * @param dateRange
     * @return
     */
    BigDecimal calculateTimedPriceForOrder(Order order, Map<String, Date> dateRange);

    /**
     * 预览账单接口
     *
     * @param orderListVo
     * @param servicePriceSnapshot
     */
    void calculateAndSetTotalFee(List<Order> orderListVo, Map<String, HashMap<String, BigDecimal>> servicePriceSnapshot);

    List<Bill> getLastBillByOrderIds(List<Long> orderIds, Integer billStatus);

    /**
     * 批量生成扣费账单
     *
     * @param deductBills
     * @param deductDebtOrderMap
     * @param aeOp
     */
    void batchDeductFromUC4BillsAsync(List<Bill> deductBills, Map<Long, Order> deductDebtOrderMap, int aeOp);

    Bill getFirstBill(String guid);

    List<Bill> getAllBillListByParametes(String pin, String appCode, String serviceCode, String resourceId);

    /**
     * Returns true without touching the database when the list is empty.
     */
    boolean batchUpdateBillResourceId(List<Bill> batchUpdateBillList);

    /**
     * Null fee aggregates become zero. totalFee is payFee + couponFee + arrearFee.
     */
    TotalFeeInfoVo getTotalFeeInfoByCondition(String pin, Date bizStartTime, Date bizEndTime, Date start, Date end, String appCode, String serviceCode);
}
