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
     * @param appCode           app编码
     * @param serviceCode    服务编码
     * @param resourceId        资源ID
     * @param region            地域信息
     * @param pin               pin
     * @param key               key
     * @param billingTypeId     包月类型
     * @param opType            操作类型
     * @param projectId         
     * @param startTime         订单开始时间
     * @param endTime           订单结束时间
     * @param detailResourceIds            详细资源ID的json串
     * @return boolean          是否处理成功
     */
    boolean processOrder(OrderProtocol op, String appCode, String serviceCode, String resourceId, String region
    		, String pin, String key, Date billingTypeId, String projectId, int opType, String startTime, int endTime, List<String> detailResourceIds);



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
     * @param appCode        app编码
     * @param serviceCode    服务编码
     * @param resourceId        资源ID
     * @param region            地域ID
     * @return
     */
    Order getOrder(String appCode, String serviceCode, String resourceId, String region);

    /**
     * 获取最新订单（可能是已过期状态）
     * @param appCode
     * @param serviceCode
     * @param resourceId
     * @param region
     * @return
     */
    Order getCurrentOrderByResource(String appCode, String serviceCode, String resourceId, String region);

    Order getAutoRenewOrder(String appCode, String serviceCode, String resourceId, String region, String pin
            , Date orderEndTime, Date startTime);

    /**
     * 获取当前订单，不论订单状态
     * @param orderId order id
     * @return
     */
    Order getOrder(long orderId);

    /**
     * 获取定时任务批量扣费的订单列表，不删除订单信息
     * @param appCode
     * @param currentTime
     * @param nextBillingTime
     * @return
     */
    List<Order> getOrders(String appCode, Date currentTime, Date nextBillingTime);

    /**
     * 获取订单在参与批量扣费过程中，因节点超时而被废弃的订单列表，包括【已过期】以及【账户已欠费】的订单
     * @param appCode         AppCode
     * @param currentTime     当前时间点
     * @param nextBillingTime 下一计费周期点
     * @param baseRatio
     * @param currentModel
     * @return
     */
    List<Order> getFinishAndDiscardOrders(String appCode, String currentTime, String nextBillingTime, Date baseRatio, Date currentModel, int pageNo, int pageSize);

    /**
     * 获取订单在参与批量扣费过程中，因节点超时而被废弃的订单列表，包括【已过期】以及【账户已欠费】的订单
     * @param appCode app编码
     * @param modelTypeId   的订单类型
     * @return
     */
    List<Order> getOrders(String appCode, Integer modelTypeId);
    List<Order> getOrders(Integer modelTypeId);

    List<Order> getOrders(Integer modelTypeId, String modelType, String zoneId);

    /**
     * 根据资源ID 查询出账期内的最新一笔账单
     * @param appCode app编码
     * @param serviceCode 服务编码 ip
     * @param resourceId 资源编号
     * @param region 地域信息 cn-hangzhou
     * @param orderId 订单英，用于排除其余订单的
     * @param startTime 查询起始时间
     * @param endTime 查询结束时间
     * @param pageNum 起始页码
     * @param pageSize 每页记录数
     * @return
     */
    List<Order> getOrders(String appCode, String serviceCode, String resourceId, String region, int orderId, Date startTime, Date endTime, int pageNum, int pageSize);

    int getOrderCount(String appCode, String pin, String key, String applicationType, int uid
            , Date max_id, Date min_id);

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

    void setOrderInfo2(BillVo billVo, String projectInfo, boolean autoRenew);

    void setOrderInfo4UC(BillVo2UC billVo2UC);

    /**
     * 获取IP已删除的最新订单信息
     * @param orderId
     * @return
     */
    Order getLatestArchivedOrderById(long orderId);

    BigDecimal calculateUpdatePrice(Date billTime, Order order, Map<String, Number> newResourceElementMap, Map<String, BigDecimal> priceMap);


    List<Order> getExpiredMonthlyOrders();


    AeState getAeState(String globalAccount, String appCode, String serviceCode, String gid);

    AeState getAeStateByType(String globalAccount, String appCode, String serviceCode, String gid, String type);

    /**
     * 获取limitTime的前最后一笔欠费记录
     * @param pin
     * @param appCode
     * @param serviceCode
     * @param gid
     * @param limitTime
     * @return
     */
    AeState getLastAeStateByLimitTime(String pin, String appCode, String serviceCode, String gid, Date limitTime);

    /**
     * 获取A/E状态变更历史记录，一般有两条记录
     * @param pin
     * @param appCode
     * @param serviceCode
     * @param gid
     * @return
     */
    List<AeState> getAeStateHistory(String pin, String appCode, String serviceCode, String gid);

    int getAeStateCountByParams(Map<String, Object> params);

    List<AeState> getAeStateListByParams(Map<String, Object> params);

    boolean updateArrearState(Order order, int state);

    boolean updateArrearStateX(Order order, int state);

    boolean updateExpireState(Order order, int state, Order expiredOrder);

    boolean updateExpireStateX(Order order, int state, Order expiredOrder);

    int adminSetAeState(String pin, String appCode, String serviceCode, String gid, String funcCode, int targetState);

    boolean isResourceExpired(String pin, String appCode, String serviceCode, String gid);

    Order getOrderAllStatusById(long orderId);

    DeletedOrderRefundVo deleteMonthlyOrder(String appCode, String serviceCode, String gid, String pin, String type, int state);

    BigDecimal getConfigOrderSuggestEndBillFee(String pin, String token, String userCode, String appCode, String serviceCode, long gid, Date refundTime) throws RemoteException;

    boolean generateConfigOrderBill(Order order, Date refundTime,int i) throws RemoteException;


    NoneMonthlyOrderCompensationVo getNoneMonthlyOrderCompensation(String pin, String appCode, String serviceCode, String gid, String orderType, Date disappearanceDate, Date deletedTime,int condition ,NoneMonthlyOrderCompensationVo noneMonthlyOrderCompensationVo);

    int getOrderCountByRequestId(String requestId);

    void processAggregateOrderCreate(AggregateOrderProtocol protocol) throws Exception;

    List<Order> getConfirmedOrderList(String userId, String key, String appCodeService, Date startTime, Date endTime, Pagination pagination);

    int getConfirmedOrderCount(String userId, String key, String appCodeService, Date startTime, Date endTime);

    List<Order> getCommonOrdersByRequestId(String requestId);

    void processAggregateOrderModifyActualFee(String requestId, BigDecimal actualFee, String appCode, String serviceCode);

    List<Order> getOrderLogList(String userId, String key, Integer applicationType, Date startTime, Date endTime, Pagination pagination);

    int getOrderLogCount(String userId, String key, Integer applicationType, Date startTime, Date endTime);

    void processAggregateOrderResourceBuilding(String requestId, List<String> detailResourceIds);

    void processAggregateOrderCharge(List<OrderVo> orderVos, Date transTime);

    void processAggregateOrderCreateRenew(AggregateOrderProtocol protocol);

    void processAggregateOrderCreateResizeFormula(AggregateOrderProtocol protocol);

    void processAggregateOrderRebirth(AggregateOrderProtocol protocol);

    Order getOrderByOrderMid(String orderMid, String appCode);

    Map<String, Integer> getBillOpTypes4Order(List<String> orderIds);

    List<Order> getSubOrders(String requestId);

    List<Order> getAggregateOrderByRequestId(String requestIds, String appCode);

    void processAggregateOrderDelete(AggregateOrderProtocol protocol);

    void batchPreDeduct(List<OccupiedProtocal> protocols);

    void batchDiscardPreDeduction(List<OrderVo> orderVoList, Date grenTime);

    Integer getOrderCreateOpTypeByRequestId(String requestId, String appCode);

    List<Order> getOrdersOfInitStatusByGuid(String gu, String xz, String pb, String appCode);

    int getAggregateOrdersCount(AggregateOrderCondition condition);

    List<Order> getAggregateOrderList(AggregateOrderCondition condition, Pagination pagination);

    List<Order> getOrderListGroupByRequestId(List<String> requestIds, List<Integer> opTypes);

    Order getBizPreOrder(String orderId);

    void adminAudit4ResourceDelete(AuditResourceDeleteProtocol protocol);

    List<Order> getExpiredMonthlyOrders4Pin(String pin);

    List<Order> getOrders4Pin(int state, String pin);

    void processAggregateOrderCancel(String requestId, String appCode);

    List<Order> getSubOrdersByRequestId(String requestId);

    void updateOpType(String requestId, Integer opType, List<Order> orders, Date now);

    boolean deleteResource(Date now, String status, int state, OrderVo orderVo);

    void updateMainOrder(Date endTime, String dsp, List<Order> orders);

    boolean guidInUse(List<String> guid);

    void processAggregateOrderChargeSucceed(List<OrderVo> detailResourceIds, Date now);

    List<Order> queryLastValidOrderByResourceIdList(List<String> resourceIdList);

    List<Order> getAllOrderListByParametes(String pin, String appCode, String serviceCodeService, String region, String orderId);

    boolean batchUpdateOrderResourceId(List<Order> allOrderList);

    List<AeState> getAllAeStateByParametes(String pin, String appCode, String serviceCodeService, String region, String orderId);

    boolean batchUpdateAeStateResourceId(List<AeState> allAeStateList);

    List<ArrearNotice> getAllArrearNoticeByParametes(String pin, String appCode, String serviceCodeService, String region, String orderId);

    boolean batchUpdateArrearNoticeResourceId(List<ArrearNotice> allArrearNoticeList);

    void setPriceSnapshotPolicy(List<Order> orders,int interval);

    int countUnpaidOrderByPin(String pin);

    Order getInBillingStatusOrderByResourceId(String resourceId);

    List<String> getExpiringServiceList(String serviceCode);
}
