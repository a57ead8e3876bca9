/*
 * Declares the order contract of the billing service and holds no behaviour of its own. It covers
 * single and batch order processing, and order lookups by pin, resource, request id, order id,
 * time window or free-form parameter maps. It also covers A/E state reads and updates,
 * aggregate-order steps, pre-deduction, and bulk resource-id rewrites on orders, A/E states and
 * arrear notices. Results come back as booleans, counts, domain objects or lists. The interface
 * fixes no call order, so any sequencing the aggregate-order methods need lies in their
 * implementation.
 */
package com.taltevik.billing.service;

import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.ArrearNotice;
import com.taltevik.billing.domain.BillingType;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AggregateOrderCondition;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.AuditResourceDeleteProtocol;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.BillVo;
import com.taltevik.billing.fs.BillVo2UC;
import com.taltevik.billing.fs.DeletedOrderRefundVo;
import com.taltevik.billing.fs.NoneMonthlyOrderCompensationVo;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.fs.Pagination;
import com.taltevik.billing.service.exception.RemoteException;
import com.taltevik.uc.fs.OccupiedProtocal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 订单相关的接口
 *
 */
public interface OrderService {
    /**
     * 处理订单
     * @param op                订单操作协议
     * @param guid              guid
     * @param resourceId        资源ID
     * @param pin               pin
     * @param appCode           app编码
     * @param serviceCode    服务编码
     * @param operation         操作类型
     * @param time              订单开始时间
     * @param formulaMapStr     计费公式的json串
     * @param orderType         订单类型
     * @param region            地域信息
     * @param networkOperator   线路类型
     * @param coupons           优惠券
     * @return boolean          是否处理成功
     */
    boolean processOrder(OrderProtocol op, String guid, String resourceId, String pin, String appCode
    		, String serviceCode, String operation, Date time, String formulaMapStr, int orderType, String region, int networkOperator, List<String> coupons);



    /**
     * 批量创建订单接口
     * @param orders
     * @return
     */
    boolean batchCreatOrders(List<BatchOrderProtocol> orders);

    /**
     * 批量删除订单接口
     * @param orders
     * @return
     */
    boolean batchDeleteOrders(List<OrderProtocol> orders);

    /**
     * 批量更新订单接口
     * @param orders
     * @return
     */
    boolean batchUpdateOrders(List<BatchOrderProtocol> orders);

    /**
     * 批量更新订单接口
     * @param orders
     * @return
     */
    boolean batchRenewOrders(List<OrderProtocol> orders);

    /**
     * 获取当前订单，不论订单状态
     * @param pin               pin
     * @param resourceId        资源ID
     * @param appCode        app编码
     * @param serviceCode    服务编码
     * @return
     */
    Order getOrder(String pin, String resourceId, String appCode, String serviceCode);

    /**
     * 获取最新订单（可能是已过期状态）
     * @param pin
     * @param resourceId
     * @param appCode
     * @param serviceCode
     * @return
     */
    Order getCurrentOrderByResource(String pin, String resourceId, String appCode, String serviceCode);

    /**
     * Takes the renew window as two separate Date bounds plus a region, unlike the four-string
     * getOrder overload above; the signature does not say whether the bounds are inclusive.
     */
    Order getAutoRenewOrder(String pin, String resourceId, String appCode, String serviceCode, String region
            , Date renewStarttime, Date renewEndtime);

    /**
     * 获取当前订单，不论订单状态
     * @param orderId order id
     * @return
     */
    Order getOrder(long orderId);

    /**
     * 获取定时任务批量扣费的订单列表，不删除订单信息
     * @param pin
     * @param startTime
     * @param endTime
     * @return
     */
    List<Order> getOrders(String pin, Date startTime, Date endTime);

    /**
     * 获取订单在参与批量扣费过程中，因节点超时而被废弃的订单列表，包括【已过期】以及【账户已欠费】的订单
     * @param pin
     * @param appCode         AppCode
     * @param serviceCode
     * @param startTime
     * @param endTime
     * @param offset
     * @param count
     * @return
     */
    List<Order> getFinishAndDiscardOrders(String pin, String appCode, String serviceCode, Date startTime, Date endTime, int offset, int count);

