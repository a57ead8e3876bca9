package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.GeneratorIdGen;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService {
	private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());
	//------------internal service---------------->
	@Autowired(required = false)
	private OrderMapper orderMapper;

	@Autowired(required=false)
	private PriceService priceService;

	@Resource(name = "defaultBillServiceTemplate")
	private BillService billService;

	@Override
	@Transactional
	public void processAggregateOrderCreateRenew(AggregateOrderProtocol aggregateOrderProtocol) {
		logger.info("processAggregateOrderCreateRenew - begin, aggregateOrderProtocol:{}", aggregateOrderProtocol);
		Date now = aggregateOrderProtocol.getTime();
		String pin = aggregateOrderProtocol.getPin();
		String requestId = aggregateOrderProtocol.getRequestId();
		Integer orderType = aggregateOrderProtocol.getOrderType();
		String region = aggregateOrderProtocol.getRegion();
		List<OrderVo> renewalOrderList = aggregateOrderProtocol.getOrderList();
		if (renewalOrderList.size() == 1) {
			processSingleOrderRenewal(requestId, pin, orderType, renewalOrderList.get(0), now, Constant.ORDER_SPLIT_TYPE_COMMON);
		} else {
			processMultiOrderRenewal(requestId, region, pin, orderType, renewalOrderList, now);
		}
		logger.info("processAggregateOrderCreateRenew - end");
	}

	/**
	 * 续费一组订单
	 */
	private void processMultiOrderRenewal(String requestId, String region, String pin, Integer newOrderType, List<OrderVo> renewalOrderList, Date now) {
		logger.info("processMultiOrderRenewal - begin, requestId:{}, region:{}, pin:{}, newOrderType:{}, renewalOrderList:{}, date:{}", requestId, region, pin, newOrderType, renewalOrderList, now);
		//价格查询, 根据appCode, serviceCode, region, networkOperator, orderType, 一次查出所有的价格快照
		Set<String> serviceSet = new HashSet<String>();
		int renewalOrderSize = renewalOrderList.size();
		List<Map<String, Object>> serviceList = new ArrayList<>(renewalOrderSize);
		List<Order> newRenewalOrderList = new ArrayList<>(renewalOrderSize);
		for (OrderVo order : renewalOrderList) {
			Order newRenewalOrder = processSingleOrderRenewal(requestId, pin, newOrderType, order, now, Constant.ORDER_SPLIT_TYPE_SUB);
			if (StringUtils.isBlank(region)) {
				region = newRenewalOrder.getRegion();
			}
			newRenewalOrderList.add(newRenewalOrder);

			Map<String, Object> item = new HashMap<>();
			item.put("appCode", newRenewalOrder.getAppCode());
			item.put("serviceCode", newRenewalOrder.getServiceCode());
			item.put("region", newRenewalOrder.getRegion());
			item.put("networkOperator", newRenewalOrder.getNetworkOperator());
            if(CommonUtils.isBillingByConfig(order.getOrderType())) {
				item.put("orderType", 1);
			} else {
				item.put("orderType", 6);
			}
			

			serviceSet.add(newRenewalOrder.getServiceCode());
			serviceList.add(item);
		}

		Map<String, HashMap<String, BigDecimal>> servicePriceSnapshot = priceService.getUnitPriceForServiceList(serviceList);

		//生成计价公式
		Map<Map<String, Object>, Integer> mappingServiceAndCount = new HashMap<>(renewalOrderList.size());
		for (Map<String, Object> item : serviceList) {
			if (mappingServiceAndCount.containsKey(item)) {
				mappingServiceAndCount.put(item, mappingServiceAndCount.get(item) + 1);
			} else {
				mappingServiceAndCount.put(item, 1);
			}
		}
		String mainOrderFormulaStr = JSON.toJSONString(mappingServiceAndCount);

		//主订单快照映射
		String servicePriceSnapshotStr = JSON.toJSONString(servicePriceSnapshot);

		//生产主订单
		String mainOrderServiceCodeStr = Joiner.on(",").join(serviceSet);
		Order mainOrder = new Order();
		mainOrder.setOrderMid(GeneratorIdGen.getOrderMid());
		mainOrder.setTaskId("");
		mainOrder.setGuid("");
		mainOrder.setServiceCode(mainOrderServiceCodeStr);
		mainOrder.setRequestId(requestId);
		mainOrder.setPin(pin);
		mainOrder.setResourceId("");
		mainOrder.setAppCode("taltevik");
		mainOrder.setRegion(region);
		mainOrder.setNetworkOperator(0);
		mainOrder.setStatus(0);
		mainOrder.setIsValid(1);
		mainOrder.setOpType(6);
		mainOrder.setBillingFormula(mainOrderFormulaStr);
		mainOrder.setFormula(mainOrderFormulaStr);
		mainOrder.setPriceSnapshot(servicePriceSnapshotStr);
		mainOrder.setTotalFee(BigDecimal.ZERO); // 主订单的子订单生成后会累加各子订单的总金额
		mainOrder.setActualFee(BigDecimal.ZERO); // 主订单的子订单生成后会累加各子订单的总金额
		mainOrder.setIsActualFeeModified(0);
		mainOrder.setActualPaidFee(BigDecimal.ZERO);
		mainOrder.setCreateTime(now);
		mainOrder.setUpdateTime(now);
		mainOrder.setOperatorType(0);
		mainOrder.setOperatorName(pin);
		mainOrder.setStartTime(now);
		mainOrder.setOrderType(newOrderType);
		mainOrder.setSplitType(Constant.ORDER_SPLIT_TYPE_AGGREGATE);
		mainOrder.setCoupons("");
		mainOrder.setDiscountValue(null);
		mainOrder.setDiscountId(null);
		mainOrder.setIsDeleted(0);
		
		mainOrder.setLogicallyDeleted(0);
		mainOrder.setDiscountId(-1L);
		mainOrder.setDiscountValue(BigDecimal.valueOf(100L));
		mainOrder.setPreviousId(0L);
		mainOrder.setDeleteProcessStatus(Constant.ORDER_DELETE_PROCESS_STATUS_INIT);
		
		//先计算出所有子订单的总金额累加为主订单的总金额
		BigDecimal totalFee = BigDecimal.ZERO;
		for (Order order : newRenewalOrderList) {
			order.setActualFee(order.getTotalFee());
			totalFee = totalFee.add(order.getTotalFee());
		}
		mainOrder.setTotalFee(totalFee);
		mainOrder.setActualFee(totalFee);
		newRenewalOrderList.add(mainOrder);
		//移除不必要的快照信息
		List<Order> orderWithoutUselessSnapshot = priceService.removeUselessSnapshot(newRenewalOrderList);
		for (Order order : orderWithoutUselessSnapshot) {
			if (order.getSplitType() == Constant.ORDER_SPLIT_TYPE_AGGREGATE) {
				mainOrder.setPriceSnapshot(order.getPriceSnapshot());
				break;
			}
		}
		orderMapper.insert(mainOrder);
		logger.info("processMultiOrderRenewal - end");
	}

	/**
	 * 订单新建
	 *
	 * @param orderVo 续费订单
	 *
	 * @return 返回新增的订单
	 */
	private Order processSingleOrderRenewal(String requestId, String pin, Integer newOrderType, OrderVo orderVo, Date now, Integer splitType) {
		//1.根据该orderVo相关参数获取一笔计费期内的有效订单
		Order inBillingStatusDbOrder = getOrder(pin,orderVo.getResourceId(),  orderVo.getAppCode(), orderVo.getServiceCode());
		if(inBillingStatusDbOrder.getOrderType() == 5){
			throw new BizException("按用量计费资源不支持续费！");
		}

		//2.获取订单续费月数
		int renewalMonth = newOrderType -  600;

		//3.逻辑删除同一orderMid下该pin未支付的有效订单
		String orderMid = inBillingStatusDbOrder.getOrderMid();
		orderVo.setOrderMid(inBillingStatusDbOrder.getOrderMid());
		Order dbOrder = inBillingStatusDbOrder;
		logicallyDeleteSameOrderMidUnpaidValidOrder(orderMid,pin);
		//4.1判断当前是否存在未终止的后序订单（根据orderVo.getOrderMid()去判断）
		OrderExample checkExample = new OrderExample();
		checkExample.createCriteria().andPinEqualTo(pin).andOrderMidEqualTo(orderVo.getOrderMid()).andIsValidEqualTo(1)
				.andStatusEqualTo(0).andLogicallyDeletedEqualTo(0);
		List<Order> checkOrder = orderMapper.selectByExample(checkExample);
		if(checkOrder != null && checkOrder.size() != 0){
			logger.error("当前订单已经存在有效的后序订单，不可新建续费订单");
			throw new BizException(502, "当前订单已经存在有效的后序订单，不可新建续费订单");
		}
		int currOrderType = dbOrder.getOrderType();

		List<Order> orderList = new ArrayList<>();
		orderList.add(dbOrder);

		List<Order> newDbOrders = buildNewOrders4Insert(orderList, 6, now);
		Order newDbOrder = newDbOrders.get(0);

		newDbOrder.setIsActualFeeModified(0);
		newDbOrder.setActualPaidFee(BigDecimal.ZERO);
		newDbOrder.setStatus(0);
		newDbOrder.setOrderType(newOrderType);
		newDbOrder.setSplitType(splitType);

		Date startTime = null;
		//5.配置定价订单从当前时间开始续费
		if(isConfigOrder(currOrderType)){
			newDbOrder.setStartTime(now);
			newDbOrder.setEndTime(CommonUtils.datePlusMonths(now, renewalMonth));
			startTime = now;
		}else {
			//6.其他订单，设置当前startTime为上一笔订单的endTime顺延1s
			startTime = new Date(dbOrder.getEndTime().getTime() + 1000);
			if(dbOrder.getEndTime().before(now)){
				AeState aeState = getAeState(dbOrder.getAppCode(),dbOrder.getServiceCode(),dbOrder.getResourceId(),dbOrder.getRegion());
				int newState = aeState == null?1:aeState.getState();
				if(newState == 13){
					//AE状态为13时从当前时间开始
					startTime = now;
					newDbOrder.setStartTime(now);
					newDbOrder.setEndTime(CommonUtils.datePlusMonths(now,renewalMonth));
				}else{
					newDbOrder.setStartTime(dbOrder.getEndTime());
					newDbOrder.setEndTime(CommonUtils.datePlusMonths(dbOrder.getEndTime(),renewalMonth));
				}
			}else{
				//计费期未失效，按上一笔订单的时间区间来计算
				newDbOrder.setStartTime(dbOrder.getStartTime());
				newDbOrder.setEndTime(CommonUtils.datePlusMonths(dbOrder.getEndTime(),renewalMonth));
			}
		}
		//处理失效时间
		Map<String,Date> billTimeBucket = CommonUtils.getBillTimeBucket(startTime,"create",newOrderType);
		Date endTime = billTimeBucket.get("endTime");
		newDbOrder.setStartTime(startTime);
		newDbOrder.setEndTime(endTime);

		newDbOrder.setBillingFormula(dbOrder.getFormula());
		orderAdapter(newDbOrder);

		String region = dbOrder.getRegion();
		int networkOperator = dbOrder.getNetworkOperator();
		if (networkOperator == 0 && (dbOrder.getServiceCode().equals("ip") || dbOrder.getServiceCode().equals("vpn"))) {
			networkOperator = 1;
		}
		Map<String, BigDecimal> newPriceSnapshot = priceService.getUnitPrice(dbOrder.getAppCode(), dbOrder.getServiceCode(), 6,  region, networkOperator);
		if (newPriceSnapshot.size() <= 0) {
			logger.error("无法续费，因单价未定义: {}/{}/orderType:{}/{}/networkOperator:{}.", dbOrder.getAppCode(), dbOrder.getServiceCode(), 6,  region, networkOperator);
			throw new BizException(503, "无法续费，因单价未定义");
		}
		newDbOrder.setSnapshot(JSON.toJSONString(newPriceSnapshot));
		newDbOrder.setPriceSnapshot(newDbOrder.getSnapshot());

		//IP订单将formula里的rt或bd改为bw
		Map<String, Number> mapFormulas = JSON.parseObject(dbOrder.getFormula(), HashMap.class);
		boolean formulaModified = false;
		if (dbOrder.getServiceCode().equals("ip")) {
			//处理ip的rt-->bw
			if(mapFormulas.containsKey("rt")){
				Number bw =  mapFormulas.remove("rt");
				mapFormulas.put("bw", bw);
				formulaModified = true;
			}else if(mapFormulas.containsKey("bd")){
				Number bw =  mapFormulas.remove("bd");
				mapFormulas.put("bw", bw);
				formulaModified = true;
			}
		}
		//处理计费单位timeUnit
		if (mapFormulas.containsKey("timeUnit")) {
			mapFormulas.remove("timeUnit");
			formulaModified = true;
		}
		if (formulaModified) {
			newDbOrder.setFormula(JSON.toJSONString(mapFormulas));
			newDbOrder.setBillingFormula(JSON.toJSONString(mapFormulas));
		}


		BigDecimal totalPrice= billService.calculateTimedPriceForOrder(newDbOrder, null);

		newDbOrder.setTotalFee(totalPrice);
		newDbOrder.setActualFee(totalPrice);
		newDbOrder.setCreateTime(now);
		newDbOrder.setUpdateTime(now);

		// 对于新生成订单，必须使用如下字段
		newDbOrder.setOrderType(newOrderType);
		newDbOrder.setTaskId(orderVo.getTaskId());
		newDbOrder.setGuid(orderVo.getGuid());
		newDbOrder.setRequestId(requestId);
		newDbOrder.setDiscountId(-1L);
		newDbOrder.setDiscountValue(BigDecimal.valueOf(100));

		newDbOrder.setOperatorType(0);
		newDbOrder.setOperatorName(pin);
		List<Order> orderWithoutUselessSnapshot = priceService.removeUselessSnapshot(Arrays.asList(newDbOrder));
		int addRow = orderMapper.insert(orderWithoutUselessSnapshot.get(0));
		if (addRow != 1) {
			logger.error("续费: 更新订单失败: {}", newDbOrder.toString());
			throw new BizException(504, "processOrderRenew(): orderMapper.updateRenew() failed.");
		}else {
			logger.info("续费: 更新订单成功: {}", newDbOrder.toString());
		}
		return newDbOrder;
	}

	/**
	 * 逻辑删除订单
	 * 伪接口（只逻辑删除订单并没有将资源释放）
	 */
	private void inValidAndLogicallyDeleteOrder(Order dbOrder) {
		logger.info("inValidAndLogicallyDeleteOrder() - begin: dbOrder:{}", dbOrder);
		List<Order> orderList = new ArrayList<>();
		orderList.add(dbOrder);
		List<Order> orderList4Insert = buildNewOrders4Insert(orderList, 10, new Date());
		Order order4Insert = orderList4Insert.get(0);
		order4Insert.setIsValid(0);
		order4Insert.setLogicallyDeleted(1);
		order4Insert.setOperatorType(-1);
		int rows = orderMapper.insertSelective(order4Insert);
		if(rows !=1){
			logger.error("逻辑删除订单出错");
			throw new BizException(601,"逻辑删除订单出错");
		}
		//只设置id和isValid
		Order record = new Order();
		record.setId(dbOrder.getId());
		record.setIsValid(0);
		logger.info("inValidAndLogicallyDeleteOrder - updateByPrimaryKeySelective params record:{}",record);
		orderMapper.updateByPrimaryKeySelective(record);
		logger.info("inValidAndLogicallyDeleteOrder - end.");
	}

	@Override
	@Transactional
	public void processAggregateOrderCreateResizeFormula(AggregateOrderProtocol aggregateOrderProtocol) {
		logger.info("processAggregateOrderCreateResizeFormula - begin, protocol:{}", aggregateOrderProtocol);

		OrderVo resizeOrderParams = aggregateOrderProtocol.getOrderList().get(0);
		String appCode = resizeOrderParams.getAppCode();
		String serviceCode = resizeOrderParams.getServiceCode();
		String resourceId = resizeOrderParams.getResourceId();
		String pin = aggregateOrderProtocol.getPin();
		Order billingStatusOrder = getOrder(pin, resourceId,appCode, serviceCode);
		String orderMid =  billingStatusOrder.getOrderMid();
		resizeOrderParams.setOrderMid(orderMid); //为了方便作后期逻辑

		Order dbOrder = billingStatusOrder;
		dbOrder.setBillingFormula(dbOrder.getFormula());
		dbOrder.setSnapshot(dbOrder.getPriceSnapshot());

		if(billingStatusOrder.getOrderType() == 5){
			throw new BizException("按用量计费资源不支持续费！");
		}

		logger.info("processAggregateOrderCreateResizeFormula - detail, dbOrder:{}", dbOrder);

		// 判断该订单对应的ae状态
		checkAe(dbOrder);

		logicallyDeleteSameOrderMidUnpaidValidOrder(orderMid, pin);

		//如果是配置类定价的,做一次转换
		if (CommonUtils.isBillingByConfig(dbOrder.getOrderType())) {
			resizeOrderParams.setBillingFormula(CommonUtils.transferConfigOrderFormula(resizeOrderParams.getBillingFormula()));
		}

		Date now = aggregateOrderProtocol.getTime();
		Order newOrder = new Order();
		BeanUtils.copyProperties(dbOrder, newOrder);
		//需要设置新单的字段
		newOrder.setIsActualFeeModified(0);
		newOrder.setActualPaidFee(BigDecimal.ZERO);
		//COPY的字段中不晓得此单的requestId
		newOrder.setRequestId(aggregateOrderProtocol.getRequestId());
		newOrder.setTaskId(resizeOrderParams.getTaskId());
		newOrder.setGuid(resizeOrderParams.getGuid());
		//生成新订单previous_id 是旧单的主键
		newOrder.setPreviousId(dbOrder.getId());
		newOrder.setOperatorType(aggregateOrderProtocol.getOperatorType());
		if (aggregateOrderProtocol.getOperatorType() == 0) {
			//pin发起
			newOrder.setOperatorName(aggregateOrderProtocol.getPin());
		} else if (aggregateOrderProtocol.getOperatorType() == 1) {
			newOrder.setOperatorName(aggregateOrderProtocol.getOperatorPin());
		}
		newOrder.setOpType(7);
		newOrder.setStatus(0);
		newOrder.setSplitType(Constant.ORDER_SPLIT_TYPE_COMMON);
		newOrder.setFormula(resizeOrderParams.getBillingFormula());
		newOrder.setBillingFormula(resizeOrderParams.getBillingFormula());
		newOrder.setUpdateTime(now);
		// 新单从当前时间开始，结束时间沿用旧单的结束时间
		newOrder.setStartTime(now);
		newOrder.setEndTime(dbOrder.getEndTime());
		newOrder.setCreateTime(now);

		//订单是否适配收口service
		orderAdapter(newOrder);
		Map<String, BigDecimal> priceSnapshot = priceService.getUnitPrice(dbOrder.getAppCode(), dbOrder.getServiceCode(), newOrder.getOrderType(),  dbOrder.getRegion(),dbOrder.getNetworkOperator());
		newOrder.setSnapshot(JSON.toJSONString(priceSnapshot));
		newOrder.setPriceSnapshot(JSON.toJSONString(priceSnapshot));


		//xbase定价
		if (CommonUtils.isBillingByMonthsX(dbOrder.getOrderType())) {
			BigDecimal price = calculateUpdatePrice(dbOrder, newOrder, now);
			price = price.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : price;
			// 覆盖{totalFee}和{actualFee}
			newOrder.setTotalFee(price);
			newOrder.setActualFee(price);
		} else if (CommonUtils.isBillingByConfig(dbOrder.getOrderType())) {
			//配置得定价得计费方式
			BigDecimal price = billService.getTotalPriceX(dbOrder.getAppCode(), dbOrder.getServiceCode(),
					JSON.parseObject(resizeOrderParams.getBillingFormula(), Map.class),
					dbOrder.getOrderType(), resizeOrderParams.getRegion(), resizeOrderParams.getNetworkOperator(), 1);
			price = price.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : price;
			newOrder.setTotalFee(price);
			newOrder.setActualFee(price);
		} else {
			logger.error("不支持对该计费周期类型（{}）的订单升进行降配操作",dbOrder.getOrderType());
			throw new BizException("不支持对该计费周期类型的订单升进行降配操作");
		}
		//不使用优惠券
		newOrder.setDiscountId(-1L);
		newOrder.setDiscountValue(BigDecimal.valueOf(100));

		logger.info("processAggregateOrderCreateResizeFormula - insertSelective param , newOrder:{}", newOrder);
		List<Order> list = priceService.removeUselessSnapshot(Arrays.asList(newOrder));
		int addRow = orderMapper.insertSelective(list.get(0));
		if (addRow != 1) {
			logger.error(" order resize formula error: {}", dbOrder.toString());
			throw new BizException(503, "processOrderRenew(): orderMapper.updateRenew() failed.");
		}else{
			logger.info("order resize formula success: {}", dbOrder.toString());
		}
		logger.info("processAggregateOrderCreateResizeFormula - end, successed:{}",addRow == 1);
	}


}
