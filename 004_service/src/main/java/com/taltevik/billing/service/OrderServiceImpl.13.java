package com.taltevik.billing.service;
import com.google.common.collect.Lists;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.AggregateOrderCondition;
import com.taltevik.billing.fs.AuditResourceDeleteProtocol;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.fs.Pagination;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.aop.framework.AopContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService {

    private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());
    
    @Autowired(required = false)
    private OrderMapper orderMapper;
    
    @Resource(name = "defaultBillServiceTemplate") 
    private BillService billService;

    @Override
    public Integer getOrderCreateOpTypeByRequestId(String requestId, String pin) {
         logger.info("getOrderCreateOpTypeByRequestId - begin, requestId:{}, pin:{}",
                 requestId, pin);
         List<String> requestIdList = new ArrayList<String>();
         requestIdList.add(requestId);
         if(StringUtils.isBlank(requestId)){
             return null;
         }
         List<Order> orderList = orderMapper.getLastOrderInCreateOpTypeByRequestIds(requestIdList);
         if(orderList == null || orderList.size() == 0){
             return null;
         }  
         return orderList.get(0).getOpType();
    }
    
    /*************************************************************************************
     * ordersOfInitStatus
     ************************************************************************************/
    
    @Override
    public List<Order> getOrdersOfInitStatusByGuid(String guid, String pin,
            String appCode, String serviceCode) {
        logger.info("getOrdersOfInitStatusByGuid - begin, guid:{}, pin:{}, appCode:{}, serviceCode:{}", guid, pin, appCode, serviceCode);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria().andGuidEqualTo(guid).andPinEqualTo(pin).andAppCodeEqualTo(appCode).andServiceCodeEqualTo(serviceCode).andStatusEqualTo(0).andIsValidEqualTo(1).andLogicallyDeletedEqualTo(0);
        return orderMapper.selectByExample(orderExample);
    }

    @Override
    public int getAggregateOrdersCount(AggregateOrderCondition condition) {
        return orderMapper.getAggregateOrdersCount(condition);
    }

    @Override
    public List<Order> getAggregateOrderList(AggregateOrderCondition condition,
            Pagination pagination) {
        return orderMapper.getAggregateOrderList(condition, pagination);
    }

    @Override
    public List<Order> getOrderListGroupByRequestId(List<String> requestIds,
            List<Integer> opTypes) {
        return orderMapper.getOrderListGroupByRequestIds(requestIds, opTypes);
    }

    @Override
    public Order getBizPreOrder(String guid) {
        logger.info("getBizPreOrder - begin,guid:{}", guid);
        Order order =  orderMapper.getBizPreOrder(guid);
        logger.info("getBizPreOrder - end,result:{}", order);
        return order;
    }

    @Override
    public  void adminAudit4ResourceDelete(AuditResourceDeleteProtocol protocol){
        logger.info("adminAudit4ResourceDelete - begin,AuditResourceDeleteProtocol:{}", protocol);
        Order order = getOrder(protocol.getPin(),protocol.getResourceId(),protocol.getAppCode(),protocol.getServiceCode());
        if(order == null){
            logger.error("获取订单失败");
            throw new BizException(401, "获取订单失败");
        }
        
        if(order.getIsDeleted().intValue() == 1){
            logger.error("获取订单失败");
            throw new BizException(401, "获取订单失败");
        }
        
        Date now = new Date();
        List<Order> dbOrdersAll = new ArrayList<Order>(); //old db records
        dbOrdersAll.add(order);
        List<Order> orders4Insert = buildNewOrders4Insert(Collections.unmodifiableList(dbOrdersAll), protocol.getOpType(), now);//build new db records
        if(orders4Insert == null || orders4Insert.size() <= 0){
            logger.error("待插入的订单列表不能为空");
            throw new BizException(511, "待插入的订单列表不能为空");
        }
        for (Order item : orders4Insert) {
            item.setOperatorName(protocol.getOperatorName());
            item.setOperatorType(1);
            item.setOpComment(protocol.getOpComment());
        }
        orderMapper.batchInsert(orders4Insert);//insert new db records
        
        List<Order> orders4Update = buildOldOrders4Update(Collections.unmodifiableList(orders4Insert), protocol.getOpType(), now);//build old orders to update
        if(orders4Update == null || orders4Update.size() <= 0){
            logger.error("待更新的订单列表不能为空");
            throw new BizException(511, "待更新的订单列表不能为空");
        }
        inValidOrderByIds(orders4Update);//update t_order records to invalid 
        
        logger.info("adminAudit4ResourceDelete - end");
    }
    
    @Override
    public List<Order> getExpiredMonthlyOrders4Pin(String pin) {
        logger.info("getExpiredMonthlyOrders4Pin - begin,pin:{}", pin);
        List<Order> list = orderMapper.getExpiredMonthlyOrders(pin);
        logger.info("getExpiredMonthlyOrders4Pin - end,result:{}", list);
        return list;
    }

    @Override
    @Transactional
    public void processAggregateOrderChargeSucceed(List<OrderVo> orders, Date now) {
        logger.info("processAggregateOrderChargeSucceed - begin, orders:{}, time:{}", orders, now);
        String pin = orders.get(0).getPin();
        int orderVoSize = orders.size();
        
        Map<String,OrderVo> mappingGuidAndOrderVo = new HashMap<String,OrderVo>();
        for (OrderVo item : orders) {
            mappingGuidAndOrderVo.put(item.getGuid(), item);
        }
        
        List<String> guids = new ArrayList<String>(mappingGuidAndOrderVo.keySet());
        
        List<Order> orders2Charge = getOrders2Charge(pin,guids);//order logs of 'Unpaid' status   
        
        // retry the main order update through the proxy until it succeeds or the attempts run out
        int times = 0;
        while(true){
            try {
                ((OrderService) AopContext.currentProxy()).updateMainOrder(now, pin, orders2Charge);
                break;
            } catch (Exception e) {
                times++;
                logger.error("第{}次更新主订单失败，异常->{}", times, e);
                
                if(times == 5){
                    logger.error("尝试更新大订单失败,作为失败返回");
                    throw new BizException(505, "尝试更新大订单失败");
                }
                
                if(times <= 10){
                    continue;
                }
            }
        }
        
        /*更新已支付的old db records订单状态*/ 
        Map<String, Order> mappingOrderMidAndChargeOrder = new HashMap<String,Order>();
        List<Long> currentChargeOrderIds = new ArrayList<Long>();
        for(Order item : orders2Charge){
            mappingOrderMidAndChargeOrder.put(item.getOrderMid(), item);
            currentChargeOrderIds.add(item.getId());
        }
    
        int opTypeOfCreate = 0;
        boolean hasPreOrder = false;
        List<Long> preIds = null;
    
        //获取资源的创建/下单时request id 和 reason，判断是否存在大订单，升降配订单
        List<Order> orderLogsOfCreate = new ArrayList<Order>();
        for (String guid : guids) {
            List<Order> orders1 = orderMapper.getLastOrderInCreateOpTypeByGuids(Lists.newArrayList(guid));
            if(orders1 != null && orders1.size() != 0){
                orderLogsOfCreate.addAll(orders1);
            }
        }
        if(orderLogsOfCreate == null || orderLogsOfCreate.size() != guids.size()){
            logger.error("获取订单创建记录失败");
            throw new BizException(514, "获取订单创建记录失败");
        }
        
        preIds = new ArrayList<Long>();
        for (Order item : orderLogsOfCreate) {
             preIds.add(item.getPreviousId());
        }
        
        opTypeOfCreate = orderLogsOfCreate.get(0).getOpType();      
        if(opTypeOfCreate == 6 || opTypeOfCreate == 7){ //升降配支付后,更新原有订单状态
            hasPreOrder = true;
        }
        
        Map<String, Order> mappingOrderMidAndPreOrder = getPreOrders(guids);
        Map<Long,Order> effctOldOrders = null;
        if(hasPreOrder){
            effctOldOrders = processPreOrder(now, mappingOrderMidAndPreOrder, opTypeOfCreate, preIds);
        }

        boolean needUpdateExpireState = false; //需要更新续费状态
       
        logger.debug("开始更新订单状态->已支付");
        List<Order> orders4Insert = buildNewOrders4Insert(Collections.unmodifiableList(orders2Charge), 4, now);//等待生成支付日志的订单
        Map<String,Map<String,Date>> mappingOrderMidAndBillTimeBucket = new HashMap<String,Map<String,Date>>();//orderMid与bill周期的映射->起始时间和结束时间
        
        for (Order item : orders4Insert) {
            Order preOrder = mappingOrderMidAndPreOrder.get(item.getOrderMid());          
            OrderVo orderVo = mappingGuidAndOrderVo.get(item.getGuid());

            item.setResourceId(orderVo.getResourceId());
            item.setCoupons(orderVo.getCoupons());
            
            item.setOperatorType(0);
            item.setOperatorName(pin);
            
            if(item.getIsActualFeeModified().intValue() == 0){
                item.setDiscountId(orderVo.getDiscountId());
                item.setDiscountValue(orderVo.getDiscountValue());
            }
            
            if(CommonUtils.isBillingByConfig(item.getOrderType())){
                item.setStatus(1);
                item.setStartTime(now);
                
            }
            if(CommonUtils.isBillingByVolume(item.getOrderType())){
                item.setStatus(1);
                item.setStartTime(now);
            }
            
            if(CommonUtils.isBillingByMonthsX(item.getOrderType())){
                item.setStatus(2);
                
                switch (opTypeOfCreate) {
                case 1:
                    Map<String,Date> billTimeBucket1 = CommonUtils.getBillTimeBucket((Date)now.clone(),"create", item.getOrderType());
                    mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket1);
                    
                    item.setStartTime(now);
                    item.setEndTime(billTimeBucket1.get("endTime"));
                    break;      
                    
                case 6:
                    if(CommonUtils.isBillingByConfig(preOrder.getOrderType())){
                        Date preConfigOrderEndTime = preOrder.getEndTime();
                        
                        Date billStartTime = null;
                        if(preConfigOrderEndTime != null && now.getTime() >= preConfigOrderEndTime.getTime()){ //预配置按需计费升降配为包月
                            //已出账
                            item.setStartTime(now);
                            billStartTime = (Date) now.clone();
                            Map<String,Date> billTimeBucket3 = CommonUtils.getBillTimeBucket(billStartTime, "create", item.getOrderType());
                            mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket3);
                            item.setEndTime(billTimeBucket3.get("endTime"));
                        }else{    
                            DateTime dt = new DateTime(preOrder.getStartTime()).plusDays(1).hourOfDay().withMinimumValue().minuteOfHour().withMinimumValue().secondOfMinute().withMinimumValue();
                            
                            if((now.getTime() - preOrder.getStartTime().getTime()) < TimeUnit.DAYS.toMillis(1)){
                                // less than one day since the previous order started
                                billStartTime = (Date) now.clone();
                                item.setStartTime(now);
                                Map<String,Date> billTimeBucket4 = CommonUtils.getBillTimeBucket(billStartTime,"create", item.getOrderType());
                                mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket4);
                                item.setEndTime(billTimeBucket4.get("endTime"));
                            }else if((now.getTime() - preOrder.getStartTime().getTime()) < (dt.getMillis() - preOrder.getStartTime().getTime() + TimeUnit.DAYS.toMillis(1) + TimeUnit.MINUTES.toMillis(2))){
                                // within the following day (plus two minutes) after the next midnight
                                Date starTime = new DateTime(preOrder.getStartTime()).plusDays(1).toDate();// 取订单开始时间的后一天
                                item.setStartTime(starTime);
                                billStartTime = starTime;
                              
                                Map<String,Date> billTimeBucket5 = CommonUtils.getBillTimeBucket(billStartTime,"create", item.getOrderType());
                                mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket5);
                                item.setEndTime(billTimeBucket5.get("endTime"));
                            }else{
                                Date starTime = CommonUtils.beginTime(now);// 取当次00:00:00
                                item.setStartTime(starTime);
                                billStartTime = (Date) starTime.clone();

                                Map<String,Date> billTimeBucket6 = CommonUtils.getBillTimeBucket(billStartTime,"create", item.getOrderType());
                                mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket6);
                                item.setEndTime(billTimeBucket6.get("endTime"));
                            }
                        }
                     
                        Bill bill = billService.getEarliestBillInArrearByResource(preOrder.getAppCode(), preOrder.getServiceCode(), preOrder.getResourceId());                     
                        if(bill != null){//表示上次升降配到现在  费用 已支付 和 一直是包年包月 一样，因为生成 了bill                 
                            needUpdateExpireState = true; //执行续费状态更新   
                        }
                    } else if(CommonUtils.isBillingByMonthsX(preOrder.getOrderType())){
                        Date preMonthOrderEndTime = preOrder.getEndTime();
                        Date billStartTime = new Date(preMonthOrderEndTime.getTime() + 1000); //包月包年预订单结束时间  +1秒
                        if(now.getTime() < preMonthOrderEndTime.getTime()){
                            //已出账
                            item.setStartTime(preOrder.getStartTime());//设置订单开始时间为上个订单开始时间
                            Map<String,Date> billTimeBucket7 = CommonUtils.getBillTimeBucket(preMonthOrderEndTime,"create", item.getOrderType());
                            billTimeBucket7.put("startTime", billStartTime);
                            
                            mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket7);
                            item.setEndTime(billTimeBucket7.get("endTime"));//设置订单结束时间为上个订单结束时间
                        }else{
                            AeState ae = getAeState(item.getAppCode(), item.getServiceCode(), item.getResourceId(), item.getRegion());
                            int aeState = ae != null ? ae.getState() : 0;
                            switch (aeState) {
                            case 0:
                            case 1:
                            case 13:
                                billStartTime = now;
                                break;
                            case 12:
                            case 17:
                                billStartTime = ae.getStateTime();
                                break;
                            default:
                                logger.error("illegle resourceAe state for renewal operate! ae:{}", ae);
                                throw new BizException("illegle resourceAe state for renewal operate!");
                            }
                            item.setStartTime(billStartTime);
                            
                            Map<String,Date> billTimeBucket7 = CommonUtils.getBillTimeBucket(new Date(billStartTime.getTime() - 1000), "create", item.getOrderType());//生成新订单周期时需要前推一秒加入
                            billTimeBucket7.put("startTime", billStartTime);//设置时间返回的startTime为重新计费时间
                            mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket7);
                            item.setEndTime(billTimeBucket7.get("endTime"));
                            
                            needUpdateExpireState = true; //执行续费状态更新 
                        }
                    }
                    break;                 
                case 7: 
                    logger.debug("包年包月订单升降配支付：订单周期采用订单提交时的订单周期");
                    Map<String,Date> billTimeBucket2 = new HashMap<String,Date>();
                    billTimeBucket2.put("startTime", now);
                    billTimeBucket2.put("endTime", item.getEndTime());
                    mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket2);
                    break;
                default:
                    break;
                }
            }
        }
        
        if(orders4Insert != null && orders4Insert.size() > 0){
            orderMapper.batchInsert(orders4Insert);//插入新的支付记录
        }else{
            logger.error("待插入的订单列表不能为空");
            throw new BizException(511, "待插入的订单列表不能为空");
        }
        
        List<Order> orders4Update = buildOldOrders4Update(Collections.unmodifiableList(orders4Insert), 4, now);//更新原有订单记录
        if(orders4Update != null && orders4Update.size() > 0){
            inValidOrderByIds(orders4Update);//更新原有订单
        }else{
            logger.error("待更新的订单列表不能为空");
            throw new BizException(511, "待更新的订单列表不能为空");
        }
        
        /*生成待支付账单Bill*/
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria().andPreviousIdIn(currentChargeOrderIds);
        List<Order> orderListOfCharegedWithId = orderMapper.selectByExample(orderExample);
        if(orderListOfCharegedWithId == null || orderListOfCharegedWithId.size() != orderVoSize){
            logger.error("获取已支付订单失败");
            throw new BizException("获取已支付订单失败");
        }
        
        List<Order> monthOrderListOfChargedWithId = new ArrayList<Order>();
        for (Order item : orderListOfCharegedWithId) {
            if(CommonUtils.isBillingByConfig(item.getOrderType())){
                logger.debug("配置订单支付时，不生成账单，跳过");
            }
            if(CommonUtils.isBillingByVolume(item.getOrderType())){
                logger.debug("公网ip按用量订单支付时，不生成账单，跳过");
            }
            if(CommonUtils.isBillingByMonthsX(item.getOrderType())){
                monthOrderListOfChargedWithId.add(item);
            }
        }
        
        if(needUpdateExpireState){//包月升降配单独处理，因为bill没有每天出
            Order order =  monthOrderListOfChargedWithId.get(0);
            updateExpireState(order, 6, mappingOrderMidAndPreOrder.get(order.getOrderMid()));
        }
        
        boolean needBill = true;
        if(monthOrderListOfChargedWithId == null || monthOrderListOfChargedWithId.size() == 0){//所有订单全部都是对config和volume订单进行升降配 
            needBill = false;
        }
        
        if(needBill){ //包月生成bill，通知billing生成支付账单msg  
            logger.debug("开始生成新订单待支付账单");
            Date settlementDate = now;
            Map<String,Integer> mappingOrderMidAndBillOpType = new HashMap<String,Integer>();
            for (Order item : orderLogsOfCreate) {
                int billOPType =CommonUtils.transferOrderOpType2BillOpType(item.getOpType());
                mappingOrderMidAndBillOpType.put(item.getOrderMid(),billOPType);
            }         
            billService.batchGenerateBill(monthOrderListOfChargedWithId, settlementDate, 1, mappingOrderMidAndBillTimeBucket, mappingOrderMidAndBillOpType,1,0);	
        }
        
        //处理包月升降配=>包年，封代扣，已出账降的分，对之前未支付账单进行冲正处理
        if(effctOldOrders != null && effctOldOrders.size() != 0){
            for (Order item : effctOldOrders.values()) {
                if((now.getTime() - item.getStartTime().getTime() > TimeUnit.DAYS.toMillis(1)) && opTypeOfCreate == 7){
                    deductEndBill4Charge(effctOldOrders);
                    break;
                }
            }
        }
        logger.info("processAggregateOrderChargeSucceed - end");
    }
}