    /**
     * 获取订单在参与批量扣费过程中，因节点超时而被废弃的订单列表，包括【已过期】以及【账户已欠费】的订单
     * @param requestId
     * @param opType   订单操作类型
     * @return
     */
    List<Order> getOrders(String requestId, Integer opType);
    /**
     * Overload keyed by a boxed Integer; because getOrders(Map) also takes a single reference
     * argument, a call with a bare null literal is ambiguous and will not compile, so cast the
     * argument.
     */
    List<Order> getOrders(Integer orderType);

    /**
     * This and the other getOrders overloads are told apart only by parameter types, so the
     * argument types alone decide which one a call binds to.
     */
    List<Order> getOrders(Integer orderType, String appCode, String serviceCode);

    /**
     * 根据资源ID 查询出账期内的最新一笔账单
     * @param pin
     * @param appCode app编码
     * @param serviceCode 服务编码 ip
     * @param orderType 订单类型
     * @param status 订单状态
     * @param startTime 查询起始时间
     * @param endTime 查询结束时间
     * @param offset 起始记录
     * @param count 每页记录数
     * @return
     */
    List<Order> getOrders(String pin, String appCode, String serviceCode, String orderType, int status, Date startTime, Date endTime, int offset, int count);

    /**
     * Takes the same filter as the paged getOrders overload with offset and count dropped, so it
     * gives the total that pairs with those pages.
     */
    int getOrderCount(String pin, String appCode, String serviceCode, String orderType, int status
            , Date startTime, Date endTime);

    /**
     * 根据参数查询订单列表
     * @param params
     * @return
     */
    List<Order> getOrders(Map<String, Object> params);

    /**
     * 获取指定时间点即将到期的订单
     * @param params
     * @return
     */
    List<Order> getExpiringOrders(Map<String, Object> params);

    /**
     *
     * @param params
     * @return
     */
    List<String> getExpiringResourceIds(Map<String, Object> params);

    /**
     * 获取即将到期的订单数量
     * @param params
     * @return
     */
    int getExpiringOrderCount(Map<String, Object> params);

    /**
     * 获取所有计费类型信息
     * @return
     */
    List<BillingType> getBillingTypes();

    /**
     * 订单完成后设置订单附属信息用于异步通知
     * @param billVo
     */
    void setOrderInfo(BillVo billVo);

    /**
     * Variant of setOrderInfo that also receives a formula string and a boolean flag; it returns
     * nothing and declares no checked exception, so a failure can reach the caller only as an
     * unchecked exception.
     */
    void setOrderInfo2(BillVo billVo, String formula, boolean isOrderType4UC);

    /**
     * Takes a BillVo2UC instead of a BillVo; like the other setOrderInfo methods it declares no
     * checked exception.
     */
    void setOrderInfo4UC(BillVo2UC billVo2UC);

    /**
     * 获取IP已删除的最新订单信息
     * @param orderId
     * @return
     */
    Order getLatestArchivedOrderById(long orderId);

    /**
     * Computes a BigDecimal from a bill time, an order, a map of new resource element values and a
     * string-keyed price map; the element map is typed Number, so integer and decimal amounts can
     * both be passed.
     */
    BigDecimal calculateUpdatePrice(Date billTime, Order order, Map<String, Number> newResourceElementMap, Map<String, BigDecimal> priceMap);


    /**
     * Takes no filter; getExpiredMonthlyOrders4Pin further down has the same return type and adds
     * a pin argument.
     */
    List<Order> getExpiredMonthlyOrders();


    /**
     * Identifies a resource by app code, service code, resource id and region, the same four-part
     * key, in the same order, used by getAeStateHistory, isResourceExpired and
     * getLastAeStateByLimitTime.
     */
    AeState getAeState(String appCode, String serviceCode, String resourceId, String region);

    /**
     * Adds a type string after the four-part resource key of getAeState.
     */
    AeState getAeStateByType(String appCode, String serviceCode, String resourceId, String region, String type);

