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
     * @param simpleBillingEnabled whether to use simple billing strategy
     * @param dateRange            map of start and end dates
     */
    long generateBill(Order order, Map<String, Date> dateRange, Date billDate, boolean simpleBillingEnabled, Discount discount, int isAsync, Order newOrder);

    long generateBill(Order order, Map<String, Date> dateRange, Date billDate, boolean simpleBillingEnabled,
                      Discount discount, int billType);


    /**
     * 批量生成账单
     *
     * @param orders     订单列表
     * @param billDate   账单日期
     * @param isAsync    同步/异步
     */
    void batchGenerateBill(List<Order> orders, Date billDate, int isAsync, Map<String, Map<String, Date>> xlistSize, Map<String, Integer> ylistSize, int minFee, int presetList);

    /**
     * Generate refund order bill which is directly deducted.
     *
     * @param order
     */
    long generateRefundBill(Order order, Date billDate, BigDecimal renewFee, String remark);

    /**
     * Query the latest bill of the specific order
     *
     */
    Bill getNewestBill(String pin, String appCode, String serviceCode, String instanceId);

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
    Bill getEarliestBillInArrearByResource(String pin, String appCode, String resourceId);

    /**
     * 获取资源最新欠费账单
     *
     */
    Bill getLatestBillInArrearByResource(String pin, String appCode, String resourceId);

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
    Bill getBill(long id, String guid);

    Map<String, BigDecimal> getServiceCount(String pin, Date date);

    List<String> getAllName4Arrearage();

    BigDecimal getTotalPriceX(String key, String arrearType, Map<String, Number> usageCounts, int orderType,
                              String cycle, int b, int salePrice);

    BigDecimal getTotalPrice(Map<String, BigDecimal> prices, Map<String, Number> usageCounts, long s, long e, String payCurrency);

    void recordEbsBill(int billType, Order order, Bill bill, BigDecimal newFee, Date billDate);

    List<Bill> getEbsBills(Date startDate, Date endDate);

    void recordMonthBill(int billType, Order order, Bill bill);


    void recordUpdateMonthBill(int billType, Order order, Bill bill, Date monthHour, Date billDate);

    Discount getDiscount(String pin, String appCode, String serviceCode, int paidFlavor, String regionId);

    Bill getLastBill(long id);

    Bill getLastBillByGuid(String tradeNo);

    DailyBillInfoVo dailyBillInfo(String pin, String appCode, Date startTime, Date endTime);

    DailyBillInfoVo dailyBillInfo2UC(BillCountCondition billCountCondition);

    BigDecimal getOutstandingFeeByPin(String pin);

    /**
     * 生成变配账单
     *
     * @param oldOrder
     * @param updatedOrder
     * @param amount
     * @param dateRange
     * @return
     */
    long generateUpdateBill(Order oldOrder, Order updatedOrder, BigDecimal amount, BigDecimal dateRange);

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
     * @param dateRange
     */
    void calculateAndSetTotalFee(List<Order> orderListVo, Map<String, HashMap<String, BigDecimal>> dateRange);

    List<Bill> getLastBillByOrderIds(List<Long> orderIds, Integer orderType);

    /**
     * 批量生成扣费账单
     *
     * @param deductBills
     * @param deductDebtOrderMap
     * @param simpleBillingEnabled
     */
    void batchDeductFromUC4BillsAsync(List<Bill> deductBills, Map<Long, Order> deductDebtOrderMap, int simpleBillingEnabled);

    Bill getFirstBill(String resourceId);

    List<Bill> getAllBillListByParametes(String pinId, String serviceCode, String serviceType, String resourceId);

    boolean batchUpdateBillResourceId(List<Bill> batchUpdateBillList);

    TotalFeeInfoVo getTotalFeeInfoByCondition(String natureKey, Date startTime, Date endTime, Date waterTime, Date billTime, String key, String type);
}
