package com.taltevik.billing.service;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.fs.Pagination;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

    @Override
    @Transactional
    public void processAggregateOrderModifyActualFee(String mId, BigDecimal actualFee, String operatorName, String remark) {
        logger.info("processAggregateOrderModifyActualFee():mId=>{},actualFee=>{},operatorName=>{},remark=>{}", mId, actualFee, operatorName, remark);

        /**
         * 判断计费类型是否允许改价（按月付费）
         * 判断付费周期orderType是否支持改价
         */
        Date now = new Date();
        //查找待支付订单
        OrderExample example = new OrderExample();
        example.createCriteria().andOrderMidEqualTo(mId)
                .andSplitTypeIn(CommonUtils.getConfirmedSplitTypes())
                .andIsValidEqualTo(1)
                .andOpTypeIn(CommonUtils.getOpTypesOfUnPaid())
                .andLogicallyDeletedEqualTo(0);
        List<Order> dbOrderList = orderMapper.selectByExample(example);
        if (dbOrderList == null || dbOrderList.size() != 1) {
            logger.error("找不到待支付订单");
            throw new BizException(501, "找不到待支付订单");
        }
        Order dbOrder = dbOrderList.get(0);

        //检查待支付订单是否允许改价
        if (!CommonUtils.isBillingByMonths(dbOrder.getOrderType())) {
            logger.error("该计费周期类型{}的订单不支持改价", dbOrder.getOrderType());
            throw new BizException(505, "该计费周期类型的订单不支持改价");
        }
        if (dbOrder.getStatus().intValue() != 0) {
            logger.error("该计费账单状态{}的订单不支持改价", dbOrder.getStatus());
            throw new BizException(506, "该计费账单状态的订单不支持改价");
        }
        //订单是普通订单
        if (dbOrder.getSplitType() == Constant.ORDER_SPLIT_TYPE_COMMON) {
            Order newOrder = new Order();
            BeanUtils.copyProperties(dbOrder, newOrder);
            newOrder.setId(null);
            newOrder.setActualFee(actualFee);
            newOrder.setIsActualFeeModified(1);
            newOrder.setCreateTime(dbOrder.getCreateTime());
            newOrder.setUpdateTime(now);
            newOrder.setOpType(2);
            newOrder.setOpComment(remark);
            newOrder.setPreviousId(dbOrder.getId());
            newOrder.setOperatorType(1);
            newOrder.setOperatorName(operatorName);

            int insertRows = orderMapper.insert(newOrder);
            if (insertRows != 1) {//更新失败，应该抛出异常回滚
                logger.error("插入更新的订单信息失败");
                throw new BizException(504, "插入更新的订单信息失败");
            }

            //更新操作
            Order updateRecord = new Order();
            updateRecord.setId(dbOrder.getId());
            updateRecord.setIsValid(0);
            int updateRows = orderMapper.updateByPrimaryKeySelective(updateRecord);
            if (updateRows != 1) {
                logger.error("更新原订单信息失败");
                throw new BizException(504, "更新原订单信息失败");
            }
        } else if (dbOrder.getSplitType() == Constant.ORDER_SPLIT_TYPE_AGGREGATE) {//订单是大订单
            //查找子订单列表,不用分页，应当包含所有的子订单
            OrderExample subOrderExample = new OrderExample();
            subOrderExample.createCriteria().andRequestIdEqualTo(dbOrder.getRequestId())
                    .andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_SUB)
                    .andIsValidEqualTo(1)
                    .andLogicallyDeletedEqualTo(0);
            List<Order> dbSubOrders = orderMapper.selectByExample(subOrderExample);
            if (dbSubOrders == null || dbSubOrders.size() < 2) {
                logger.error("获取子订单列表错误");
                throw new BizException(503, "获取子订单列表错误");
            }
            logger.debug("待改价子订单{}个=>", dbSubOrders.size(), dbSubOrders);

            //更新数据库，生成新的大订单和子订单，并赋值新的状态类型
            //原订单随后置为无效
            Order newAggregateOrder = new Order();
            BeanUtils.copyProperties(dbOrder, newAggregateOrder);
            newAggregateOrder.setId(null);
            newAggregateOrder.setActualFee(actualFee);
            newAggregateOrder.setIsActualFeeModified(1);//标记是否改价
            newAggregateOrder.setCreateTime(now);
            newAggregateOrder.setUpdateTime(now);
            newAggregateOrder.setOpType(2);
            newAggregateOrder.setOpComment(remark);
            newAggregateOrder.setPreviousId(dbOrder.getId());
            newAggregateOrder.setOperatorType(1);//设置操作人类型
            newAggregateOrder.setOperatorName(operatorName);

            List<Order> newSubOrders = splitPrice(newAggregateOrder.getActualFee(), Collections.unmodifiableList(dbSubOrders));
            for (Order item : newSubOrders) {
                item.setIsActualFeeModified(1);//标记是否改价
                item.setOpType(2);
                item.setCreateTime(now);
                item.setUpdateTime(now);
                item.setOpComment(remark);
                item.setOperatorType(1);//设置操作人类型
                item.setOperatorName(operatorName);
            }

            List<Order> newOrders = new ArrayList<Order>();
            newOrders.add(newAggregateOrder);
            newOrders.addAll(newSubOrders);
            //batchInsert
            int insertRows = orderMapper.batchInsert(newOrders);
            if (insertRows != 1 + dbSubOrders.size()) {//更新失败，应该抛出异常回滚
                logger.error("插入更新的订单信息失败");
                throw new BizException(504, "插入更新的订单信息失败");
            }
            //update old orders.
            List<Order> updateRecords = buildOldOrders4Update(newOrders, 2, now);
            //inValidOrderByIds
            try {
                this.inValidOrderByIds(updateRecords);
            } catch (Exception e) {
                logger.error("更新原订单信息失败", e);
                throw new BizException(504, "更新原订单信息失败");
            }

        } else {
            logger.error("订单 splitType不合法", dbOrder.getId());
            throw new BizException(502, "订单" + dbOrder.getId() + "splitType不合法");
        }
    }

    /***
     * 根据 id更新订单 是否有效字段
     * @param updateRecords 待置为无效的订单
     * @return 实际更新的记录数
     */
    @Transactional
    public int inValidOrderByIds(List<Order> updateRecords) {
        OrderExample updateOrderExample = new OrderExample();
        List<Long> ids = new ArrayList<Long>();

        if (updateRecords == null || updateRecords.size() == 0) {
            //do nothing
        } else {
            for (Order orderItem : updateRecords) {
                ids.add(orderItem.getId());
            }
        }
        updateOrderExample.createCriteria().andIdIn(ids).andIsValidEqualTo(1);//必须为有效的订单

        Order record = new Order();
        record.setIsValid(0);
        return orderMapper.updateByExampleSelective(record, updateOrderExample);
    }

    private List<Order> splitPrice(BigDecimal payFee, List<Order> orders) {
        if (payFee.compareTo(BigDecimal.ZERO) < 0) {
            return null;
        }

        List<Order> result = new ArrayList<Order>();
        BigDecimal totalFee = BigDecimal.ZERO;
        String PKG_TOTAL_FEE = "ptp";
        String PKG_ACTUAL_FEE = "paf";
        String PKG_SUB_ORDERS = "pso";

        Map<String, Map<String, Object>> packages = new HashMap<>();

        for (Order order : orders) {
            if (packages.get(order.getTaskId()) == null) {
                Map<String, Object> pkg = new HashMap<>();
                pkg.put(PKG_TOTAL_FEE, BigDecimal.ZERO);
                pkg.put(PKG_SUB_ORDERS, new ArrayList<Order>());
                pkg.put(PKG_ACTUAL_FEE, BigDecimal.ZERO);
                packages.put(order.getTaskId(), pkg);
            }
            Map<String, Object> pkg = packages.get(order.getTaskId());
            pkg.put(PKG_TOTAL_FEE, order.getTotalFee().add((BigDecimal) pkg.get(PKG_TOTAL_FEE)));
            Order item = new Order();
            ((List<Order>) pkg.get(PKG_SUB_ORDERS)).add(item);
            BeanUtils.copyProperties(order, item);
            item.setId(null);
            item.setActualFee(BigDecimal.ZERO);
            item.setPreviousId(order.getId());
            result.add(item);
            totalFee = totalFee.add(item.getTotalFee());
        }

        BigDecimal pkgOffset = payFee;
        String lastPkg = null;
        for (String pkgId : packages.keySet()) {
            lastPkg = pkgId;
            Map<String, Object> pkg = packages.get(pkgId);
            BigDecimal pkgTotalFee = (BigDecimal) pkg.get(PKG_TOTAL_FEE);
            if (pkgTotalFee.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            BigDecimal rate = pkgTotalFee.divide(totalFee, 4, RoundingMode.FLOOR);
            BigDecimal actualFee = payFee.multiply(rate).setScale(2, RoundingMode.FLOOR);
            pkg.put(PKG_ACTUAL_FEE, actualFee);
            pkgOffset = pkgOffset.subtract(actualFee);
        }
        if (pkgOffset.compareTo(BigDecimal.ZERO) > 0) {
            packages.get(lastPkg).put(PKG_ACTUAL_FEE, ((BigDecimal) packages.get(lastPkg).get(PKG_ACTUAL_FEE)).add(pkgOffset));
        }

        for (String pkgId : packages.keySet()) {
            Map<String, Object> pkg = packages.get(pkgId);
            BigDecimal pkgActualFee = (BigDecimal) pkg.get(PKG_ACTUAL_FEE);
            BigDecimal pkgTotalFee = (BigDecimal) pkg.get(PKG_TOTAL_FEE);
            BigDecimal feeOffset = pkgActualFee;
            if (pkgActualFee.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Order lastOrder = null;
            for (Order item : (List<Order>) pkg.get(PKG_SUB_ORDERS)) {
                lastOrder = item;
                BigDecimal rate = item.getTotalFee().divide(pkgTotalFee, 4, RoundingMode.FLOOR);
                BigDecimal actualFee = pkgActualFee.multiply(rate).setScale(2, RoundingMode.FLOOR);
                item.setActualFee(actualFee);
                feeOffset = feeOffset.subtract(actualFee);
            }
            if (feeOffset.compareTo(BigDecimal.ZERO) > 0) {
                lastOrder.setActualFee(lastOrder.getActualFee().add(feeOffset));
            }
        }
        return result;
    }

    @Override
    public List<Order> getOrderLogList(String operatorName, String pin, Integer opType, Date startTime, Date endTime, Pagination pagination) {
        logger.info("getOrderLogList - begin, operatorName:{}, pin:{}, opType:{}, startTime:{}, endTime:{}, pagination:{}", operatorName, pin, opType, startTime, endTime, pagination);
        OrderExample example = buildOrderLogExample(operatorName, pin, opType, startTime, endTime);
        // 日志查询通过主键降序来完成
        example.setOrderByClause("id desc");
        example.setPagination(pagination);
        List<Order> list = orderMapper.selectByExample(example);

        logger.info("getOrderLogList - end, list:{}", list);
        return list;
    }

    private OrderExample buildOrderLogExample(String operatorName, String pin, Integer opType, Date startTime, Date endTime) {
        OrderExample example = new OrderExample();
        example.createCriteria().andOpTypeEqualTo(opType);

        if (!StringUtils.isEmpty(operatorName)) {
            example.getOredCriteria().get(0).andOperatorNameEqualTo(operatorName);
        }

        if (!StringUtils.isEmpty(pin)) {
            example.getOredCriteria().get(0).andPinEqualTo(pin);
        }

        if (startTime != null) {
            example.getOredCriteria().get(0).andCreateTimeGreaterThan(startTime);
        }

        if (endTime != null) {
            example.getOredCriteria().get(0).andCreateTimeLessThan(endTime);
        }

        return example;
    }

    @Override
    public int getOrderLogCount(String operatorName, String pin, Integer opType, Date startTime, Date endTime) {
        logger.info("getOrderLogCount - begin, operatorName:{}, pin:{}, opType:{}, startTime:{}, endTime:{}", operatorName, pin, opType, startTime, endTime);
        OrderExample example = buildOrderLogExample(operatorName, pin, opType, startTime, endTime);
        int result = orderMapper.countByExample(example);
        logger.info("getOrderLogCount - end, result:{}", result);
        return result;
    }

    @Override
    public void processAggregateOrderResourceBuilding(String pin, List<String> guids) {
        logger.info("processAggregateOrderResourceBuilding() - begin, pin=>{},guids=>{}", pin, guids);
        Integer opType = 3;
        for (int times = 2; times != 0; ) {
            //select the orders;
            OrderExample example = new OrderExample();
            example.createCriteria().andGuidIn(guids).andPinEqualTo(pin)
                    .andIsValidEqualTo(1)
                    .andLogicallyDeletedEqualTo(0);//当前可用的子订单
            List<Order> subOrders = orderMapper.selectByExample(example);
            if (subOrders == null || subOrders.size() == 0) {
                logger.error("get order failed");//数据不存在
                throw new BizException(501, "获取订单失败");
            } else {
                Order dbOrder = subOrders.get(0);
                if (dbOrder.getOpType() == opType) {
                    logger.info("当前订单状态已处于{}，无需变更，作为成功返回", opType);
                    return;
                }
                List<Order> ordersAll = new ArrayList<>();
                ordersAll.addAll(subOrders);
                logger.info("processAggregateOrderResourceBuilding() - ordersAll:{}", ordersAll);
                //更新父订单状态（仅首次尝试时）
                if (times != 1 && dbOrder.getSplitType() == Constant.ORDER_SPLIT_TYPE_SUB) {//仅子订单具有父订单记录
                    // 更新父订单状态
                    // 1.首先获取对应的父订单
                    OrderExample mainExample = new OrderExample();
                    mainExample.createCriteria().andPinEqualTo(pin)
                            .andRequestIdEqualTo(dbOrder.getRequestId())
                            .andIsValidEqualTo(1)
                            .andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_AGGREGATE);
                    List<Order> orders = orderMapper.selectByExample(mainExample);
                    if (orders == null || orders.size() == 0) {
                        logger.error("获取大订单失败");
                        throw new BizException(567, "获取大订单失败");
                    }
                    Order mainOrder = orders.get(0);
                    //仅未支付的父订单一同更新
                    if (CommonUtils.getOpTypesOfUnPaid().contains(mainOrder.getOpType())) {
                        ordersAll.add(mainOrder);
                    }
                }
                try {
                    logger.info("processAggregateOrderResourceBuilding() - updateOpType params pin:{},opType:{},ordersAll:{}", pin, opType, ordersAll);
                    ((OrderService) AopContext.currentProxy()).updateOpType(pin, opType, ordersAll, new Date());
                    logger.info("processAggregateOrderResourceBuilding - end");
                    return;
                } catch (RuntimeException e) {
                    times--;
                    logger.info("更新状态失败，还可重试{}次", times);
                }
            }
        }
        logger.error("更新状态失败");
        throw new BizException("更新状态失败");
    }

    @Override
    @Transactional(propagation = Propagation.NESTED)
    public void updateOpType(String pin, Integer opType, List<Order> orders, Date now) {
        logger.info("updateOpType - begin,pin:{}, opType:{}, orders:{}, now:{}", pin, opType, orders, now);
        //收集订单的 guid
        List<String> guids = new ArrayList<>();
        for (Order item : orders) {
            if (!StringUtils.isEmpty(item.getGuid())) {
                guids.add(item.getGuid());
            }
        }
        // 检查这些资源不存在冲突的操作类型
        List<Integer> opTypes = new ArrayList<>();
        if (guids != null && guids.size() != 0) {
            if (opType.intValue() == 3) {
                opTypes.add(4);
                checkNotExistOpType(pin, guids, opTypes);
            } else if (opType.intValue() == 5) {
                opTypes.add(3);
                checkNotExistOpType(pin, guids, opTypes);
            } else if (opType.intValue() == 9) {
                opTypes.add(4);
                checkNotExistOpType(pin, guids, opTypes);
            }
        }

        // 1.添加新订单
        List<Order> orders4Insert = buildNewOrders4Insert(Collections.unmodifiableList(orders), opType, now);
        if (null == orders4Insert || orders4Insert.size() <= 0) {
            logger.error("待插入的订单列表不能为空");
            throw new BizException(511, "待插入的订单列表不能为空");
        } else {
            for (Order item : orders4Insert) {
                item.setOperatorName(pin);
                item.setOperatorType(0);
            }
            orderMapper.batchInsert(orders4Insert);
        }
        // 2.更新原订单有效标志位为0
        List<Order> orders4Update = buildOldOrders4Update(Collections.unmodifiableList(orders4Insert), opType, now);
        if (null == orders4Update || orders4Update.size() <= 0) {
            logger.error("待更新的订单列表不能为空");
            throw new BizException(511, "待更新的订单列表不能为空");
        }
        int updateRows = this.inValidOrderByIds(orders4Update);
        if (updateRows != orders4Update.size()) {
            logger.error("inValidOrderByIds实际更新数量{}与预期{}不符，子事务将回滚", updateRows, orders4Update.size());
            throw new BizException(511, "数据更新失败");
        }
        logger.info("inValidOrderByIds：更新记录数量{}", updateRows);
        logger.info("updateOpType - end ");
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @Override
    public void processAggregateOrderCharge(List<OrderVo> orders, Date now) {
        logger.info("processAggregateOrderCharge - begin, orders:{}", orders);
        /**
         * 处理资源构建失败的订单
         */
        Iterator<OrderVo> it = orders.iterator();
        List<OrderVo> failedOrders = new ArrayList<>();
        while (it.hasNext()) {
            OrderVo item = it.next();
            if (item.getIsResouceBuildSuccess() != null && !item.getIsResouceBuildSuccess()) {
                failedOrders.add(item);
                it.remove();
            }
        }
        //try 撤销预扣费
        if (failedOrders != null && failedOrders.size() != 0) {
            try {
                logger.info("processAggregateOrderCharge - batchDiscardPreDeduction, failedOrders:{}", failedOrders);
                batchDiscardPreDeduction(failedOrders, now);
            } catch (Exception e) {
                logger.error("处理失败订单：失败，e=>{}", e);
                logger.error("需要人工介入处理");
            }
        }
        //process success orders
        if (orders == null || orders.size() == 0) {
            // skip
        } else {
            logger.info("processAggregateOrderCharge - processAggregateOrderChargeSucceed params, orders:{}", orders);
            ((OrderService) AopContext.currentProxy()).processAggregateOrderChargeSucceed(orders, now);
            logger.info("processAggregateOrderCharge - end ");
        }
    }

}