    /**
     * 获取limitTime的前最后一笔欠费记录
     * @param appCode
     * @param serviceCode
     * @param resourceId
     * @param region
     * @param limitTime
     * @return
     */
    AeState getLastAeStateByLimitTime(String appCode, String serviceCode, String resourceId, String region, Date limitTime);

    /**
     * 获取A/E状态变更历史记录，一般有两条记录
     * @param appCode
     * @param serviceCode
     * @param resourceId
     * @param region
     * @return
     */
    List<AeState> getAeStateHistory(String appCode, String serviceCode, String resourceId, String region);

    /**
     * Takes the same Map<String, Object> shape as getAeStateListByParams, so one parameter map can
     * produce both a total and its rows.
     */
    int getAeStateCountByParams(Map<String, Object> params);

    List<AeState> getAeStateListByParams(Map<String, Object> params);

    /**
     * The operation is a raw int whose allowed values the signature does not fix; the X-suffixed
     * variant below has the identical parameter list.
     */
    boolean updateArrearState(Order order, int op);

    boolean updateArrearStateX(Order order, int op);

    /**
     * Receives both the order and a separate expired order; the boolean result is the only outcome
     * the signature reports.
     */
    boolean updateExpireState(Order order, int op, Order expiredOrder);

    boolean updateExpireStateX(Order order, int op, Order expiredOrder);

    /**
     * Returns an int rather than a boolean and takes the target state as an int, placed after the
     * pin and the four-part resource key.
     */
    int adminSetAeState(String appCode, String serviceCode, String resourceId, String region, String pin, int targetState);

    boolean isResourceExpired(String appCode, String serviceCode, String resourceId, String region);

    /**
     * Takes a primitive long id, so no null id can be passed, as with getOrder(long).
     */
    Order getOrderAllStatusById(long orderId);

    /**
     * Takes the operator type as an int and returns a DeletedOrderRefundVo instead of a boolean.
     */
    DeletedOrderRefundVo deleteMonthlyOrder(String appCode, String serviceCode, String region, String resourceId, String pin, int operatorType);

    /**
     * Declares RemoteException, as does generateConfigOrderBill below; offsetTime is a primitive
     * long while refundTime is a Date.
     */
    BigDecimal getConfigOrderSuggestEndBillFee(String appCode, String serviceCode, String resourceId, String region, String pin, long offsetTime, Date refundTime) throws RemoteException;

    boolean generateConfigOrderBill(Order order, Date refundTime,int operatorType) throws RemoteException;


    /**
     * Receives a NoneMonthlyOrderCompensationVo as its last argument and also returns one,
     * together with an int named times and a query window.
     */
    NoneMonthlyOrderCompensationVo getNoneMonthlyOrderCompensation(String appCode, String serviceCode, String resourceId, String region, String pin, Date queryStartTime, Date queryEndTime,int times ,NoneMonthlyOrderCompensationVo noneMonthlyOrderCompensationVo);

    int getOrderCountByRequestId(String requestId);

    /**
     * Declares the broad checked Exception, so every caller must catch or rethrow it; the other
     * processAggregateOrder methods declare none.
     */
    void processAggregateOrderCreate(AggregateOrderProtocol protocol) throws Exception;

    /**
     * Paged by a Pagination object rather than offset and count ints; getConfirmedOrderCount takes
     * the same filter without it.
     */
    List<Order> getConfirmedOrderList(String pin, String appCode, String orderMid, Date startTime, Date endTime, Pagination pagination);

    int getConfirmedOrderCount(String pin, String appCode, String orderMid, Date startTime, Date endTime);

    List<Order> getCommonOrdersByRequestId(String requestId);

    void processAggregateOrderModifyActualFee(String orderMid, BigDecimal actualFee, String operatorName, String remark);

    /**
     * opType here is a boxed Integer, unlike the int operation codes of updateArrearState and the
     * related methods.
     */
    List<Order> getOrderLogList(String operatorName, String pin, Integer opType, Date startTime, Date endTime, Pagination pagination);

