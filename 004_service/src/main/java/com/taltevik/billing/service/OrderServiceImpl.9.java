package com.taltevik.billing.service;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.NoneMonthlyOrderCompensationVo;
import com.taltevik.billing.fs.Pagination;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.exception.RemoteException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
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
    private PriceService priceService;

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;
    /*
        * 为了计算累计实付，就要得到该笔订单作为新订单，或者是前序订单与某个资源ID关联得账单（每个订单的就近账单），并计算其累计实付
        */
    private BigDecimal calculatePayFeeTotal(Order order, BigDecimal payFeeTotal, Date startTime,
                                           Date endTime) {
        Bill currentBill = billService.getLastBill(order.getId());
        if (currentBill != null) {
            Date actStartTime = startTime.getTime() > currentBill.getBillStart().getTime() ? startTime
                    : currentBill.getBillStart();

            Date actEndTime = endTime.getTime() < currentBill.getBillEnd().getTime() ? endTime : currentBill.getBillEnd();

            // 账单周期内计算累计实付
            if (actEndTime.getTime() > actStartTime.getTime()) {
                BigDecimal payFee = currentBill.getStatus() == 4 ? currentBill.getBillFee()
                        : currentBill.getPayFee();
                payFeeTotal = payFee
                        .multiply(BigDecimal.valueOf((double) (actEndTime.getTime() - actStartTime.getTime())
                                / (currentBill.getBillEnd().getTime() - currentBill.getBillStart().getTime())))
                        .setScale(4, BigDecimal.ROUND_HALF_DOWN).add(payFeeTotal);
            }

        }

        if (order.getPreviousId() != 0) {
            Order newPreOrder = orderMapper.getOrderById(order.getPreviousId());
            if (newPreOrder == null) {
                throw new RemoteException("\u83b7\u53d6\u524d\u5e8f\u8ba2\u5355\u51fa\u9519");
            }
            if (newPreOrder.getOrderType() != 1 && newPreOrder.getOrderType() != 5) {// 前序订单递归查出的订单不能是配置订单
                payFeeTotal = calculatePayFeeTotal(newPreOrder, payFeeTotal, startTime, endTime);
            } else {
                logger.info("\u524d\u5e8f\u8ba2\u5355\u4e3a\u914d\u7f6e\u8ba2\u5355\uff0c\u4e0d\u53c2\u4e0e\u7d2f\u8ba1\u5b9e\u4ed8\u8ba1\u7b97");
            }
        }

        return payFeeTotal;
    }

    /**
     * 计算非包月单个订单获取的资源产生的建议出账账单的实付
     */
    @Override
    public BigDecimal getConfigOrderSuggestEndBillFee(String appCode, String serviceCode, String resourceId,
                                                      String region, String pin, long offsetTime, Date time) throws RemoteException {
        logger.info("getConfigOrderSuggestEndBillFee - begin, appCode:{},serviceCode:{},resourceId:{},region:{},pin:{},offsetTime:{},time:{}",
                appCode, serviceCode, resourceId, region, pin, offsetTime, time);

        Map<String, Object> orderParams = new HashMap<String, Object>();
        orderParams.put("appCode", appCode);
        orderParams.put("serviceCode", serviceCode);
        orderParams.put("resourceId", resourceId);
        orderParams.put("region", region);
        orderParams.put("pin", pin);
        Order dbOrder = null;
        try {
            dbOrder = orderMapper.getOrder(orderParams);
        } catch (Exception e) {
            logger.error("getConfigOrderSuggestEndBillFee-error", e);
            throw new RemoteException("dbError: getOrder err");
        }
        // 不是配置订单的处理错误
        if (dbOrder == null || dbOrder.getOrderType() != 1) {
            logger.error("getConfigOrderSuggestEndBillFee-error-\u83b7\u53d6\u8ba2\u5355\u5931\u8d25");
            throw new RemoteException("\u83b7\u53d6\u8ba2\u5355\u4fe1\u606f\u5931\u8d25");
        } else if (dbOrder.getStatus() != 1) {
            logger.error("getConfigOrderSuggestEndBillFee-error-\u8be5\u8ba2\u5355{}\u6ca1\u6709\u53ef\u751f\u6210\u7684\u8d26\u5355", dbOrder.getId());
            throw new RemoteException("\u8be5\u8ba2\u5355\u6ca1\u6709\u53ef\u751f\u6210\u7684\u8d26\u5355");
        }

        // 1计算账单的起始时间--订单里拿到
        Date now = new Date();
        if (time != null) {
            now = time;
        }
        Date currentDate = now;
        boolean needOffsetFlag = false;// 补偿标志
        Date startTime = null;
        Date endTime = null;
        DateTime nextStartTime = new DateTime(dbOrder.getStartTime()).plusDays(1).hourOfDay().withMinimumValue()
                .minuteOfHour().withMinimumValue().secondOfMinute().withMinimumValue();
        // 订单未满24小时则按首个24小时计算，否则从最后一个账单结束后起算到当前时间
        if (currentDate.getTime() - dbOrder.getStartTime().getTime() < TimeUnit.DAYS.toMillis(1L)) {
            logger.info("getConfigOrderSuggestEndBillFee-\u8ba2\u5355{}\u672a\u8d85\u8fc724\u5c0f\u65f6\uff0c \u5c06\u8ba1\u7b9724\u5c0f\u65f6\u7684\u4ef7\u683c", dbOrder.getId());
            startTime = dbOrder.getStartTime();
            endTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
            endTime = DateUtils.addSeconds(endTime, -1);
        } else {
            // 以最近一个账单的结束时间作为起始时间
            Bill lastBill = billService.getLastBill(dbOrder.getId());
            if (lastBill == null) {
                logger.info("getConfigOrderSuggestEndBillFee-\u672a\u83b7\u53d6\u5230\u8ba2\u5355{}\u7684\u8d26\u5355\uff0c\u5c06\u4ee5\u8ba2\u5355\u7684\u8d77\u59cb\u65f6\u95f4\u5ef6\u540e24\u5c0f\u65f6\u4f5c\u4e3a\u8d77\u59cb\u65f6\u95f4", dbOrder.getId());
                startTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
            } else {
                startTime = lastBill.getBillEnd();
            }
            startTime = DateUtils.addSeconds(startTime, 1);
            endTime = currentDate;
            needOffsetFlag = true;
        }

        if (time == null) {
            if (needOffsetFlag) {// 只有由于账期出账情况才补偿
                endTime = new Date(endTime.getTime() + offsetTime * 1000);
            }
        }

        Map<String, Date> billTimeBucket = new HashMap<String, Date>(2);
        billTimeBucket.put("startTime", startTime);
        billTimeBucket.put("endTime", endTime);
        logger.info("getConfigOrderSuggestEndBillFee - startTime:{},endTime:{}", startTime, endTime);

        BigDecimal timedPrice = billService.calculateTimedPriceForOrder(dbOrder, billTimeBucket);

        logger.info("getConfigOrderSuggestEndBillFee - end, result:{}", timedPrice);
        return timedPrice;
    }

    @Override
    public NoneMonthlyOrderCompensationVo getNoneMonthlyOrderCompensation(String appCode, String serviceCode, String resourceId,
                                                                          String region, String pin, Date queryStartTime, Date queryEndTime, int times,
                                                                          NoneMonthlyOrderCompensationVo vo) {
        logger.info("getNoneMonthlyOrderCompensation - begin, appCode:{} ,serviceCode:{}, resourceId:{}, region:{}, pin:{}, queryStartTime:{}, queryEndTime:{}, times:{}, vo:{}",
                appCode, serviceCode, resourceId, region, pin, queryStartTime, queryEndTime, times, vo);
        vo.setIsSuccess(false);

        BigDecimal totalPrice = BigDecimal.ZERO;
        double totaltime = 0;
        Map<String, Object> params = new HashMap<String, Object>();
        Date calEndTime = queryStartTime;
        Date calStartTime = CommonUtils.processDate(queryStartTime, -1);

        params.put("appCode", appCode);
        params.put("serviceCode", serviceCode);
        params.put("resourceId", resourceId);
        params.put("region", region);
        params.put("pin", pin);

        params.put("start", calStartTime);
        params.put("end", calStartTime);

        List<Bill> tempBills = billService.getBills(params);

        Bill firstBill = null;
        if (tempBills != null && tempBills.size() > 0) {
            firstBill = tempBills.get(0);
        }

        logger.info("firstBill:{}", firstBill);

        params.put("start", calEndTime);
        params.put("end", calEndTime);

        tempBills = billService.getBills(params);

        Bill lastBill = null;
        if (tempBills != null && tempBills.size() > 0) {
            lastBill = tempBills.get(0);
        }

        logger.info("lastBill:{}", lastBill);

        if (firstBill != null) {
            totalPrice = BigDecimal.valueOf(firstBill.getBillEnd().getTime() - calStartTime.getTime() + 0d)
                    .divide(BigDecimal.valueOf(firstBill.getBillEnd().getTime() - firstBill.getBillStart().getTime()), 8,
                            BigDecimal.ROUND_HALF_UP)
                    .multiply(BigDecimal.valueOf(firstBill.getPayFee().doubleValue() + firstBill.getCouponFee().doubleValue()));
            totaltime += firstBill.getBillEnd().getTime() - calStartTime.getTime();
        }

        if (lastBill != null && lastBill != firstBill) {
            totalPrice = totalPrice.add(BigDecimal
                    .valueOf(calEndTime.getTime() - lastBill.getBillStart().getTime() + 0d)
                    .divide(BigDecimal.valueOf(lastBill.getBillEnd().getTime() - lastBill.getBillStart().getTime()), 8,
                            BigDecimal.ROUND_HALF_UP)
                    .multiply(BigDecimal.valueOf(lastBill.getPayFee().doubleValue() + lastBill.getCouponFee().doubleValue())));
            totaltime += calEndTime.getTime() - lastBill.getBillStart().getTime();
        }

        params.put("start", calStartTime);
        params.put("end", calEndTime);

        tempBills = billService.getBills(params);
        if (tempBills != null && tempBills.size() > 0) {
            for (Bill bill : tempBills) {
                if ((firstBill != null && firstBill.getId() == bill.getId())
                        || (lastBill != null && lastBill.getId() == bill.getId())) {
                    continue;
                }

                if (bill.getBillStart().getTime() <= calStartTime.getTime()
                        || bill.getBillEnd().getTime() >= calEndTime.getTime()) {
                    continue;
                }

                totalPrice = totalPrice.add(BigDecimal.valueOf(bill.getPayFee().doubleValue() + bill.getCouponFee().doubleValue()));
                totaltime += (bill.getBillEnd().getTime() - bill.getBillStart().getTime());

            }
        }
        logger.info("totalPrice:{},totalTime:{}", totalPrice, totaltime);

        if (totaltime <= 0) {
            vo.setMessage("\u53d1\u751f\u6545\u969c\u524d24\u5c0f\u65f6\u5185\u65e0\u6709\u6548\u8d26\u5355");
            logger.error("getNoneMonthlyOrderCompensation -error -\u53d1\u751f\u6545\u969c\u524d24\u5c0f\u65f6\u5185\u65e0\u6709\u6548\u8d26\u5355,resourceId:{}",
                    resourceId);
            return vo;
        } else {
            BigDecimal unitPrice = BigDecimal.valueOf(TimeUnit.DAYS.toMillis(1)).divide(BigDecimal.valueOf(totaltime), 8,
                    BigDecimal.ROUND_HALF_UP).multiply(totalPrice).setScale(8, BigDecimal.ROUND_HALF_UP);

            BigDecimal refund = unitPrice.multiply(BigDecimal.valueOf(queryEndTime.getTime() - queryStartTime.getTime()))
                    .divide(BigDecimal.valueOf(TimeUnit.DAYS.toMillis(1)), 8, BigDecimal.ROUND_HALF_UP)
                    .multiply(BigDecimal.valueOf(times)).setScale(2, BigDecimal.ROUND_HALF_UP);
            vo.setOrderPrice(unitPrice.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
            vo.setTotalPrice(refund.doubleValue());
            vo.setResourceId(resourceId);
            vo.setMessage("\u67e5\u8be2\u6210\u529f");
            vo.setIsSuccess(true);

        }

        logger.info("getNoneMonthlyOrderCompensation - end, result:{}", vo);
        return vo;
    }

    @Override
    public int getOrderCountByRequestId(String requestId) {
        logger.info("getOrderCountByRequestId - begin, requestId:{}", requestId);
        int totals = 0;

        OrderExample example = new OrderExample();
        example.createCriteria().andRequestIdEqualTo(requestId);
        totals = orderMapper.countByExample(example);

        logger.info("getOrderCountByRequestId - end, result:{}", totals);
        return totals;
    }

    @Override
    @Transactional
    public void processAggregateOrderCreate(AggregateOrderProtocol aggregateOrderProtocol) throws Exception {
        logger.info("processAggregateOrderCreate - begin, aggregateOrderProtocol:{}", aggregateOrderProtocol);
        List<Order> orderList = transferAggregateProtocolToOrders(aggregateOrderProtocol);
        // 生成对象列表，插入数据库
        if (orderList == null || orderList.size() == 0) {
            throw new BizException(42, "\u65e0\u6cd5\u6b63\u5e38\u89e3\u6790\u4e3a\u8ba2\u5355\u5217\u8868");
        }
        try {
            orderList = priceService.removeUselessSnapshot(orderList);// 去除费率为0的没用的快照和用于打折的项
            int effectRows = orderMapper.batchInsert(orderList);
            if (effectRows != orderList.size()) {
                throw new BizException(43, "\u63d2\u5165\u8ba2\u5355\u65f6\u51fa\u9519");
            }
            logger.debug("processAggregateOrderCreate-\u63d2\u5165\u4e86{}\u6761\u65b0\u8ba2\u5355\u8ba2\u5355\uff1a{}", orderList.size());
        } catch (Exception e) {
            logger.error("processAggregateOrderCreate - error", e);
            throw e;
        }
        logger.info("processAggregateOrderCreate - end.");
        logger.info("processAggregateOrderCreate - end, result:success");

    }

    @Override
    public List<Order> getConfirmedOrderList(String pin, String appCode, String mid, Date startTime, Date endTime,
                                             Pagination Pagination) {
        logger.info("getConfirmedOrderList - begin, pin:{}, appCode:{}, mid:{}, startTime:{},endTime:{}",
                pin, appCode, mid, startTime, endTime);
        OrderExample example = buildConfirmedOrderExample(pin, appCode, mid, startTime, endTime);
        example.setOrderByClause("id desc");
        example.setPagination(Pagination);
        List<Order> result = new ArrayList<Order>();
        result = orderMapper.selectByExample(example);
        logger.info("getConfirmedOrderList - end, result:{}", result);
        return result;
    }

    @Override
    public int getConfirmedOrderCount(String pin, String appCode, String mid, Date startTime, Date endTime) {
        logger.info("getConfirmedOrderList - begin, pin:{}, appCode:{}, mid:{}, startTime:{},endTime:{}",
                pin, appCode, mid, startTime, endTime);
        OrderExample example = buildConfirmedOrderExample(pin, appCode, mid, startTime, endTime);
        int n = orderMapper.countByExample(example);
        logger.info("getConfirmedOrderList - end, result:{}", n);
        return n;
    }

    private OrderExample buildConfirmedOrderExample(String pin, String appCode, String mid, Date startTime,
                                                    Date endTime) {
        OrderExample example = new OrderExample();
        example.createCriteria().andAppCodeEqualTo(appCode).andSplitTypeIn(CommonUtils.getConfirmedSplitTypes())
                .andIsValidEqualTo(1)
                .andOpTypeIn(CommonUtils.getOpTypesOfUnPaid()).andLogicallyDeletedEqualTo(0);
        if (!StringUtils.isEmpty(pin)) {
            example.getOredCriteria().get(0).andPinEqualTo(pin);
        }
        if (!StringUtils.isEmpty(mid)) {
            example.getOredCriteria().get(0).andOrderMidEqualTo(mid);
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
    public List<Order> getCommonOrdersByRequestId(String requestId) {
        logger.info("getCommonOrdersByRequestId - begin, requestId:{}", requestId);
        List<Integer> commonSplitTypes = new ArrayList<Integer>();
        commonSplitTypes.add(Constant.ORDER_SPLIT_TYPE_COMMON);
        commonSplitTypes.add(Constant.ORDER_SPLIT_TYPE_SUB);
        OrderExample example = new OrderExample();
        example.createCriteria().andRequestIdEqualTo(requestId).andSplitTypeIn(commonSplitTypes);
        List<Order> result = new ArrayList<Order>();
        result = orderMapper.selectByExample(example);
        logger.info("getCommonOrdersByRequestId - end, result:{}", result);
        return result;
    }

}
