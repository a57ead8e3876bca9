package com.taltevik.billing.service;
import com.google.common.collect.Lists;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.fs.Pagination;
import com.taltevik.billing.mapper.AeStateMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.po.Discount;
import com.taltevik.uc.fs.OccupiedProtocal;
import com.taltevik.uc.fs.OccupiedResultVo;
import com.taltevik.uc.fs.UserCenterApi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService {

    private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());

    @Autowired(required = false)
    private OrderMapper orderMapper;

    @Autowired(required = false)
    private AeStateMapper aeStateMapper;


    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @Autowired
    private UserCenterApi userCenterService;

    private void checkAe(Order order) {
        logger.info("checkAe - begin, order:{}", order);

        AeState oa = getAeState(order.getAppCode(), order.getServiceCode(), order.getResourceId(), order.getRegion());
        logger.info("checkAe - detail, oa:{}", oa);
        if (oa != null) {
            Integer status = oa.getState();
            if (status != null && status != 1) {
                logger.error("ae非正常状态");
                throw new BizException(409, "ae非正常状态");
            }
        }

        logger.info("checkAe - end, order:{}");
    }

    @Override
    @Transactional
    @Deprecated
    public void processAggregateOrderRebirth(AggregateOrderProtocol aggregateOrderProtocol) {
        logger.info("processAggregateOrderRebirth():{}", aggregateOrderProtocol);
        Order order = getOrderByOrderMid(aggregateOrderProtocol.getOrderMid(), aggregateOrderProtocol.getPin());
        if (null == order || Constant.ORDER_SPLIT_TYPE_SUB == order.getSplitType()) {
            logger.error("找不到对应的订单:orderMid={}", aggregateOrderProtocol.getOrderMid());
            throw new BizException(501, "找不到对应的订单");
        }

        if (Constant.ORDER_SPLIT_TYPE_COMMON == order.getSplitType()) {
            return;
        }

        if (order.getOrderType() != Constant.ORDER_SPLIT_TYPE_AGGREGATE) {
            logger.error("非法的splitType=>{}", order.getOrderType());
            throw new BizException(502, "非法的splitType=>" + order.getOrderType());
        }

        List<Integer> opTypes4Check = new ArrayList<>();
        opTypes4Check.add(3);
        opTypes4Check.add(9);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria()
                .andRequestIdEqualTo(order.getRequestId())
                .andPinEqualTo(order.getPin())
                .andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_SUB)
                .andOpTypeIn(opTypes4Check)
                .andIsValidEqualTo(1)
                .andLogicallyDeletedEqualTo(0);
        List<Order> subOrderList = orderMapper.selectByExample(orderExample);
        if (null == subOrderList || 0 == subOrderList.size()) {
            logger.error("该订单(id={})没有失败的子订单，无法转生新订单", order.getId());
            throw new BizException(503, "该订单没有失败的子订单，无法转生新订单");
        }

        for (Order subOrder : subOrderList) {
            if (subOrder.getOpType() == 3) {
                logger.error("该订单(id={})没有存在创建中的子订单的子订单，暂时无法转生新订单，请稍后再试", order.getId());
                throw new BizException(503, "该订单没有存在创建中的子订单的子订单，暂时无法转生新订单，请稍后再试");
            }
        }
    }

    @Override
    public Order getOrderByOrderMid(String orderMid, String pin) {
        logger.info("getOrderByOrderMid - begin, orderMid:{}, pin:{}", orderMid, pin);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria().andOrderMidEqualTo(orderMid).andLogicallyDeletedEqualTo(0).andIsValidEqualTo(1);
        if (pin != null) {
            orderExample.getOredCriteria().get(0).andPinEqualTo(pin);
        }

        orderExample.setOrderByClause("status");

        Pagination pagination = new Pagination(1, 1, 1);
        orderExample.setPagination(pagination);
        List<Order> orderList = orderMapper.selectByExample(orderExample);
        if (orderList != null && orderList.size() > 0) {
            logger.info("getOrderByOrderMid - end, orderList:{}", orderList);
            return orderList.get(0);
        }
        logger.info("getOrderByOrderMid - end, orderList is empty ");
        return null;
    }

    @Override
    public Map<String, Integer> getBillOpTypes4Order(List<String> requestIds) {
        logger.info("getBillOpTypes4Order - begin, requestIds:{}", requestIds);
        if (requestIds == null || requestIds.size() == 0) {
            throw new BizException(701, "getBillOpTypes4Order()：参数不能为空");
        }

        Map<String, Integer> result = new HashMap<>();
        List<Order> orderList = new ArrayList<>();
        for (String requestId : requestIds) {
            if (StringUtils.isEmpty(requestId)) {
                continue;
            }
            List<Order> orders = orderMapper.getLastOrderInCreateOpTypeByRequestIds(Lists.newArrayList(requestId));
            if (orders == null || orders.size() == 0) {
                continue;
            }
            orderList.addAll(orders);
        }

        logger.info("getBillOpTypes4Order - detail, orderList:{}", orderList);
        if (orderList == null || orderList.size() == 0) {
            throw new BizException(702, "查询订单失败");
        }

        for (Order item : orderList) {
            Integer billOpType = CommonUtils.transferOrderOpType2BillOpType(item.getOpType());
            result.put(item.getOrderMid(), billOpType);
        }

        logger.info("getBillOpTypes4Order - end, requestIds:{}", result);
        return result;
    }

    @Override
    public List<Order> getSubOrders(String requestId) {
        logger.info("getSubOrders - begin, requestId:{}", requestId);
        List<Order> list = orderMapper.getSubOrders(requestId);
        logger.info("getSubOrders - end, list:{}", list);
        return list;
    }


    /**
     * 获取大订单
     *
     * @param requestId
     * @param pin
     */
    @Override
    public List<Order> getAggregateOrderByRequestId(String requestId, String pin) {
        logger.info("getAggregateOrderByRequestId - begin, requestId:{}, pin:{}", requestId, pin);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria().andRequestIdEqualTo(requestId).andSplitTypeIn(CommonUtils.getConfirmedSplitTypes());
        
        if (!StringUtils.isEmpty(pin)) {
            orderExample.getOredCriteria().get(0).andPinEqualTo(pin);
        }
        orderExample.setOrderByClause(" id desc");
        List<Order> orderList = orderMapper.selectByExample(orderExample);
        if (orderList != null && orderList.size() != 0) {
            if (orderList.get(0).getLogicallyDeleted() != null && orderList.get(0).getLogicallyDeleted() == 1) {
                return null;
			}
		}
        
        logger.info("getAggregateOrderByRequestId - end, orderList:{}", orderList);
        return orderList;
    }

    /**
     * 聚合订单删除
     *
     * @param aggregateOrderProtocol
     */
    @Override
    @Transactional
    public void processAggregateOrderDelete(AggregateOrderProtocol aggregateOrderProtocol) {
        logger.info("processAggregateOrderDelete - begin, aggregateOrderProtocol:{}", aggregateOrderProtocol);
        Date now = aggregateOrderProtocol.getTime();
        String pin = aggregateOrderProtocol.getPin();
        int operatorType = aggregateOrderProtocol.getOperatorType();

        for (OrderVo orderVo : aggregateOrderProtocol.getOrderList()) {
            boolean result = ((OrderService) AopContext.currentProxy()).deleteResource(now, pin, operatorType, orderVo);
            if (!result) {
                logger.error("删除资源失败：{}", orderVo);
                throw new BizException("删除失败");
            }
        }

        logger.info("processAggregateOrderDelete - end");
    }

    /**
     * 删除user资源
     *
     * @param now
     * @param pin
     * @param operatorType
     * @param orderVo
     * @return
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean deleteResource(Date now, String pin, int operatorType, OrderVo orderVo) {
        logger.info("deleteResource - begin,now:{},pin:{},operatorType:{},orderVo:{}", now, pin, operatorType, orderVo);
        Order oldDbOrderInBillingStatus = getOrder(pin, orderVo.getResourceId(),
                orderVo.getAppCode(), orderVo.getServiceCode());
        if (oldDbOrderInBillingStatus == null) {
            logger.warn("获取订单失败");
            logger.info("deleteResource - end,result:true");
            return true;
        }
        orderVo.setOrderMid(oldDbOrderInBillingStatus.getOrderMid());

        Order dbOrder = getOrderByOrderMid(orderVo.getOrderMid(), pin);
        if (dbOrder == null) {
            logger.warn("获取订单失败");
            logger.info("deleteResource - end,result:true");
            return true;
        }
        if (dbOrder.getStatus() != 1 && dbOrder.getStatus() != 2) {
            logger.info("processAggregateOrderDelete(): 发现未支付订单{}", dbOrder);
            if (dbOrder.getOpType() == 5) {
                logger.error("未支付订单状态为取消");
            }
            if (dbOrder.getStatus() != 0) {
                logger.error("当前计费状态（{}）的订单无法删除", dbOrder.getStatus());
                logger.info("deleteResource - end,result:false");
                return false;
            }
            if (dbOrder.getOpType() == 3) {
                logger.error("当前资源状态（更新中）不允许删除");
                logger.info("deleteResource - end,result:false");
                return false;
            }

            inValidAndLogicallyDeleteOrder(dbOrder);

            dbOrder = getOrderByOrderMid(orderVo.getOrderMid(), dbOrder.getPin());
            logger.debug("重新获取计费订单{}", dbOrder);
            if (dbOrder == null) {
                logger.warn("获取订单失败");
                logger.info("deleteResource - end,result:true");
                return true;
            }

            if (dbOrder.getStatus() != 1 && dbOrder.getStatus() != 2) {
                logger.error("当前计费状态（{}）的订单无法删除", dbOrder.getStatus());
                logger.info("deleteResource - end,result:false");
                return false;
            }
        }

        if (dbOrder.getIsDeleted() == 1) {
            logger.warn("已删除，不可重复删除");
            logger.info("deleteResource - end,result:true");
            return true;
        }

        Integer orderType = dbOrder.getOrderType();
        if (CommonUtils.isBillingByMonthsObsolete(orderType) || CommonUtils.isBillingByMonths(orderType)) {
            if (dbOrder.getEndTime() == null || dbOrder.getEndTime().getTime() >= new Date().getTime()) {
                logger.error("processOrder():command=delete,pin={},resourceId={},订单未过期，拒绝删除操作", dbOrder.getPin(), dbOrder.getResourceId());
                throw new BizException(503, "订单未过期，不可删除");
            }
            logger.info("processOrder():command=delete,用户自主删除过期包年包月订单资源");
            int status = deleteMonthlyOrder(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getRegion(), dbOrder.getResourceId(), dbOrder.getPin(), 0).getCode();
            if (status != 0) {
                logger.error("processAggregateOrderDelete(): delete error");
                throw new BizException(503, "processAggregateOrderDelete(): delete error");
            }
        } else {
            List<Order> dbOrders = new ArrayList<>();
            dbOrders.add(dbOrder);
            List<Order> orderList4Insert = buildNewOrders4Insert(dbOrders, 8, now);
            for (Order item : orderList4Insert) {
                item.setEndTime(now);
                item.setStatus(2);
                item.setIsDeleted(1);
                item.setOperatorType(operatorType);
                item.setOperatorName(pin);
                item.setUpdateTime(now);
            }
            List<Order> orderList4Update = buildOldOrders4Update(orderList4Insert, 8, now);
            try {
                orderMapper.insertSelective(orderList4Insert.get(0));
                orderMapper.updateByPrimaryKeySelective(orderList4Update.get(0));

            } catch (Exception e) {
                logger.error("插入订单删除记录失败", e);
                throw new BizException(504, "执行删除时失败");
            }

            if (operatorType == -1) {
                logger.info("deleteResource - end,result:true");
                return true;
            }
            if (orderType == 5) {
                logger.info("deleteResource - end,result:true");
                return true;
            }
            dbOrder = orderList4Insert.get(0);
            dbOrder.setBillingFormula(dbOrder.getFormula());
            dbOrder.setSnapshot(dbOrder.getPriceSnapshot());
            generatePreConfigBill(dbOrder, now, 1, operatorType, false);

            AeState oa = getAeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(), dbOrder.getRegion());
            int prevState = oa == null ? 1 : oa.getState();
            if (prevState != 3) {
                Map<String, Date> billTimeBucket = new HashMap<>(2);

                Discount discount = billService.getDiscount(dbOrder.getPin(), dbOrder.getAppCode(),
                        dbOrder.getServiceCode(), dbOrder.getOrderType(), dbOrder.getRegion());

                Order newOrder = new Order();
                BeanUtils.copyProperties(dbOrder, newOrder);

                int opStatus = 2;
                if (operatorType == 1) {
                    opStatus = 1;
                }

                // 补出从上一账单截止（或ae状态时间）到now的账单
                Bill lastBill = billService.getLastBillByGuid(dbOrder.getGuid());
                if (lastBill == null) {
                    logger.error("无法获取前序订单");
                    throw new BizException("无法获取前序订单");
                }

                if (lastBill.getBillEnd().after(now)) {
                    logger.warn("最新账单截止时间（{}）晚于当前时间（{}），不再生成账单", lastBill.getBillEnd(), now);
                } else {
                    Date aeTime = null;
                    if (prevState == 1
                                || prevState == 0
                                || prevState == 2
                                || prevState == 7) {
                        if (oa != null) {
                            aeTime = oa.getStateTime();
                        }
                    }

                    Date starTime = null;
                    if (aeTime != null) {
                        if (lastBill.getBillEnd().getTime() > aeTime.getTime()) {
                            starTime = lastBill.getBillEnd();
                        } else {
                            starTime = aeTime;
                        }
                    } else {
                        starTime = lastBill.getBillEnd();
                    }


                    starTime = new Date(starTime.getTime() + 1000L);
                    newOrder.setStartTime(starTime);
                    newOrder.setEndTime(now);

                    billTimeBucket.put("startTime", starTime);
                    billTimeBucket.put("endTime", now);
                    setPriceSnapshotPolicy(Arrays.asList(newOrder), 1);

                    long billId = billService.generateBill(newOrder, billTimeBucket, now, false, discount, opStatus);
                    if (billId <= 0) {
                        logger.error("生成账单失败");
                        throw new BizException(506, "生成账单失败");
                    }
                }
            }

            oa = getAeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(), dbOrder.getRegion());
            prevState = oa == null ? 1 : oa.getState();
            long prevStateId = oa == null ? 0L : oa.getId();
            int newState = 4;
            if (prevState == 1) {
                newState = 6;
            }
            AeState newAe = new AeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(),
                    dbOrder.getRegion(), dbOrder.getPin(), dbOrder.getId(),
                    newState, new Date(), operatorType, 0L, prevStateId);
            aeStateMapper.add(newAe);
        }

        logger.info("deleteResource - end,result:true");
        return true;
    }


    /**
     * 多服务批量配置预占款
     *
     * @param protocals
     */
    @Override
    @Transactional
    public void batchPreDeduct(List<OccupiedProtocal> protocals) {
        logger.info("batchPreDeduct - begin ,protocals:{}", protocals);
        List<String> guids = new ArrayList<>();
        for (OccupiedProtocal item : protocals) {
            guids.add(item.getGuid());
        }
        processAggregateOrderResourceBuilding(protocals.get(0).getPin(), guids);

        logger.info("batchPreDeduct batchPreOccupied params,protocals:{}", protocals);
        OccupiedResultVo ucResult = userCenterService.batchPreOccupied(protocals);
        if (ucResult == null) {
            logger.error("调用userCenterService.batchPreOccupied返回结果为null");
            throw new BizException(500, "调用用户中心失败-网络错误");
        }
        logger.info("调用userCenterService.batchPreOccupied结果OccupiedResultVo：{}", ucResult.toString());
        if (ucResult.getStatus() != 1) {
            throw new BizException(ucResult.getStatus(), "占款失败");
        }
        logger.info("batchPreDeduct - end ");
    }

    /**
     * 多服务批量取消预占款
     *
     * @param orders
     * @param now
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void batchDiscardPreDeduction(List<OrderVo> orders, Date now) {
        logger.info("batchDiscardPreDeduction - begin, orders:{}, now:{}", orders, now);
        processAggregateOrderChargeFailed(orders, now);
        for (OrderVo item : orders) {
            logger.info("discardOccupied:{}", item);
            boolean tempResult = userCenterService.discardOccupied(item.getGuid(), item.getAppCode(), item.getServiceCode(), item.getPin());
            logger.info("userCenterService.discardOccupied:{}", tempResult);
            if (!tempResult) {
                logger.error("取消预占款失败");
                throw new BizException(503, "取消预占款失败");
            }
        }
        logger.info("batchDiscardPreDeduction - end");
    }

}