    int getOrderLogCount(String operatorName, String pin, Integer opType, Date startTime, Date endTime);

    void processAggregateOrderResourceBuilding(String pin, List<String> guids);

    /**
     * The time is supplied by the caller, the same pattern used by batchDiscardPreDeduction,
     * updateOpType, deleteResource, updateMainOrder and processAggregateOrderChargeSucceed.
     */
    void processAggregateOrderCharge(List<OrderVo> orderVos, Date transTime);

    void processAggregateOrderCreateRenew(AggregateOrderProtocol protocol);

    void processAggregateOrderCreateResizeFormula(AggregateOrderProtocol protocol);

    void processAggregateOrderRebirth(AggregateOrderProtocol protocol);

    Order getOrderByOrderMid(String orderMid, String pin);

    /**
     * Takes a list of request ids and returns one Integer per String key.
     */
    Map<String, Integer> getBillOpTypes4Order(List<String> requestIds);

    List<Order> getSubOrders(String requestId);

    List<Order> getAggregateOrderByRequestId(String requestId, String pin);

    void processAggregateOrderDelete(AggregateOrderProtocol protocol);

    /**
     * Takes protocol objects from the com.taltevik.uc.fs package rather than from the billing fs
     * package.
     */
    void batchPreDeduct(List<OccupiedProtocal> protocols);

    void batchDiscardPreDeduction(List<OrderVo> orderVoList, Date now);

    /**
     * Returns a boxed Integer, so the result may be null and should be checked before unboxing.
     */
    Integer getOrderCreateOpTypeByRequestId(String requestId, String pin);

    List<Order> getOrdersOfInitStatusByGuid(String guid, String pin, String appCode, String serviceCode);

    int getAggregateOrdersCount(AggregateOrderCondition condition);

    List<Order> getAggregateOrderList(AggregateOrderCondition condition, Pagination pagination);

    List<Order> getOrderListGroupByRequestId(List<String> requestIds, List<Integer> opTypes);

    Order getBizPreOrder(String guid);

    void adminAudit4ResourceDelete(AuditResourceDeleteProtocol protocol);

    List<Order> getExpiredMonthlyOrders4Pin(String pin);

    List<Order> getOrders4Pin(int orderType, String pin);

    void processAggregateOrderCancel(String pin, String requestId);

    List<Order> getSubOrdersByRequestId(String requestId);

    void updateOpType(String pin, Integer opType, List<Order> orders, Date now);

    boolean deleteResource(Date now, String pin, int operatorType, OrderVo orderVo);

    void updateMainOrder(Date now, String pin, List<Order> orders);

    /**
     * One boolean answers for a whole list of guids.
     */
    boolean guidInUse(List<String> guids);

    void processAggregateOrderChargeSucceed(List<OrderVo> orders, Date now);

    List<Order> queryLastValidOrderByResourceIdList(List<String> resourceIdList);

    /**
     * The getAll...ByParametes and batchUpdate...ResourceId methods come in pairs for orders, A/E
     * states and arrear notices; each pair shares the same five-string filter and element type.
     */
    List<Order> getAllOrderListByParametes(String pin, String appCode, String serviceCode, String resourceId, String region);

    boolean batchUpdateOrderResourceId(List<Order> allOrderList);

    List<AeState> getAllAeStateByParametes(String pin, String appCode, String serviceCode, String resourceId, String region);

    boolean batchUpdateAeStateResourceId(List<AeState> allAeStateList);

    List<ArrearNotice> getAllArrearNoticeByParametes(String pin, String appCode, String serviceCode, String resourceId, String region);

    boolean batchUpdateArrearNoticeResourceId(List<ArrearNotice> allArrearNoticeList);

    /**
     * pricePolicyType is a primitive int, and the method reports nothing back to the caller.
     */
    void setPriceSnapshotPolicy(List<Order> orders,int pricePolicyType);

    int countUnpaidOrderByPin(String pin);

    Order getInBillingStatusOrderByResourceId(String resourceId);

    /**
     * Returns plain strings for one pin.
     */
    List<String> getExpiringServiceList(String pin);
}
