package com.taltevik.billing.service;
import com.google.common.collect.Lists;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.ArrearNotice;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.mapper.AeStateMapper;
import com.taltevik.billing.mapper.ArrearNoticeMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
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
    @Autowired(required = false)
    private ArrearNoticeMapper arrearNoticeMapper;
    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @Override
    public List<Order> getAllOrderListByParametes(String pin, String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAllOrderListByParametes begin,pin:{},appCode:{},serviceCode:{},resourceId:{},region:{}",
                pin, appCode, serviceCode, resourceId, region);
        List<Order> result = null;
        Map<String, Object> params = new HashedMap();
        if (!StringUtils.isEmpty(pin)) {
            params.put("pin", pin);
        }
        if (!StringUtils.isEmpty(appCode)) {
            params.put("appCode", appCode);
        }
        if (!StringUtils.isEmpty(serviceCode)) {
            params.put("serviceCode", serviceCode);
        }
        if (!StringUtils.isEmpty(resourceId)) {
            params.put("resourceId", resourceId);
        }
        if (!StringUtils.isEmpty(region)) {
            params.put("region", region);
        }
        try {
            Integer totals = orderMapper.countAllOrderByParameters(params);
            if (totals < 1) {
                logger.info("getAllOrderListByParametes - no records found");
                return result;
            }
            result = orderMapper.getAllOrderByParameters(params);
        } catch (Exception e) {
            logger.error("getAllOrderListByParametes - error", e);
        }
        logger.info("getAllOrderListByParametes - end,result:{}", result);
        return result;
    }

    @Override
    public boolean batchUpdateOrderResourceId(List<Order> updateOrderList) {
        logger.info("batchUpdateOrderResourceId - begin,updateOrderList:{}", updateOrderList);
        Integer resullt = -1;
        if (updateOrderList.size() < 1) {
            logger.info("batchUpdateOrderResourceId - end,result:true");
            return true;
        }
        try {
            resullt = orderMapper.batchUpdateResourceId(updateOrderList);
        } catch (Exception e) {
            logger.error("batchUpdateOrderResourceId - error", e);
            return false;
        }
        logger.info("batchUpdateOrderResourceId - end,result:{}", resullt);
        return resullt != -1;
    }

    @Override
    public List<AeState> getAllAeStateByParametes(String pin, String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAllAeStateByParametes - begin,pin={},appCode={},serviceCode={},resourceId={},region={}", pin, appCode, serviceCode, resourceId, region);
        List<AeState> result = null;
        Map<String, Object> params = new HashedMap();
        if (!StringUtils.isEmpty(pin)) {
            params.put("pin", pin);
        }
        if (!StringUtils.isEmpty(appCode)) {
            params.put("appCode", appCode);
        }
        if (!StringUtils.isEmpty(serviceCode)) {
            params.put("serviceCode", serviceCode);
        }
        if (!StringUtils.isEmpty(resourceId)) {
            params.put("resourceId", resourceId);
        }
        if (!StringUtils.isEmpty(region)) {
            params.put("region", region);
        }
        try {
            Integer totals = aeStateMapper.countAllAeStatesByParameters(params);

            if (totals < 1) {
                logger.info("getAllAeStateByParametes - end,reslut:{}", result);
                return result;
            }
            result = aeStateMapper.getAllAeStatesByParameters(params);
        } catch (Exception e) {
            logger.error("getAllAeStateByParametes - error", e);
        }
        logger.info("getAllAeStateByParametes - end,result:{}", result);
        return result;
    }

    @Override
    public boolean batchUpdateAeStateResourceId(List<AeState> updateAeStateList) {
        logger.info("batchUpdateAeStateResourceId - begin,updateAeStateList:{}", updateAeStateList);
        Integer resullt = -1;
        if (updateAeStateList.size() < 1) {
            logger.info("batchUpdateAeStateResourceId - end,result:true");
            return true;
        }
        try {
            aeStateMapper.batchUpdateResourceId(updateAeStateList);
        } catch (Exception e) {
            logger.error("batchUpdateAeStateResourceId - error", e);
            return false;
        }
        logger.info("batchUpdateAeStateResourceId - end,result:{}", resullt);
        return resullt != -1;
    }

    @Override
    public List<ArrearNotice> getAllArrearNoticeByParametes(String pin, String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAllArrearNoticeByParametes begin,pin:{},appCode:{},serviceCode:{},resourceId:{},region:{}",
                pin, appCode, serviceCode, resourceId, region);
        List<ArrearNotice> result = null;
        Map<String, Object> params = new HashedMap();
        if (!StringUtils.isEmpty(pin)) {
            params.put("pin", pin);
        }
        if (!StringUtils.isEmpty(appCode)) {
            params.put("appCode", appCode);
        }
        if (!StringUtils.isEmpty(serviceCode)) {
            params.put("serviceCode", serviceCode);
        }
        if (!StringUtils.isEmpty(resourceId)) {
            params.put("resourceId", resourceId);
        }
        if (!StringUtils.isEmpty(region)) {
            params.put("region", region);
        }
        try {
            Integer totals = arrearNoticeMapper.countAllArrearNoticeByParameters(params);
            if (totals < 1) {
                logger.info("getAllArrearNoticeByParametes - end ,no records found,result:{}", result);
                return result;
            }
            result = arrearNoticeMapper.getAllArrearNoticeByParameters(params);
        } catch (Exception e) {
            logger.error("getAllArrearNoticeByParametes - error", e);
        }
        logger.info("getAllAeStateByParametes - end,result:{}", result);
        return result;
    }

    @Override
    public boolean batchUpdateArrearNoticeResourceId(List<ArrearNotice> updateArrearNoticeList) {
        logger.info("batchUpdateArrearNoticeResourceId - begin,updateArrearNoticeList:{}", updateArrearNoticeList);
        Integer resullt = -1;
        if (updateArrearNoticeList.size() < 1) {
            return true;
        }
        try {
            arrearNoticeMapper.batchUpdateResourceId(updateArrearNoticeList);
        } catch (Exception e) {
            logger.error("batchUpdateArrearNoticeResourceId - error", e);
            return false;
        }
        logger.info("batchUpdateArrearNoticeResourceId - end,result:{}", resullt);
        return resullt != -1;
    }

    private Map<Long, Order> processPreOrder(Date now, Map<String, Order> mappingOrderMidAndPreOrder, int opTypeOfCreate, List<Long> preIds) {
        Integer orderTypeOfPreOrder = null;
        for (String mid : mappingOrderMidAndPreOrder.keySet()) {
            Order item = mappingOrderMidAndPreOrder.get(mid);
            orderTypeOfPreOrder = item.getOrderType();
        }
        Map<Long, Order> effctOldOrders = new HashMap<>();
        logger.debug("检测到存在老订单");
        if (CommonUtils.isBillingByConfig(orderTypeOfPreOrder)) { //旧订单是配置计费类型的情况
            Map<Long, Order> expiredOrders = new HashMap<>();
            for (Order item : mappingOrderMidAndPreOrder.values()) {
                if (item.getEndTime() != null && now.getTime() >= item.getEndTime().getTime()) { //该旧订单已经过期
                    expiredOrders.put(item.getId(), item);
                } else { //未过期需要结算尾款
                    item.setEndTime(now); //服务截止时间设为当前时间
                    effctOldOrders.put(item.getId(), item);
                }
            }
            if (effctOldOrders.size() != 0) { //仅为未过期的老订单执行尾款结算
                OrderExample inValidOrderExample = new OrderExample();
                inValidOrderExample.createCriteria().andIdIn(new ArrayList<Long>(effctOldOrders.keySet()));
                Order record = new Order();
                record.setEndTime(now);
                record.setIsValid(0);
                //依据创建操作类型更新老订单的状态
                if (opTypeOfCreate == 7) {
                    record.setStatus(4);
                } else if (opTypeOfCreate == 6) {
                    record.setStatus(3);
                }
                int updateRows = orderMapper.updateByExampleSelective(record, inValidOrderExample);
                if (updateRows != effctOldOrders.size()) {
                    logger.error("更新老订单状态失败");
                    throw new BizException(521, "更新老订单状态失败");
                }
                //生成尾款账单
                Date settlementDate = now;
                Map<String, Integer> mappingOrderMidAndBillOpType = new HashMap<>();
                for (Order item : effctOldOrders.values()) {
                    mappingOrderMidAndBillOpType.put(item.getOrderMid(), Constant.BILL_OP_TYPE_END_BILL);
                }
                boolean needEndBill = false;
                for (Order item : effctOldOrders.values()) {
                    generatePreConfigBill(item, settlementDate, 0, -1, true);
                    //仅在操作类型为7且距订单开始超过1天时需要尾款账单
                    if (now.getTime() - item.getStartTime().getTime() <= TimeUnit.DAYS.toMillis(1) || opTypeOfCreate != 7) {
                        continue;
                    }
                    needEndBill = true;
                }
                if (needEndBill) {
                    logger.info("生成24小时之后的尾款账单");
                    Date settlementDateForEndBill = new Date(settlementDate.getTime() - 1000L);
                    setPriceSnapshotPolicy(new ArrayList<>(effctOldOrders.values()), 1);
                    billService.batchGenerateBill(new ArrayList<>(effctOldOrders.values()), settlementDate, 3, null, mappingOrderMidAndBillOpType, 2, 0); //生成尾款账单
                }
            }
            if (expiredOrders.size() != 0) { //已经过期的旧订单仅修改生效标记和状态
                OrderExample inValidOrderExample = new OrderExample();
                inValidOrderExample.createCriteria().andIdIn(new ArrayList<Long>(expiredOrders.keySet()));
                Order record = new Order();
                record.setIsValid(0);
                //依据创建操作类型更新老订单的状态
                if (opTypeOfCreate == 7) {
                    record.setStatus(4);
                } else if (opTypeOfCreate == 6) {
                    record.setStatus(3);
                }
                int updateRows = orderMapper.updateByExampleSelective(record, inValidOrderExample);
                if (updateRows != expiredOrders.size()) {
                    logger.error("更新老订单状态失败");
                    throw new BizException(518, "更新老订单状态失败");
                }
            }
        } else if (CommonUtils.isBillingByMonthsX(orderTypeOfPreOrder)) {
            processPreMonthOrder4Charge(opTypeOfCreate, preIds);
        } else { //其他类型不支持
            logger.error("订单计费周期类型非法");
            throw new BizException(519, "订单计费周期类型非法");
        }
        return effctOldOrders;
    }

    private Map<String, Order> getPreOrders(List<String> guids) {
        int size = guids.size();
        List<Order> orderLogsOfCreate = new ArrayList<>();
        for (String guid : guids) {
            List<Order> orders1 = orderMapper.getLastOrderInCreateOpTypeByGuids(Lists.newArrayList(guid));
            if (orders1 != null && orders1.size() != 0) {
                orderLogsOfCreate.addAll(orders1);
            }
        }
        if (orderLogsOfCreate == null || orderLogsOfCreate.size() != size) {
            logger.error("获取订单创建记录失败");
            throw new BizException(514, "获取订单创建记录失败");
        }
        int opTypeOfCreate = orderLogsOfCreate.get(0).getOpType();
        List<Long> preIds = null;
        Map<String, Order> mappingOrderMidAndPreOrder = new HashMap<>();
        if (opTypeOfCreate == 6 || opTypeOfCreate == 7) {
            preIds = new ArrayList<>();
            for (Order item : orderLogsOfCreate) {
                preIds.add(item.getPreviousId());
            }
            if (preIds == null || preIds.size() != size) {
                logger.error("获取当前订单（续费、升降配订单）的老订单失败");
                throw new BizException(516, "获取老订单失败");
            }
            OrderExample preOrderListExample = new OrderExample();
            preOrderListExample.createCriteria().andIdIn(preIds);
            List<Order> preOrderList = orderMapper.selectByExample(preOrderListExample);
            if (preOrderList == null || preOrderList.size() != size) {
                logger.error("获取当前订单（续费、升降配订单）的老订单失败");
                throw new BizException(517, "获取老订单失败");
            }
            for (Order item : preOrderList) {
                mappingOrderMidAndPreOrder.put(item.getOrderMid(), item);
                logger.debug("前序订单订单计费周期类型为{}", item.getOrderType());
                if (!CommonUtils.isBillingByConfig(item.getOrderType()) &&
                        !CommonUtils.isBillingByMonthsX(item.getOrderType())
                        ) { //前序订单须为配置计费或按月计费类型
                    logger.error("前序订单订单计费周期类型（orderType={}）不合法", item.getOrderType());
                    throw new BizException(515, "前序订单订单计费周期类型不合法");
                }
            }
        }
        return mappingOrderMidAndPreOrder;
    }

    private void deductEndBill4Charge(Map<Long, Order> effctOldOrders) {
        try {
            List<Bill> preConfigOrderEndBill = billService.getLastBillByOrderIds(new ArrayList<Long>(effctOldOrders.keySet()), 2);
            if (preConfigOrderEndBill == null || preConfigOrderEndBill.size() == 0) {
                return;
            }
            billService.batchDeductFromUC4BillsAsync(preConfigOrderEndBill, effctOldOrders, 2);
        } catch (Exception e) {
            logger.info("扣除尾款失败", e);
        }
    }

    private void processPreMonthOrder4Charge(int opTypeOfCreate, List<Long> preIds) {
        OrderExample inValidMonthOrderExample = new OrderExample();
        inValidMonthOrderExample.createCriteria().andIdIn(preIds);
        Order record = new Order();
        record.setIsValid(0);
        //依据创建操作类型更新老订单的状态
        if (opTypeOfCreate == 7) {
            record.setStatus(4);
        } else if (opTypeOfCreate == 6) {
            record.setStatus(3);
        }
        int updateRows = orderMapper.updateByExampleSelective(record, inValidMonthOrderExample);
        if (updateRows != preIds.size()) {
            logger.error("更新老订单状态失败");
            throw new BizException(518, "更新老订单状态失败");
        }
    }

    @Transactional(isolation = Isolation.READ_COMMITTED, propagation= Propagation.NESTED)
    @Override
    public void updateMainOrder(Date now, String pin, List<Order> orders2Charge) {
        logger.info("updateMainOrder - begin,now:{},pin:{},orders2Charge:{}", now, pin, orders2Charge);
        BigDecimal totalFee = getChargeFee(orders2Charge);
        List<Integer> opTypes = new ArrayList<>();
        opTypes.add(3);
        opTypes.add(4);
        String requestId = orders2Charge.get(0).getRequestId();
        // 更新主单
        OrderExample exampleMainOrder = new OrderExample();
        exampleMainOrder.createCriteria().andRequestIdEqualTo(requestId).andPinEqualTo(pin).andIsValidEqualTo(1).
                andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_AGGREGATE).andLogicallyDeletedEqualTo(0).andOpTypeIn(opTypes);
        List<Order> mainOrderList = orderMapper.selectByExample(exampleMainOrder);
        if (mainOrderList == null || mainOrderList.size() == 0) {
            logger.info("updateMainOrder - end");
            return;
        }
        List<Order> orders4Insert = buildNewOrders4Insert(Collections.unmodifiableList(mainOrderList), 4, now);
        for (Order item : orders4Insert) {
            item.setOperatorType(0);
            item.setOperatorName(pin);
            item.setActualPaidFee(item.getActualPaidFee().add(totalFee));
        }
        if (orders4Insert == null || orders4Insert.size() <= 0) {
            logger.error("待插入的订单列表不能为空");
            throw new BizException(511, "待插入的订单列表不能为空");
        }
        orderMapper.batchInsert(orders4Insert);
        List<Order> orders4Update = buildOldOrders4Update(Collections.unmodifiableList(orders4Insert),
                4,
                now
        );
        if (orders4Update == null || orders4Update.size() <= 0) {
            logger.error("待更新的订单列表不能为空");
            throw new BizException(511, "待更新的订单列表不能为空");
        }
        int rows = inValidOrderByIds(orders4Update);
        if (rows != 1) {
            logger.error("预期更新数量->1，实际更新订单数量->{}", rows);
            throw new BizException(511, "更新失败");
        }
        logger.info("updateMainOrder - end");
    }

    @Override
    public boolean guidInUse(List<String> guids) {
        logger.info("guidInUse - begin,guids:{}", guids);
        if (guids == null || guids.size() == 0) {
            logger.info("guidInUse - end,result:false");
            return false;
        }
        OrderExample example = new OrderExample();
        example.createCriteria().andGuidIn(guids);
        int count = orderMapper.countByExample(example);
        logger.info("guidInUse - end,result:{}", count);
        return count != 0;
    }

    private BigDecimal getChargeFee(List<Order> orders2Charge) {
        BigDecimal totalFee = BigDecimal.ZERO;
        for (Order dbOrder : orders2Charge) {
            // 如果修改过实付金额直接累加
            if (dbOrder.getIsActualFeeModified() == 1) {
                totalFee = totalFee.add(dbOrder.getActualFee());
                continue;
            }
            // 金额*折扣/100
            totalFee = totalFee.add(dbOrder.getActualFee().multiply(dbOrder.getDiscountValue()).divide(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP));
        }
        return totalFee;
    }

    private List<Order> getOrders2Charge(String pin, List<String> guids) {
        logger.debug("检查订单合法性-begin");
        OrderExample example = new OrderExample();
        example.createCriteria()
                .andGuidIn(guids)
                .andPinEqualTo(pin)
                .andIsValidEqualTo(1)
                .andSplitTypeIn(CommonUtils.getChargeSplitTypes())
                .andLogicallyDeletedEqualTo(0)
                .andOpTypeEqualTo(3);
        List<Order> dbOrderListForCharge = orderMapper.selectByExample(example);
        if (dbOrderListForCharge == null || dbOrderListForCharge.size() == 0) {
            logger.error("没有找到待支付订单");
            throw new BizException(512, "没有找到待支付订单");
        }
        if (dbOrderListForCharge.size() != guids.size()) {
            logger.error("订单不可支付");
            throw new BizException(513, "订单不可支付");
        }
        logger.debug("检查订单合法性-success");
        return dbOrderListForCharge;
    }


}
