package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.GeneratorIdGen;
import com.taltevik.billing.domain.Config;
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

	@Autowired(required = false)
	private OrderMapper orderMapper;

	@Autowired(required = false)
	private PriceService priceService;

	@Resource(name = "defaultBillServiceTemplate")
	private BillService billService;

	@Autowired
	private ConfigService configService;

	/**
	 * 根据订单mid和计费状态将相应的有效订单设置为失效
	 */
	@Deprecated
	private void inValidOrdersByOrderMidsAndStatus(List<String> orderMids, List<Integer> billingStatus) {
		OrderExample example = new OrderExample();
		example.createCriteria().andOrderMidIn(orderMids).andIsValidEqualTo(1).andLogicallyDeletedEqualTo(0);
		if (billingStatus != null && billingStatus.size() > 0) {
			example.getOredCriteria().get(0).andStatusIn(billingStatus);
		}
		Order record = new Order();
		record.setIsValid(0);
		int updateRows = orderMapper.updateByExampleSelective(record, example);
		logger.info("已将{}条记录设置为失效", updateRows);
	}

	/**
	 * 聚合一揽子订单资源创建失败处理
	 */
	private void processAggregateOrderChargeFailed(List<OrderVo> orderVoList, Date now) {
		logger.info("processAggregateOrderChargeFailed");

		OrderVo orderVo = orderVoList.get(0);
		String guid = null;
		List<String> guids = new ArrayList<String>();
		for (OrderVo item : orderVoList) {
			guid = item.getGuid();
			guids.add(guid);
		}

		OrderExample example = new OrderExample();
		example.createCriteria().andPinEqualTo(orderVo.getPin()).andGuidIn(guids).andIsValidEqualTo(1).andLogicallyDeletedEqualTo(0);
		List<Order> orders = orderMapper.selectByExample(example);
		if (orders == null || orders.size() == 0) {
			logger.error("获取订单失败");
			throw new BizException(563, "获取订单失败");
		}
		Order order = orders.get(0);
		if (order.getOpType() == 9) {
			logger.info("当前订单状态为资源创建失败，无需更新，作为成功返回");
			return;
		}
		updateOpType(order.getPin(), 9, orders, now);
		if (order.getSplitType() == Constant.ORDER_SPLIT_TYPE_SUB) {
			// 执行一次检测：若requestId对应的小订单已全部失败，则将requestId对应的大订单的状态更新为创建失败
			OrderExample checkExample = new OrderExample();
			checkExample.createCriteria().andPinEqualTo(orderVo.getPin()).andRequestIdEqualTo(order.getRequestId()).andIsValidEqualTo(1).andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_SUB).andOpTypeNotEqualTo(9);
			int count = orderMapper.countByExample(checkExample);
			if (count == 0) {
				logger.info("requestId=>{}订单已全部失败", order.getRequestId());
				String requestId = order.getRequestId();
				OrderExample mainExample = new OrderExample();
				mainExample.createCriteria().andPinEqualTo(orderVo.getPin()).andRequestIdEqualTo(requestId).andIsValidEqualTo(1).andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_AGGREGATE);
				orders = orderMapper.selectByExample(mainExample);
				if (orders == null || orders.size() != 1) {
					logger.error("获取大订单失败，requestId=>{}", requestId);
					throw new BizException(530, "获取大订单失败");
				}
				updateOpType(order.getPin(), 9, orders, now);
			}
		}
	}

	/**
	 * 构造旧订单列表，用于更新数据库状态
	 */
	private List<Order> buildOldOrders4Update(List<Order> orders, Integer opType, Date now) {
		List<Order> result = new ArrayList<Order>();
		if (orders != null && orders.size() > 0) {
			for (Order item : orders) {
				Order order = new Order();
				result.add(order);
				order.setId(item.getPreviousId());
				order.setIsValid(0);
			}
		}
		return result;
	}

	/**
	 * 构造新订单列表，用于保存到数据库
	 */
	private List<Order> buildNewOrders4Insert(List<Order> orders, Integer opType, Date now) {
		List<Order> result = new ArrayList<Order>();
		if (orders != null && orders.size() > 0) {
			for (Order item : orders) {
				Order order = new Order();
				result.add(order);
				BeanUtils.copyProperties(item, order);
				order.setId(null);
				order.setPreviousId(item.getId());
				order.setOpType(opType);
				order.setUpdateTime(now);
				order.setOpComment(null);
				order.setOperatorType(null);
				order.setOperatorName(null);
				if (opType == 5) {

				} else {
					if (opType == 11) {
						order.setDeleteProcessStatus(Constant.ORDER_DELETE_PROCESS_STATUS_PASS);
					} else if (opType == 12) {
						order.setDeleteProcessStatus(Constant.ORDER_DELETE_PROCESS_STATUS_INIT);
					}

				}
			}
		}
		return result;
	}

	/**
	 * 校验不存在指定操作类型的订单，否则抛出异常
	 */
	private void checkNotExistOpType(String pin, List<String> guids, List<Integer> opTypes) {
		OrderExample checks = new OrderExample();
		checks.createCriteria().andPinEqualTo(pin).andGuidIn(guids).andOpTypeIn(opTypes).andLogicallyDeletedEqualTo(0);
		int count = orderMapper.countByExample(checks);
		if (count != 0) {
			logger.error("操作类型不合法:存在OP_TYPE为{}的订单", opTypes);
			throw new BizException(503, "操作类型不合法");
		}
	}

	private List<Order> transferAggregateProtocolToOrders(AggregateOrderProtocol aggregateOrderProtocol) {
		logger.info("transferAggregateProtocolToOrders - begin, protocol:{}", aggregateOrderProtocol);
		int orderSize = aggregateOrderProtocol.getOrderList().size();
		Date now = aggregateOrderProtocol.getTime();
		// 需查询unit price的service列表
		Map<Map<String, Object>, Integer> mappingServiceAndCount = new HashMap<Map<String, Object>, Integer>(orderSize);
		List<Map<String, Object>> serviceList = new ArrayList<Map<String, Object>>();
		for (OrderVo orderVo : aggregateOrderProtocol.getOrderList()) {
			Map<String, Object> item = new HashMap<String, Object>();
			// 构造用于查询的数据
			item.put("appCode", orderVo.getAppCode());
			item.put("serviceCode", orderVo.getServiceCode());
			item.put("region", orderVo.getRegion());
			item.put("networkOperator", orderVo.getNetworkOperator());
			if (CommonUtils.isBillingByConfig(orderVo.getOrderType())) {
				item.put("orderType", 1);
			} else if (CommonUtils.isBillingByMonthsX(orderVo.getOrderType())) {
				item.put("orderType", 6);
			} else {
				item.put("orderType", 5);
			}
			/////////////////////////////////////////////////////////////////////////
			// 判断是否需要将需查询的数据存入到serviceList中
			if (mappingServiceAndCount.size() == 0) {
				// 若serviceList是空的，直接加入
				mappingServiceAndCount.put(item, 1);
				serviceList.add(item);
				continue;
			} else {
				for (Map<String, Object> key : serviceList) {
					if (CommonUtils.equalMaps(key, item)) {
						// 若元素已经存在，修改计数值，并直接退出
						mappingServiceAndCount.put(key, mappingServiceAndCount.get(key) + 1);
						break;
					} else {
						// 若没有相等元素，则修改计数值
						mappingServiceAndCount.put(item, 1);
					}
				}
				// 然后将相应的数据加入列表中
				serviceList.add(item);
			}
		}
		// 拿到价格列表
		Map<String, HashMap<String, BigDecimal>> servicePriceSnapshot = priceService.getUnitPriceForServiceList(serviceList);
		List<Order> orderList = new ArrayList<Order>();
		Order baseOrder = new Order();
		// 构造基础信息
		{
			baseOrder.setRequestId(aggregateOrderProtocol.getRequestId());
			baseOrder.setPin(aggregateOrderProtocol.getPin());
			baseOrder.setResourceId("");
			baseOrder.setAppCode("taltevik");
			baseOrder.setServiceCode("");
			baseOrder.setRegion(aggregateOrderProtocol.getRegion());
			baseOrder.setNetworkOperator(0);
			baseOrder.setStatus(0);
			baseOrder.setIsValid(1);
			baseOrder.setOpType(1);
			baseOrder.setFormula(JSON.toJSONString(mappingServiceAndCount));
			baseOrder.setPriceSnapshot(JSON.toJSONString(servicePriceSnapshot));
			baseOrder.setTotalFee(BigDecimal.ZERO);
			baseOrder.setActualFee(BigDecimal.ZERO);
			baseOrder.setIsActualFeeModified(0);
			baseOrder.setActualPaidFee(BigDecimal.ZERO);
			baseOrder.setCreateTime(now);
			baseOrder.setUpdateTime(now);
			baseOrder.setOperatorType(0);
			baseOrder.setOperatorName(aggregateOrderProtocol.getPin());
			baseOrder.setStartTime(now);
			baseOrder.setOrderType(aggregateOrderProtocol.getOrderType());
			baseOrder.setSplitType(Constant.ORDER_SPLIT_TYPE_AGGREGATE);

			baseOrder.setCoupons("");
			baseOrder.setDiscountValue(null);
			baseOrder.setDiscountId(null);
			baseOrder.setIsDeleted(0);
			baseOrder.setLogicallyDeleted(0);
			baseOrder.setDiscountId(-1L);
			baseOrder.setDiscountValue(BigDecimal.valueOf(100L));
			baseOrder.setPreviousId(0L);
			baseOrder.setDeleteProcessStatus(Constant.ORDER_DELETE_PROCESS_STATUS_INIT);
		}

		if (orderSize == 1) {
			OrderVo orderVo = aggregateOrderProtocol.getOrderList().get(0);
			baseOrder.setOrderMid(GeneratorIdGen.getOrderMid());
			baseOrder.setTaskId(orderVo.getTaskId());
			baseOrder.setGuid(orderVo.getGuid());
			baseOrder.setAppCode(orderVo.getAppCode());
			baseOrder.setServiceCode(orderVo.getServiceCode());
			baseOrder.setNetworkOperator(orderVo.getNetworkOperator());
			baseOrder.setFormula(orderVo.getBillingFormula());
			baseOrder.setBillingFormula(JSON.toJSONString(orderVo.getFormula()));
			baseOrder.setSplitType(Constant.ORDER_SPLIT_TYPE_COMMON);
			orderList.add(baseOrder);
		} else {
			// 构造基础信息
			baseOrder.setOrderMid(GeneratorIdGen.getOrderMid());
			baseOrder.setTaskId("");
			baseOrder.setGuid("");
			baseOrder.setServiceCode("");
			baseOrder.setBillingFormula(JSON.toJSONString(mappingServiceAndCount));
			// 构造order列表
			Set<String> serviceSet = new HashSet<String>();
			for (OrderVo orderVo : aggregateOrderProtocol.getOrderList()) {
				int orderTypeOfSubOrder = baseOrder.getOrderType();
				if ("ip".contains(orderVo.getServiceCode()) && orderVo.getOrderType() == 5) {
					orderTypeOfSubOrder = orderVo.getOrderType();
				}
				Order order = new Order();
				orderList.add(order);
				BeanUtils.copyProperties(baseOrder, order);
				order.setOrderType(orderTypeOfSubOrder);
				order.setOrderMid(GeneratorIdGen.getOrderMid());
				order.setTaskId(orderVo.getTaskId());
				order.setGuid(orderVo.getGuid());
				order.setAppCode(orderVo.getAppCode());
				order.setServiceCode(orderVo.getServiceCode());
				order.setNetworkOperator(orderVo.getNetworkOperator());
				order.setBillingFormula(JSON.toJSONString(orderVo.getFormula()));
				order.setFormula(orderVo.getBillingFormula());
				order.setSplitType(Constant.ORDER_SPLIT_TYPE_SUB);
				order.setPreviousId(0L);
				serviceSet.add(orderVo.getServiceCode());
			}
			Joiner joiner = Joiner.on(",");
			baseOrder.setServiceCode(joiner.join(serviceSet));
			baseOrder.setAppCode(aggregateOrderProtocol.getOrderList().get(0).getAppCode());
		}
		// 计算并设置各订单的总价
		billService.calculateAndSetTotalFee(orderList, servicePriceSnapshot);
		if (orderSize > 1) {
			BigDecimal totalFee = BigDecimal.ZERO;
			for (Order order : orderList) {
				// 首先将totalFee复制给实付
				order.setActualFee(order.getTotalFee());
				totalFee = totalFee.add(order.getTotalFee());
			}
			baseOrder.setTotalFee(totalFee);
			baseOrder.setActualFee(totalFee);
		} else {
			baseOrder.setActualFee(baseOrder.getTotalFee());
		}
		List<Order> result = new ArrayList<Order>();
		result.add(baseOrder);
		if (orderSize > 1) {
			result.addAll(orderList);
		}
		return result;
	}

	private Integer getSysConfigValue(String key) {
		Config config = configService.selectByKey(key);
		if (config != null) {
			return config.getValue();
		}
		return null;
	}

	private void logicallyDeleteSameOrderMidUnpaidValidOrder(String orderMid, String pin) {
		logger.info("logicallyDeleteSameOrderMidUnpaidValidOrder - begin, orderMid:{}, pin:{}", orderMid, pin);
		Order lastValidOrder = getOrderByOrderMid(orderMid, pin);
		if (lastValidOrder == null) {
			logger.error("获取当前有效订单失败");
			throw new BizException(501, "获取当前有效订单失败");
		}
		if (lastValidOrder.getStatus() == 0) {
			// 检测当前lastValidOrder的状态，若为更新中则不允许续费
			if (lastValidOrder.getOpType() == 3) {
				logger.error("当前资源状态（更新中）不允许续费");
				throw new BizException(501, "当前资源状态（更新中）不允许续费");
			}
			// 若为批量续费中的订单，则将同一requestId下未支付的有效批量续费订单逻辑删除
			String requestId = lastValidOrder.getRequestId();
			Integer opType = lastValidOrder.getOpType();
			if (StringUtils.isNoneBlank(requestId) && (opType == 6)) {
				List<Integer> opTypes = Arrays.asList(6);
				List<Order> batchRenewalOrderList = orderMapper.getOrderListGroupByRequestIds(Arrays.asList(requestId), opTypes);
				for (Order renewalOrder : batchRenewalOrderList) {
					if (renewalOrder.getStatus() == 0 && renewalOrder.getIsValid() == 1) {
						// 作逻辑删除
						inValidAndLogicallyDeleteOrder(renewalOrder);
					}
				}
			} else {
				// 作逻辑删除
				inValidAndLogicallyDeleteOrder(lastValidOrder);
			}
		}
		logger.info("logicallyDeleteSameOrderMidUnpaidValidOrder - end");
	}

	@Override
	public void setPriceSnapshotPolicy(List<Order> orderList, int getPricePolicyType) {
		logger.info("setOrderPriceSnapshotPolicy - begin, orderList:{} ,getPricePolicyType={}", orderList, getPricePolicyType);
		try {
			if (getPricePolicyType != 1 && getPricePolicyType != 2 && getPricePolicyType != 3) {
				logger.info("setOrderPriceSnapshotPolicy-paremeter error,getPricePolicyType={}", getPricePolicyType);
			}
			if (orderList.size() > 0) {
				switch (getPricePolicyType) {
				case 1:
					for (Order item : orderList) {
						String newPriceSnapshotStr = null;
						Map<String, BigDecimal> newPriceSnapshot = priceService.getUnitPrice(item.getAppCode(), item.getServiceCode(), item.getOrderType(), item.getRegion(), item.getNetworkOperator());
						newPriceSnapshotStr = JSON.toJSONString(newPriceSnapshot);
						item.setSnapshot(newPriceSnapshotStr);
					}
					break;
				case 2:
					for (Order item : orderList) {
						item.setSnapshot(item.getPriceSnapshot());
					}
					break;
				case 3:

					break;
				default:
				}

			}
		} catch (Exception e) {
			logger.error("setOrderPriceSnapshotPolicy,error:{}", e);
		}
		logger.info("setOrderPriceSnapshotPolicy-end!");
	};

	@Override
	public int countUnpaidOrderByPin(String pin) {
		OrderExample countExample = new OrderExample();
		countExample.createCriteria().andPinEqualTo(pin).andStatusEqualTo(0).andOpTypeIn(Arrays.asList(1, 2, 6, 7)).andIsValidEqualTo(1).andIsDeletedEqualTo(0).andLogicallyDeletedEqualTo(0);
		int count = 0;
		try {
			count = orderMapper.countByExample(countExample);
		} catch (Exception e) {
			logger.error("countUnpaidOrderByPin - error", e);
		}
		return count;
	}

	@Override
	public Order getInBillingStatusOrderByResourceId(String resourceId) {
		logger.info("getInBillingStatusOrderByResourceId - begin, resourceId:{}", resourceId);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("resourceId", resourceId);
		Order order = null;
		try {
			order = orderMapper.getOrder(params);
		} catch (Exception e) {
			logger.error("getInBillingStatusOrderByResourceId - error", e);
		}
		logger.info("getInBillingStatusOrderByResourceId - end, order:{}", order);
		return order;
	}

	@Override
	public List<String> getExpiringServiceList(String pin) {
		return orderMapper.getExpiringServiceList(pin);
	}
}
