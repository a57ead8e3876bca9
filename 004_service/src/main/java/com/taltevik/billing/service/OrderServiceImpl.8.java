package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.DeletedOrderRefundVo;
import com.taltevik.billing.mapper.AeStateMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.exception.RemoteException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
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
    private PriceService priceService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @SuppressWarnings("unchecked")
    private void refreshUpdateOrder(Order order, String formula, String snapshot) {
        if (order.getOrderType() == 2) {
            order.setOrderType(603);
        }
        if (order.getOrderType() == 3) {
            order.setOrderType(606);
        }
        if (order.getOrderType() == 4) {
            order.setOrderType(610);
        }
        if (order.getBillingOrderType() != null) {
            Integer updateOrderType = order.getBillingOrderType();
            if (updateOrderType == 2 || updateOrderType == 3 || updateOrderType == 4) {
                order.setBillingByMonthsObsolete(true);
            }
            order.setBillingOrderType(null);
        }
        HashMap<String, Object> map = JSON.parseObject(order.getBillingFormula(), HashMap.class);
        if (map.containsKey("rt") || map.containsKey("bd")) {
            HashMap<String, Object> newMap = JSON.parseObject(formula, HashMap.class);
            if (newMap.containsKey("bw")) {
                if (map.containsKey("rt")) {
                    map.put("rt", newMap.get("bw"));
                } else {
                    map.put("bd", newMap.get("bw"));
                }
                order.setBillingFormula(JSON.toJSONString(map));
            } else {
                order.setBillingFormula(formula);
            }
        } else {
            order.setBillingFormula(formula);
        }
        Date startTime = CommonUtils.calculateBillStartTime(order.getEndTime(), order.getOrderType());
        order.setStartTime(startTime);
    }

    @SuppressWarnings("unchecked")
    private void orderAdapter(Order order) {
        if (order.getOrderType() == 2) {
            order.setOrderType(603);
        }
        if (order.getOrderType() == 3) {
            order.setOrderType(606);
        }
        if (order.getOrderType() == 4) {
            order.setOrderType(610);
        }
        boolean changeFlag = false;
        Map<String, Number> formulaMap = JSON.parseObject(order.getFormula(), HashMap.class);
        if (order.getServiceCode().equals("ip")) {
            if (formulaMap.containsKey("rt")) {
                Number bw = formulaMap.remove("rt");
                formulaMap.put("bw", bw);
                changeFlag = true;
            } else if (formulaMap.containsKey("bd")) {
                Number bw = formulaMap.remove("bd");
                formulaMap.put("bw", bw);
                changeFlag = true;
            }
        }
        String formula = JSON.toJSONString(formulaMap);
        order.setFormula(formula);
        order.setBillingFormula(formula);
        if (changeFlag) {
            Map<String, BigDecimal> price = priceService.getUnitPrice(order.getAppCode(), order.getServiceCode(),
                    order.getOrderType(), order.getRegion(), order.getNetworkOperator());
            String priceSnapshot = JSON.toJSONString(price);
            order.setPriceSnapshot(priceSnapshot);
            order.setSnapshot(priceSnapshot);
        }
    }

    @SuppressWarnings({ "unchecked", "unused" })
    @Override
    public BigDecimal calculateUpdatePrice(Date now, Order order,
            Map<String, Number> formulaMap, Map<String, BigDecimal> priceSnapshot) {
        logger.info(
                "calculateUpdatePrice - begin, now:{}, order:{}, formualMap:{}, priceSnapshot:{}", now,
                order, formulaMap, priceSnapshot);
        if (order.getServiceCode().equals("ip")) {
            if (formulaMap.containsKey("rt")) {
                Number bw = formulaMap.remove("rt");
                formulaMap.put("bw", bw);
            } else if (formulaMap.containsKey("bd")) {
                Number bw = formulaMap.remove("bd");
                formulaMap.put("bw", bw);
            }
        }
        if (StringUtils.isEmpty(order.getBillingFormula())) {
            order.setBillingFormula(order.getFormula());
        }
        if (StringUtils.isEmpty(order.getSnapshot())) {
            order.setSnapshot(order.getPriceSnapshot());
        }
        String formula = order.getBillingFormula();
        String snapshot = order.getSnapshot();
        List<Order> orders = new ArrayList<>();
        order.setBillingFormula(order.getFormula());
        order.setBillingOrderType(order.getOrderType());
        refreshUpdateOrder(order, formula, snapshot);
        orders.add(order);
        Long preOrderId = order.getPreviousId();
        Order currentOrder = order;
        Order preOrder = null;
        Integer backOpType = null;
        Integer frontOpType = null;
        String updatePriceSnapshot = null;
        String updateFormula = null;
        Integer updateOrderType = null;
        while (preOrderId != null && preOrderId != 0L) {
            preOrder = getOrderById(preOrderId);
            if (null == preOrder)
                break;
            if (preOrder.getOpType() != 4) {
                preOrderId = preOrder.getPreviousId();
                continue;
            } else {
                if (preOrder.getStatus() == 4) {
                    frontOpType = 7;

                    if (backOpType == null || backOpType != 7) {
                        updateFormula = currentOrder.getBillingFormula();
                        updatePriceSnapshot = currentOrder.getSnapshot();
                        updateOrderType = currentOrder.getOrderType();
                    }
                    preOrderId = preOrder.getPreviousId();
                    currentOrder = preOrder;
                    backOpType = 7;
                    continue;
                }
                if (preOrder.getOrderType() == 1) {
                    break;
                }

                preOrder.setBillingFormula(preOrder.getFormula());
                preOrder.setSnapshot(preOrder.getPriceSnapshot());
                if (!StringUtils.isEmpty(updatePriceSnapshot)) {
                    preOrder.setPriceSnapshot(updatePriceSnapshot);
                    preOrder.setFormula(updateFormula);
                    preOrder.setBillingOrderType(updateOrderType);
                }
                refreshUpdateOrder(preOrder, formula, snapshot);
                orders.add(preOrder);
                preOrderId = preOrder.getPreviousId();
                currentOrder = preOrder;
                backOpType = 6;
            }
        }
        BigDecimal p = BigDecimal.ZERO;
        for (Order o : orders) {
            if (!StringUtils.isEmpty(o.getFormula())) {
                o.setBillingFormula(o.getFormula());
            } else {
                o.setFormula(o.getBillingFormula());
            }
            o.setFormula(o.getBillingFormula());
            o.setSnapshot(o.getPriceSnapshot());
            if (o.getOpType() != 4)
                continue;
            if ((o.getStartTime().getTime() <= now.getTime()
                    && o.getEndTime().getTime() >= now.getTime())) {
                BigDecimal price = calculateUpdatePrice0(o, formulaMap, priceSnapshot);
                float rate = (o.getEndTime().getTime() - now.getTime()) * 1.0f
                        / (o.getEndTime().getTime() - o.getStartTime().getTime());
                price = price.multiply(BigDecimal.valueOf(rate));
                p = p.add(price);
            }
            if (o.getStartTime().getTime() > now.getTime()) {
                p = p.add(calculateUpdatePrice0(o, formulaMap, priceSnapshot));
            }
        }
        logger.info("calculateUpdatePrice - end, result:{}", p);
        return p;
    }

    @Override
    @Transactional
    public DeletedOrderRefundVo deleteMonthlyOrder(String appCode, String serviceCode, String region, String resourceId,
            String pin, int operatorType) {
        logger.info("deleteMonthlyOrder - begin, appCOde:{},serviceCode:{},regin:{},resourceId:{},pin:{}", appCode,
                serviceCode, region, resourceId, pin);

        DeletedOrderRefundVo result = DeletedOrderRefundVo.None();
        // 默认失败
        result.setCode(1);

        Order oldDbOrderInBillingStatus = getOrder(pin, resourceId, appCode, serviceCode);
        if (oldDbOrderInBillingStatus == null) {
            logger.info("deleteMonthlyOrder-获取订单失败");
            // 获取订单失败，作为删除成功处理
            result.setCode(0);
            result.setDescription("获取订单失败，作为成功返回");
            return result;
        }
        String orderMid = oldDbOrderInBillingStatus.getOrderMid();
        Order dbOrder = getOrderByOrderMid(orderMid, pin);
        if (dbOrder == null) {
            logger.warn("deleteMonthlyOrder-获取当前有效订单失败");
            // 获取订单失败，作为删除成功处理
            result.setCode(0);
            result.setDescription("获取订单失败，作为成功返回");
            return result;
        }

        if (dbOrder.getStatus() == 0) {
            if (dbOrder.getOpType() == 3) {
                logger.error("deleteMonthlyOrder - 当前资源状态（更新中）不允许续费");

                throw new BizException(501, "当前资源状态（更新中）不允许续费");
            }
            inValidAndLogicallyDeleteOrder(dbOrder);
            // 重新获取订单
            dbOrder = getOrderByOrderMid(orderMid, pin);
            if (dbOrder == null) {
                logger.warn("deleteMonthlyOrder - 获取当前有效订单失败");
                // 获取订单失败，作为删除成功处理
                result.setCode(0);
                result.setDescription("获取订单失败，作为成功返回");
                return result;
            }
        }

        if (!CommonUtils.isBillingByMonthsObsolete(dbOrder.getOrderType())
                && !CommonUtils.isBillingByMonths(dbOrder.getOrderType())) {
            logger.info("deleteMonthlyOrder - 订单不存在或非包年包月订单，直接作为处理成功返回");
            // 不存在或不是包年包月订单，作为成功处理
            result.setCode(0);
            return result;
        }
        long currentOrderId = dbOrder.getId();

        if (dbOrder.getEndTime().getTime() > new Date().getTime()) {
            logger.info("deleteMonthlyOrder - 订单未过期");
            // 订单没有过期
            result = deleteUnexpiredResource(dbOrder);
        } else {
            int code = deleteExpiredResource(operatorType, dbOrder);
            result.setCode(code);
        }
        logger.info("deleteMonthlyOrder - end, result:{}", result);

        return result;
    }

    private DeletedOrderRefundVo deleteUnexpiredResource(Order dbOrder) {
        DeletedOrderRefundVo result = DeletedOrderRefundVo.None();
        Date now = new Date();
        List<Order> dbOrders = new ArrayList<>();
        dbOrders.add(dbOrder);
        List<Order> orderList4Insert = buildNewOrders4Insert(dbOrders, 8, now);
        for (Order order : orderList4Insert) {
            order.setEndTime(now);
            order.setIsDeleted(1);
            order.setOperatorType(1);
        }
        List<Order> orderList4Update = buildOldOrders4Update(orderList4Insert, 8, now);
        try {
            if (orderMapper.updateByPrimaryKeySelective(orderList4Update.get(0)) != 1) {
                logger.error("deleteMonthlyOrder error: add log record failed");
                throw new BizException(511, "add archiving record failed.");
            }
            logger.debug("deleteMonthlyOrder(): add log record success");
            int insertRows = orderMapper.insertSelective(orderList4Insert.get(0));
            int newState = 24;
            long prevStateId = 0;

            Map<String, Object> aeParams = new HashMap<String, Object>();
            aeParams.put("appCode", dbOrder.getAppCode());
            aeParams.put("serviceCode", dbOrder.getServiceCode());
            aeParams.put("resourceId", dbOrder.getResourceId());
            aeParams.put("region", dbOrder.getRegion());
            aeParams.put("currOnly", "true");
            List<AeState> prevState = aeStateMapper.getListByResource(aeParams);
            if (prevState == null || prevState.size() == 0) {
                prevStateId = 0;
            } else {
                prevStateId = prevState.get(0).getId();
            }

            int op = 1;
            AeState newAe = new AeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(),
                    dbOrder.getRegion(), dbOrder.getPin(), dbOrder.getId(), newState, now, op, 0L, prevStateId);
            int addAeStatusRows = aeStateMapper.add(newAe);
            if (insertRows != 1 || addAeStatusRows != 1) {
                throw new RemoteException("update order failed");
            }
            logger.info("deleteMonthlyOrder(): success");
            result.setCode(0);
        } catch (Exception e) {
            logger.error("deleteMonthlyOrder error: 添加归档记录、更新原订单删除状态失败", e);
            throw new RemoteException("deleteMonthlyOrder(): failed");
        }

        // 计算退款费用
        Bill bill = billService.getLastBillByGuid(dbOrder.getGuid());

        if (bill == null) {
            throw new RemoteException(String.format("订单%d账单不存在", dbOrder.getId()));
        }
        BigDecimal refundFee = BigDecimal.ZERO.subtract(calculateMonthlyRefundFee(dbOrder, now));
        // 生成退款账单
        billService.generateRefundBill(dbOrder, now, refundFee, "delete_pseudo");
        result.setRefundAmount(refundFee);
        return result;
    }

    private int deleteExpiredResource(int operatorType, Order dbOrder) {
        int status = -1;
        Date now = new Date();
        long currentOrderId = dbOrder.getId();
        List<Order> dbOrders = new ArrayList<Order>();
        dbOrders.add(dbOrder);
        // 创造一个已删除状态的新的订单
        List<Order> orderList4Insert = buildNewOrders4Insert(dbOrders, 8, now);
        for (Order order : orderList4Insert) {
            order.setIsDeleted(1);
            order.setOperatorType(operatorType);
        }
        // 归档当前订单
        List<Order> orderList4Update = buildOldOrders4Update(orderList4Insert, 8, now);

        logger.info("deleteMonthlyOrder():订单已过期");
        int insertRows = orderMapper.insertSelective(orderList4Insert.get(0));
        int updateRows = orderMapper.updateByPrimaryKeySelective(orderList4Update.get(0));
        int newState = 14;
        long prevStateId = 0;

        Map<String, Object> aeParams = new HashMap<String, Object>();
        aeParams.put("appCode", dbOrder.getAppCode());
        aeParams.put("serviceCode", dbOrder.getServiceCode());
        aeParams.put("resourceId", dbOrder.getResourceId());
        aeParams.put("region", dbOrder.getRegion());
        aeParams.put("currOnly", "true");
        List<AeState> prevState = aeStateMapper.getListByResource(aeParams);
        if (prevState == null || prevState.size() == 0) {
            prevStateId = 0;
        } else if (prevState.size() > 1) {
            throw new RemoteException("get more than one record, expect one");
        } else {
            prevStateId = prevState.get(0).getId();
        }
        int op;
        if (operatorType == 1) {
            op = 1;
        } else {
            op = 5;
        }

        AeState newAe = new AeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(),
                dbOrder.getRegion(), dbOrder.getPin(), dbOrder.getId(), newState, now, op, 0L, prevStateId);
        int addAeStatusRows = aeStateMapper.add(newAe);
        if (insertRows == 1 && updateRows == 1 && addAeStatusRows == 1) {
            logger.info("deleteMonthlyOrder(): success");
            status = 0;
            return status;

        } else {
            throw new RemoteException("update order failed");
        }
    }

    @Override
    public boolean isResourceExpired(String appCode, String serviceCode, String resourceId, String region) {
        logger.info("isResourceExpired - begin,appCode:{}, serviceCode:{}, resourceId:{}, region:{}", appCode,
                serviceCode, resourceId, region);
        boolean result = false;
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);

        Order order = orderMapper.getOrder(m);
        logger.info("isResourceExpired, order={}!", order);
        result = order != null && CommonUtils.isBillingByMonthsX(order.getOrderType())
                && order.getEndTime().before(new Date());
        logger.info("isResourceExpired - end,result:{}", result);
        return result;
    }

    private BigDecimal calculateUpdatePrice0(Order o, Map<String, Number> updateFormulaMap,
            Map<String, BigDecimal> priceSnapshot) {
        long time = CommonUtils.calculateMonthOrderTime(o.getOrderType(), o.getStartTime().getTime(),
                o.getEndTime().getTime());
        long oldTime = time;
        if (o.isBillingByMonthsObsolete()) {
            if (o.getOrderType().intValue() == 603) {
                oldTime = 7776000L;
            }
            if (o.getOrderType().intValue() == 606) {
                oldTime = 15552000L;
            }
            if (o.getOrderType().intValue() == 610) {
                oldTime = 31536000L;
            }
        }
        BigDecimal oldPrice = billService.getTotalPrice(JSON.parseObject(o.getSnapshot(), HashMap.class),
                JSON.parseObject(o.getBillingFormula(), HashMap.class), oldTime, 1L, o.getServiceCode());
        BigDecimal newPrice = billService.getTotalPrice(priceSnapshot, updateFormulaMap, time, 1L, o.getServiceCode());
        logger.debug("--------->oldPrice:{} newPrice:{}", oldPrice, newPrice);
        BigDecimal p = newPrice.subtract(oldPrice);
        return p;
    }

    @Override
    public Order getOrderAllStatusById(long id) {
        return orderMapper.getOrderById(id);
    }

    private BigDecimal calculateMonthlyRefundFee(Order currentBillStatusMonthlyOrder, Date currentTime) {
        if (!CommonUtils.isBillingByMonthsObsolete(currentBillStatusMonthlyOrder.getOrderType())
                && !CommonUtils.isBillingByMonths(currentBillStatusMonthlyOrder.getOrderType())) {
            throw new RuntimeException("非包年包月类型订单！");
        }
        logger.info("calculateMonthlyRefundFee - begin, order:{}, currentTime:{}", currentBillStatusMonthlyOrder,
                currentTime);
        return calculateMonthlyRefundFee(currentBillStatusMonthlyOrder, currentTime,
                currentBillStatusMonthlyOrder.getEndTime(), BigDecimal.ZERO);
    }

    private BigDecimal calculateMonthlyRefundFee(Order order, Date currentTime, Date orderEndTime,
            BigDecimal refundFee) {
        logger.info("calculateMonthlyRefundFee - continue, order:{}, now:{}, orderEndTime:{}, refundFee:{}", order,
                currentTime, orderEndTime, refundFee);

        Bill bill = billService.getLastBill(order.getId());

        if (bill != null) {
            long billStartTimestamp = bill.getBillStart().getTime();
            long billEndTimestamp = bill.getBillEnd().getTime();
            BigDecimal billPayFee = bill.getPayFee();

            if (billEndTimestamp < currentTime.getTime()) {
                logger.info("calculateMonthlyRefundFee - end, refundFee:{}", refundFee);
                return refundFee;
            }

            if (currentTime.getTime() < billStartTimestamp) {
                refundFee = refundFee.add(billPayFee);
            } else {
                long balanceTime = billEndTimestamp - currentTime.getTime();
                long billTotalTime = billEndTimestamp - billStartTimestamp;

                BigDecimal currentBillRefundFee = billPayFee.multiply(BigDecimal.valueOf((double) balanceTime
                        / billTotalTime)).setScale(4, BigDecimal.ROUND_HALF_DOWN);
                refundFee = refundFee.add(currentBillRefundFee);
            }
        }

        Long previousOrderId = order.getPreviousId();
        if (previousOrderId != null && previousOrderId != 0L) {
            Order previousOrder = orderMapper.getOrderById(previousOrderId);
            if (previousOrder == null) {
                logger.error("calculateMonthlyRefundFee - get previousOrder error, currentId:{}, previousId:{}",
                        order.getId(), previousOrderId);
                throw new RemoteException("获取前序订单出错，");
            }

            if (previousOrder.getOrderType() == 1 || previousOrder.getOrderType() == 5) {
                logger.info("previousOrder isn't monthly order, previousOrder:{}", previousOrder);
                logger.info("calculateMonthlyRefundFee - end, refundFee:{}", refundFee);
                return refundFee;
            } else {
                return calculateMonthlyRefundFee(previousOrder, currentTime, orderEndTime, refundFee);
            }
        }

        logger.info("calculateMonthlyRefundFee - end, refundFee:{}", refundFee);
        return refundFee;
    }
}
