/*
 * Declares the operations a billing backend exposes to callers: bill and order lookups, fee
 * statistics, price calculation, payment checks and pre-deduction, arrears and AE state queries,
 * auto-renewal, admin corrections and resource migration. No bodies exist here, so all behaviour
 * sits in an implementing class, and the interface fixes only method names, parameter lists and
 * result types. Many list queries have a sibling count method that takes the same filters without
 * the paging arguments. Paging is written in several ways: start/size, StartPage/pageSize,
 * cursor/size, or inside a condition object. Results come back bare or wrapped in Response,
 * ReturnResponse, Page or PaginatedArrayList.
 */
package com.taltevik.billing.fs;

import com.taltevik.billing.fs.newbilling.BillQueryCondition;
import com.taltevik.billing.fs.newbilling.vo.BillStatisticsInfoVo;
import com.taltevik.billing.fs.newbilling.vo.ConsumeBillQueryResult;
import com.taltevik.billing.fs.newbilling.vo.ConsumeBillQueryResultItem;
import com.taltevik.billing.fs.newbilling.vo.ConsumeRecordVo;
import com.taltevik.billing.fs.newbilling.vo.ConsumptionOverviewVo;
import com.taltevik.billing.fs.newbilling.vo.ResourceBillQueryResult;
import com.taltevik.billing.fs.newbilling.vo.ResourceBillQueryResultItem;
import com.taltevik.billing.fs.vo.ActivityParticipatorVo;
import com.taltevik.billing.fs.vo.AutoRenewCondition;
import com.taltevik.billing.fs.vo.AutoRenewProtocol;
import com.taltevik.billing.fs.vo.AutoRenewVo;
import com.taltevik.billing.fs.vo.BatchRenewalPriceQueryCondition;
import com.taltevik.billing.fs.vo.BatchRenewalPriceResult;
import com.taltevik.billing.fs.vo.ExportVo;
import com.taltevik.uc.vo.ExpensesBillFeeReqVo;
import com.taltevik.uc.vo.ExpensesBillFeeResVo;
import com.taltevik.uc.vo.ExpensesRecordReqVo;
import com.taltevik.uc.vo.ExpensesRecordResVo;
import com.taltevik.uc.vo.PaginatedArrayList;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BillingFundationService {

    /**
     * Filters arrive in one BillCondition object, while the matching count method below takes a
     * separate BillCountCondition, so the same filters have to be placed in both objects for a
     * page and its total to line up.
     */
    public List<BillVo> getBills4Pin2UC(BillCondition billCondition);

    public int getBillsCount4pin2UC(BillCountCondition billCountCondition);

    /**
     * The paging arguments start and size come last; getBillsCount4pin takes the same five filters
     * in the same order without them.
     */
    public List<BillVo> getBills4Pin(String pin, String serviceName, String resourceId, Date startDate, Date endDate, int start, int size);

    public int getBillsCount4pin(String pin, String serviceName, String resourceId, Date startDate, Date endDate);

    /**
     * Argument order differs from getBills4Pin: region follows resourceId and start, size come
     * before the dates, while getBillsCount keeps the dates last with no paging, so positional
     * calls cannot be copied between these methods unchanged.
     */
    public List<BillVo> getBills(String pin, String serviceName, String resourceId, String region, int start, int size, Date startDate, Date endDate);

    public int getBillsCount(String pin, String serviceName, String resourceId, String region, Date startDate, Date endDate);

    /**
     * Takes the same four identifiers as getBills but no dates or paging, and returns a single
     * BillVo instead of a list.
     */
    public BillVo getNewestBill(String pin, String serviceName, String resourceId, String region);

    public boolean sendBillingMessage(OrderProtocol orderProtocol);

    /**
     * status is an int filter here and in getOrderCount, which takes the same arguments minus
     * start and size.
     */
    public List<OrderVo> getOrders(String pin, String serviceName, String resourceId, Date startDate, Date endDate, int start, int size, int status);

    public int getOrderCount(String pin, String serviceName, String resourceId, Date startDate, Date endDate, int status);

    public BillVo getBill(String pin, long billId);

    /**
     * Takes the same pin and billId as getBill but returns a different VO type wrapped in
     * Response.
     */
    public Response<BillVo2UC> getBill2UC(String pin, long billId);

    /**
     * Keys are Strings and values BigDecimal amounts; cycle is a single Date rather than a range.
     */
    public Map<String, BigDecimal> groupService(String pin, Date cycle); // 服务费用分类统计

    public OrderVo getOrder(String pin, String serviceName, String resourceId, String region);

    /**
     * final on these parameters binds nothing in an interface, because implementing methods may
     * omit it; getExpiringOrderCount takes the same OrderCondition without paging.
     */
    public Page<OrderVo> getExpiringOrders(OrderCondition orderCondition, final int StartPage, final int pageSize);

    public Page<OrderVo> getExpiringOrdersWithAutoRenew(OrderCondition orderCondition, final int StartPage, final int pageSize);

    public int getExpiringOrderCount(OrderCondition orderCondition);

    public Set<ResourceVo> getConfigResourceIds(String pin);

    public boolean  isArrearage(String pin);

    /**
     * Returns an untyped Map<String, Object>, so callers need to know the keys and cast each
     * value, unlike the plain boolean of isArrearage.
     */
    public Map<String, Object> isServiceArrearage(String pin, String serviceName, String region);

    public List<String> listArrearageName();

    public List<BillingTypeVo> getBillingTypes();

    public List<BillingTypeVo> getBillingTypesIncludeByDays();

    /**
     * specCode maps String keys to Integer values and duration is a bare int; neither carries a
     * unit or an allowed range in the signature.
     */
    public BigDecimal calculatePrice(String serviceName, String orderType, Map<String, Integer> specCode, int duration, String productType,
                                     String region);

    /**
     * Returns one BigDecimal for the whole list rather than a price per protocol.
     */
    public BigDecimal batchCalculatePrice(List<BatchPriceProtocol> protocols);

    public Response<BatchRenewalPriceResult> calculateBatchRenewalPrice(BatchRenewalPriceQueryCondition priceQueryCondition);

    public boolean deductByUser(String pin);

    public PreDeductionResultVo preDeduct(PreDeductionProtocol preDeductionProtocol);

    /**
     * A batch of protocols yields a single PreDeductionResultVo, the same result type as
     * preDeduct, not one result per entry.
     */
    public PreDeductionResultVo batchPreDeduct(List<BatchPreDeuctionProtocol> batchPreDeuctionProtocols);

    public boolean batchDiscardPreDeduction(List<BatchDiscardPreDeductProtocol> batchDiscardPreDeductProtocols);

    /**
     * productId and amount are boxed, so null can be passed for them, while arrearDays and
     * businessType are primitive ints that cannot be null.
     */
    public boolean canPay(String pin, String resourceId, Long productId,
                          Double amount, String serviceName, String region, String chargeMode, List<Formula> formula,
                          int arrearDays, int businessType,
                          List<String> couponIds);

    /**
     * pin is a long here although most methods take it as a String; the paging pair startPage and
     * pageSize is split by labels in the argument list.
     */
    public Page<BillVo> getBillsByFillters(long pin, String goodsName, String serviceIds, int startPage,
                                           String labels, int pageSize,int times,int isAll,
                                           String itemNo, String orderBy);

    /**
     * Answers with a single boolean for all protocols together, so a false result does not point
     * to a particular entry.
     */
    boolean batchCanPay(List<BatchCanPayProtocol> protocols);

    public List<OrderVo> getFinishAndDiscardOrders(String pin, String serviceName, String resourceId, Date startDate, Date endDate, int start, int size);

    public void testDailyTask(String endTime);

    public void testProcessArrearAndExpireDetection4Pin(String pin);

    public BigDecimal getOutstandingFeeByPin(String pin);

    /**
     * Shares the ExpensesRecordReqVo type with exportBills, so one request object can drive both
     * the page and the export.
     */
    public PaginatedArrayList<ExpensesRecordResVo> getBillsInArrear(ExpensesRecordReqVo reqVo);

    public Response<ExportVo> exportBills(ExpensesRecordReqVo reqVo);

    int getBiillsCount4InArrear(Long start_time, String end_time, Integer pageNumber, String goodsname, String goodstype, String regionNo,Date startDate,Date endDate);

    public DailyBillInfoVo dailyBillInfo(String pin, String serviceName, Date startDate, Date endDate);

    /**
     * Takes the same BillCountCondition type as getBillsCount4pin2UC in place of the separate pin,
     * serviceName and date arguments of dailyBillInfo.
     */
    public Response<DailyBillInfoVo> dailyBillInfo2UC(BillCountCondition billCountCondition);

    /**
     * formula is the same List<Formula> type that canPay accepts.
     */
    BigDecimal getUpdatePrice(String spec, String pin, String productId, String browse,
                              int lines, List<Formula> formula);

    /**
     *  根据serviceName回去ae状态
     * @param pin
     * @param serviceName
     * @return
     */
    public AeStateVo getResourceAeState(String pin, String serviceName, String scene, String region);

    /**
     * 根据serviceName获取该服务所有的ae历史状态
     * @param pin
     * @param serviceName
     * @return
     */
    public List<AeStateVo> getResourceAeStateHistory(String pin, String serviceName, String scene, String region);

    /**
     * 运维admin设置Ae状态
     * @param pin
     * @param serviceName
     * @param aeState
     */
    public int adminSetResourceAeState(String operator, String pin, String serviceName, String scene, String region, int aeState);

    /**
     * 查询服务AE状态
     * @param aeQueryParam
     * @param start
     * @param size
     * @return
     */
    public Page<AeStateVo> getAeResources(AeQueryParam aeQueryParam, final int start, final int size);
    /**
     * Takes the same AeQueryParam as getAeResources but no start or size, and returns a plain List
     * instead of a Page.
     */
    public List<AeStateVo> getAeResourcesAll(AeQueryParam aeQueryParam);

    public boolean isResourceExpired(String pin, String resourceId, String serviceName, String region);

    public OrderVo getOrderById(long id);

    public OrderVo getOrderAllStatusById(long id);

    /**
     * queryOrdersCount takes these arguments minus start and size, in the same order.
     */
    public List<OrderVo> queryOrders(String pin, String serviceName, String serviceType, String region, Date startDate, Date endDate, int start, int size, int status);

    public int queryOrdersCount(String pin, String serviceName, String serviceType, String region, Date startDate, Date endDate, int status);

    /**
     * 运维admin标记资源为删除状态
     * 将同serviceName(资源类型), scene(子服务), region(地域)下的所有未出账d新增订单设置废弃状态(逻辑删除)并退款
     *
     * @param operator    操作人
     * @param pin         操作人pin
     * @param serviceName servicename
     * * @param scene       场景
     * @param region      地域
     */
    public DeletedOrderRefundVo adminDeleteResource(String operator, String pin, String serviceName, String scene, String region);

    /**
     * orderId is a boxed Long, so the signature accepts null.
     */
    BillVo getRefundBill(Long orderId);

    EndBillFeeVo getConfigOrderSuggestEndBillFee(String serviceName, String pin, String requestId, String applicationId, String browse, Date endTime);

    int generateConfigOrderBill(String serviceName, String pin, String requestId, String region, String resourceId, Date endTime, int type);

    /**
     * Time bounds are long values here, while generateConfigOrderBill and
     * getConfigOrderSuggestEndBillFee take a Date endTime.
     */
    NoneMonthlyOrderCompensationVo getNoneMonthlyOrderCompensation(String serviceName, String pin, String requestId, String region, String resourceId, long startTime, long endTime, int type);

    Response<Boolean> sendAggregateOrderMessage(AggregateOrderProtocol protocol);

    Response<Boolean> adminModifyOrderActualFee(String operator, String orderMid, BigDecimal actualFee, String reason);

    Response<Boolean> canPay4AggregateOrder(CanPay4AggregateProtocol canPay4AggregateProtocol);

    /**
     * Paging is by cursor and size; the admin variant below swaps serviceName for storageType.
     */
    Page<OrderVo> getConfirmedOrderList4Pin(String pin, String requestId, String serviceName, Date startDate, Date endDate, int cursor, int size);

    Page<OrderVo> getConfirmedOrderList4Admin(String pin, String requestId, String storageType, Date startDate, Date endDate, int cursor, int size);

    OrderDetailVo getConfirmedOrderDetail(String pin, String orderMid, String region);

    /**
     * status is a boxed Integer, so null can be passed, unlike the int status of getOrders.
     */
    Page<OrderVo> getOrderLogList4Admin(String pin, String storageType, Integer status, Date startDate, Date endDate, int cursor, int size);

    Page<OrderVo> getOrderLogList4pin(String pin, String requestId, Integer status, Date startDate, Date endDate, int cursor, int size);

    OrderVo getOrderLogDetail(Long id, String pin);

    OrderVo getOrderByOrderMid(String pin, String orderMid);

    OrderDetailVo getOrderDetailByOrderMid(String pin, String orderMid);

    OrderDetailVo getOrderDetailByRequestId(String pin, String requestId);

    OrderVo getOrderByRequestId(String requestId);

    Page<OrderVo> getAggregateOrders(AggregateOrderCondition orderCondition);

    Page<OrderVo> searchAggregateOrderList(AggregateOrderCondition orderCondition);

    Response<Boolean> adminAudit4ResourceDelete(AuditResourceDeleteProtocol auditResourceDeleteProtocol);

    boolean updateStopDeleteSwitch(String pin, int stopDeleteSwitch);

    Response<ConfigVo> getStopDeleteConfig(String pin);

    boolean updateResourceId(String pin, String instanceId, String oldCookieId, String newCookieId, String region, String operator);

    Response<DDOSResourceBillStateResultVo> getDDOSResourceBillState(DDOSResourceBillStateCondition ddosResourceBillStateCondition);

    ExpensesBillFeeResVo getTotalFeeInfoByCondition(ExpensesBillFeeReqVo reqVo);

    Response<Integer> countUnpaidOrderByPin(String pin);

    List<PriceUnitVo> getUnitPrices(String serviceName, String chargeMode, int type, String conditions,int billingOptions);

    /**
     * Returns a raw Response with no type argument, as batchCancelResourceAutoRenew also does, so
     * any payload has to be cast by the caller.
     */
    Response batchModifyResourceAutoRenew(List<AutoRenewProtocol> autoRenewProtocols);

    Response batchCancelResourceAutoRenew(List<AutoRenewCondition> autoRenewConditions);

    Response<AutoRenewVo> getResourceAutoRenew(AutoRenewCondition autoRenewCondition);

    List<String> getExpiringServiceNameList(String expiringTime);

    Response<Boolean> updateRegionByResourceId(String selectOldBillId, String regionName);

    Response<Boolean> migrateRegionAndResourceId(String resourceId, String serviceName, String resourceMid, String region, String bizPin);

    Response<Boolean> rollbackMigrate(String serviceName, String orderNo, String orderType, String orderFrom, String region);

    Response<Boolean> unPaidAndDeletedResourceMigrate(String serviceName, String type, String orderNo);

    Page<ActivityParticipatorVo> getActivityParticipatorList(Long activityId, final int page, final int pageSize);

    Response<ConsumptionOverviewVo> queryConsumptionOverView(String pin, int type, Date startTime, Date endTime);

    /**
     * This method and the query, list and count methods after it all take one BillQueryCondition;
     * the counts return Response<Integer> and the lists return Response<Page<...>>.
     */
    Response<ResourceBillQueryResult>  queryResourceBill(BillQueryCondition condition);

    Response<Page<ResourceBillQueryResultItem>> queryResorceBillList(BillQueryCondition condition);

    Response<Page<ConsumeRecordVo>> queryConsumeRecordList(BillQueryCondition condition);

    Response<Integer> countResourceBill(BillQueryCondition condition);

    Response<ConsumeBillQueryResult>  queryConsumeBill(BillQueryCondition condition);

    Response<Page<ConsumeBillQueryResultItem>> queryConsumeBillList(BillQueryCondition condition);

    Response<Integer> countConsumeBillList(BillQueryCondition condition);

    Response<BillStatisticsInfoVo> queryBillStatisticsInfo(BillQueryCondition condition);

    /**
     * The result is wrapped in ReturnResponse, a different wrapper from the Response used
     * elsewhere; Id and uid are boxed Longs.
     */
    ReturnResponse<OrderDetailResultVo> getOrderDetail(Long Id, String resourceid, Long uid);

    ReturnResponse<Boolean> cancelUnpaidOrder(Long orderMid, String pin, Long uid);

    Response<OrderVo> getOrderDetailById(Long id);

    List<AeStateVo> queryAeListByResourceId(String itemno, String itemname, String billType, String region);

    /**
     * queryResourceOrderListCount takes the same filters minus cursor and pagesize.
     */
    List<OrderVo> queryResourceOrderList(String pin, String goodstype, String regionno, Integer type, Integer cursor, Integer pagesize, Long id);

    int queryResourceOrderListCount(String pin, String goodstype, String regionno, Integer type, Long id);

    OrderVo selectByPrimaryKey(Long id);

    /**
     * serviceName is an Integer here and paging uses cursor and pageSize; countMigrateBill takes
     * the remaining filters in the same order.
     */
    Page<BillVo> queryMigrateBill(String status, String outPin, Integer regionNo, Date createTime, Date endTime, Integer cursor, Integer pageSize, Integer serviceName);

    int countMigrateBill(String status, String outPin, Integer regionNo, Date createTime, Date endTime, Integer serviceName);

    int setBillMigrateStatus(String inpin, String id, int status);

    /**
     * Each map in the list carries one lookup as string key-value pairs; the signature does not
     * fix the keys.
     */
    List<AeStateVo> getResourceAeStateBatch( List<Map<String, String>> list);
}
