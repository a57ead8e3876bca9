package com.taltevik.billing.service;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.LockSupplier;
import com.taltevik.billing.common.ZKLock;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.ArrearNotice;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.BillVo;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.mapper.AeStateMapper;
import com.taltevik.billing.mapper.ArrearNoticeMapper;
import com.taltevik.uc.fs.UserCenterApi;
import com.taltevik.uc.vo.BaseResponseVo;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService {

    private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());

    @Autowired(required = false)
    private AeStateMapper aeStateMapper;
    @Autowired(required = false)
    private ArrearNoticeMapper arrearNoticeMapper;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @Resource
    private ZKLock zkLock;

    @Resource
    private ResourceService resourceService;

    @Autowired
    private UserCenterApi userCenterService;

    @Override
    public void setOrderInfo2(BillVo bill, String formula, boolean isOrderType4UC) {

        Order order = getOrderById(bill.getOrderId());//根据orderID获取订单order

        try {
            //--- 设置属性
            if (null != order) {

                Date start = bill.getBillStart();
                Date end = bill.getBillEnd();

                long previousId = 0;
                if (order.getPreviousId() != null) {
                    previousId = order.getPreviousId();
                }

                if (0 != previousId) {
                    Order preOrder = null;
                    try {
                        preOrder = getOrderById(previousId);
                    } catch (Exception e) {
                        logger.error("getOrderById - error", e);
                    }

                    if (preOrder != null) {
                        bill.setCreateType(preOrder.getStatus());
                    }
                } else {
                    bill.setCreateType(2);
                }

                Integer orderType = order.getOrderType();
                String serviceCode = order.getServiceCode();

                //ddos 且带公式时，订单类型按 5 处理
                if ("ddos".equals(serviceCode) && formula != null && !formula.equals("")) {

                    orderType = 5;
                }

                if (CommonUtils.isBillingByConfig(orderType)) {
                    BigDecimal price = bill.getBillFee();
                    BigDecimal hourPrice = price.divide(
                            BigDecimal.valueOf(end.getTime() + 1000 - start.getTime()),
                            10,
                            BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(TimeUnit.HOURS.toMillis(1l))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    bill.setHourPrice(hourPrice);
                    long duration = end.getTime() + 1000 - start.getTime();
                    bill.setDuration(duration);
                }

                if (CommonUtils.isBillingByMonths(orderType)
                        && bill.getCreateType() != 4) {//包月、包年

                    Date billStart = CommonUtils.calculateBillStartTime(bill.getBillEnd(), orderType);
                    bill.setBillStart(billStart);
                }

                if (orderType.intValue() == 5) {
                    long duration = end.getTime() + 1000 - start.getTime();
                    bill.setDuration(duration);
                }

                //for UC
                if (isOrderType4UC) {
                    bill.setOrderType(CommonUtils.billingOrderType2UC(orderType));
                } else {
                    bill.setOrderType(orderType);
                }
                bill.setOrderFormula(StringUtils.isNotBlank(order.getFormula()) ? order.getFormula() : order.getBillingFormula());
                bill.setOrderStates(order.getStatus());
            }
        }
        catch (Exception ex) {
            logger.error("get hourprice error", ex);
        }
    }

    /**
     *通过资源查询资源状态aeState
     */
    @Override
    public AeState getAeState(String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAeState - begin, appCode:{}, serviceCode:{}, resourceId:{}, region:{}"
                , appCode, serviceCode, resourceId, region);

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("currOnly", 1);
        List<AeState> list = aeStateMapper.getListByResource(m);
        AeState ae = list != null && !list.isEmpty() ? list.get(0) : null;

        logger.info("getAeState - end, result:{}", ae);
        return ae;
    }

    @Override
    public AeState getAeStateByType(String appCode, String serviceCode, String resourceId, String region, String type) {

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("currOnly", 1);
        m.put("type", type);
        List<AeState> list = aeStateMapper.getListByResource(m);
        AeState ae = list != null && !list.isEmpty() ? list.get(0) : null;

        return ae;
    }

    @Override
    public AeState getLastAeStateByLimitTime(String appCode, String serviceCode, String resourceId, String region, Date endTime) {
        logger.info("getLastAeStateByLimitTime - begin, endTime:{}", endTime);

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("currOnly", 1);
        m.put("endTime", endTime);

        List<AeState> list = aeStateMapper.getListByResource(m);
        AeState ae = list != null && !list.isEmpty() ? list.get(0) : null;

        logger.info("getLastAeStateByLimitTime - end, result:{}", ae);
        return ae;
    }

    @Override
    public List<AeState> getAeStateHistory(String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAeStateHistory - begin, appCode:{}, serviceCode:{}, resourceId:{}, region:{}"
                , appCode, serviceCode, resourceId, region);

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        List<AeState> list = aeStateMapper.getListByResource(m);
        List<AeState> result = null;

        result = list != null && !list.isEmpty() ? list : null;

        logger.info("getAeStateHistory - end, result:{}", result);
        return result;
    }

    @Override
    public int getAeStateCountByParams(Map<String, Object> m) {
        return aeStateMapper.getCountByParams(m);
    }

    @Override
    public List<AeState> getAeStateListByParams(Map<String, Object> m) {
        List<AeState> result = aeStateMapper.getListByParams(m);
        return result == null ? new ArrayList<AeState>() : result;
    }

    @Override
    public boolean updateArrearState(final Order od, final int op) {

        String lockPath = "/taltevik_billing/lock_resource_ae_state_update_" + od.getResourceId();
        return (Boolean) zkLock.run(lockPath, "updateAeState", new LockSupplier<Boolean>() {
            @Override
            public Boolean get() {
                return updateArrearStateX(od, op);
            }
        });
    }

    @Transactional
    private boolean updateArrearStateX(Order od, int op) {

        logger.debug("____ updateArrearStateX: {}, op={}", od.aeIndexToString(), op);

        //查询订单对应资源的最早的一条欠费账单
        Bill arrearBill = billService.getEarliestBillInArrearByResource(
                od.getAppCode(), od.getServiceCode(), od.getResourceId());

        AeState oa = getAeStateByType(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(), "arrear");
        logger.debug("______ prev state: {}", oa == null ? "null" : oa.toString());

        int prevState = oa == null ? 1 : oa.getState();
        long prevStateId = oa == null ? 0l : oa.getId();

        boolean canDelay = false;

        logger.debug("_____startCalling:userCenterService.isInWhiteList");
        BaseResponseVo<Boolean> responseVo = userCenterService.isInWhiteList(od.getPin());
        logger.debug("_____endCalling:userCenterService.isInWhiteList");
        logger.debug("_____responseVo:{}", responseVo == null ? "null" : responseVo.getData());

        if (null != responseVo && responseVo.isSuccess() && responseVo.getData() != null) {
            canDelay = responseVo.getData().booleanValue();
        }
        logger.debug("_____canDelay:{}", canDelay);

        //补缴了所有的欠费
        if (arrearBill == null) {
            switch (prevState) {
                case 0:
                case 1:
                case 6:
                    logger.debug("order 不欠费，保持 '{}' 状态; {}", AeConst.STAT_DESC[prevState], od.aeIndexToString());
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    int newState = prevState == 4 ? 6 : 1;
                    AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                            od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                    aeStateMapper.add(newAe);
                    logger.debug("order 欠款还清，状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                            AeConst.STAT_DESC[newState], newAe.toString());
                    //如果之前已停机，则需要恢复
                    if (3 == prevState) {
                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0);
                    }
                    break;
                default:
                    break;
            }
        }
        //欠费未还清
        else {
            //欠费状态标记
            int newState = 2;
            AeState newAe = null;
            switch (prevState) {
                case 0:
                case 1:
                case 5:
                case 7:
                    logger.debug("order=>{} 处于欠费未停机状态=>{}, 检测是否进入停机", od.aeIndexToString(), AeConst.STAT_DESC[prevState]);
                    int configVal = getSysConfigValue("sys_ae_halted_flag").intValue();
                    if (configVal == 1) {
                        //标记欠费状态
                        if (canDelay) {
                            newState = 7;
                        } else {
                            newState = 3;
                        }
                    } else {
                        if (canDelay) {
                            newState = 7;
                        }
                        newState = 2;
                    }

                    if (prevState != newState) {
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                        aeStateMapper.add(newAe);
                        logger.debug("order 状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                                AeConst.STAT_DESC[newState], newAe.toString());
                    } else {
                        logger.debug("欠款状态无变化，不需要处理");
                    }

                    //停机
                    if (3 == newState) {

                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 1);

                        try {
                            //给uc发消息，不管本次操作prevState和newState相同与否
                            sendUCNotice(od, newState);
                        } catch (Exception e) {
                            logger.error("欠费资源停机，发送消息失败", e);
                            logger.error("需要人工处理");
                        }
                    }

                    break;

                //已欠费未停机
                case 2:
                    if (canDelay) {
                        newState = 7;
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                        aeStateMapper.add(newAe);
                        break;
                    }
                    else {
                        //ddos服务特殊处理
                        if (od.getServiceCode().equals("ddos")) {
                            saveDDOSArrearAeState(od, op, prevStateId);
                        }
                    }

                    break;

                //已停机
                case 3: {
                    if (canDelay) {
                        newState = 7;
                        logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0});

                        //延迟恢复
                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0);

                        logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0});
                        // 记录一条资源状态
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                        aeStateMapper.add(newAe);
                        break;
                    }
                    //ddos服务特殊处理
                    if (od.getServiceCode().equals("ddos")) {
                        saveDDOSArrearAeState(od, op, prevStateId);
                        break;
                    }
                    if (od.getServiceCode().equals("live")) {
                        logger.info("videoLive unsupported arrearDelete, ignore!");
                        break;
                    }

                    //停机满 7 天后删除资源
                    AggregateOrderProtocol aggregateOrderProtocol = new AggregateOrderProtocol();
                    aggregateOrderProtocol.setPin(od.getPin());
                    List<OrderVo> orderVoList = new ArrayList<OrderVo>();
                    OrderVo orderVo = new OrderVo();
                    orderVo.setAppCode(od.getAppCode());
                    orderVo.setServiceCode(od.getServiceCode());
                    orderVo.setResourceId(od.getResourceId());
                    orderVoList.add(orderVo);
                    aggregateOrderProtocol.setOrderList(orderVoList);
                    aggregateOrderProtocol.setOperatorType(-1);
                    aggregateOrderProtocol.setTime(new Date());
                    if (getSysConfigValue("sys_ae_deleted_flag").intValue() == 1) {
                        //需审核时，只处理审核通过的订单
                        if (getSysConfigValue("sys_ae_audit_flag").intValue() == 1) {
                            if (od.getDeleteProcessStatus() == Constant.ORDER_DELETE_PROCESS_STATUS_PASS) {
                                DateTime aeStateTime = DateTime.parse(new SimpleDateFormat("yyyy-MM-dd")
                                        .format(oa.getStateTime()));
                                DateTime nowDateTime = DateTime.parse(new DateTime().toString("yyyy-MM-dd"));
                                if (!nowDateTime.minusDays(7).isBefore(aeStateTime)) {
                                    newState = 4;
                                    newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                            od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                                    aeStateMapper.add(newAe);
                                    logger.debug("order 状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                                            AeConst.STAT_DESC[newState], newAe.toString());
                                    processAggregateOrderDelete(aggregateOrderProtocol);
                                    logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                            new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                                    resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2);
                                    logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                            new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                                    try {
                                        sendUCNotice(od, newState);
                                    } catch (Exception e) {
                                        logger.error("欠费资源删除，发送消息失败", e);
                                        logger.error("需要人工处理");
                                    }
                                }
                            }
                            break;
                        }
                        DateTime aeStateTime = DateTime.parse(new SimpleDateFormat("yyyy-MM-dd")
                                .format(oa.getStateTime()));
                        DateTime nowDateTime = DateTime.parse(new DateTime().toString("yyyy-MM-dd"));
                        if (!nowDateTime.minusDays(7).isBefore(aeStateTime)) {
                            newState = 4;
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                    od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                            aeStateMapper.add(newAe);
                            logger.debug("order 状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                                    AeConst.STAT_DESC[newState], newAe.toString());
                            processAggregateOrderDelete(aggregateOrderProtocol);
                            logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                            resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2);
                            logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                            try {
                                sendUCNotice(od, newState);
                            } catch (Exception e) {
                                logger.error("欠费资源删除，发送消息失败", e);
                                logger.error("需要人工处理");
                            }
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
        return true;
    }

    /*
    ddos 欠费：该账单尚无欠费通知时，标记停机并保存通知
     */
    private void saveDDOSArrearAeState(final Order od, final int op, final long prevStateId) {
        Bill latestBill = billService.getLatestBillInArrearByResource(
                od.getAppCode(), od.getServiceCode(), od.getResourceId());
        logger.info("saveDDOSArrearAeState latestBill: " + latestBill);

        if (latestBill != null) {
            ArrearNotice notice = getArrearNoticeByBillId(od, latestBill);
            if (notice == null) {
                int newState = 3;
                AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                        od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                aeStateMapper.add(newAe);
                resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 1);

                Date arrarStartTime = latestBill == null ? new Date() : (latestBill.getBillStart() == null ? new Date() : latestBill.getBillStart()); //欠费开始时间
                LocalDate nowDate = new LocalDate(System.currentTimeMillis());
                try {
                    saveNotice(od, newState, latestBill, arrarStartTime, nowDate);
                } catch (Exception e) {
                    logger.error("欠费资源停机，发送消息失败", e);
                    logger.error("需要人工处理");
                }
            }
        }
    }

    private ArrearNotice getArrearNoticeByBillId(Order od, Bill latestBill) {
        Map<String, Object> params = new HashedMap();
        params.put("appCode", od.getAppCode());
        params.put("serviceCode", od.getServiceCode());
        params.put("resourceId", od.getResourceId());
        params.put("orderId", od.getId());
        params.put("billId", latestBill.getId());
        return arrearNoticeMapper.getArrearNoticeByBillId(params);
    }

}
