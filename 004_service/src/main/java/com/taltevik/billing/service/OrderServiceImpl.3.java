package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.BillingType;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.BillVo;
import com.taltevik.billing.fs.BillVo2UC;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.mapper.BillingTypeMapper;
import com.taltevik.billing.mapper.OrderArchiveMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.exception.RemoteException;
import com.taltevik.billing.service.po.Discount;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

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

	@Autowired(required = false)
	private OrderMapper orderMapper;

	@Autowired(required = false)
	private OrderArchiveMapper orderArchiveMapper;

	@Autowired(required = false)
	private BillingTypeMapper billingTypeMapper;

	@Autowired(required = false)
	private PriceService priceService;

	@Resource(name = "defaultBillServiceTemplate")
	private BillService billService;

	private void generateCurrentBill(Order newOrder , Date currentDate , Order renewedOrder) {
		Date settlementDate = currentDate;
		long billId = this.billService.generateBill(newOrder , null , settlementDate , false , new Discount(
				newOrder.getDiscountId() , newOrder.getDiscountValue().doubleValue()) ,
				6 , renewedOrder);
		if (billId <= 0L) {
			logger.error("续费：生成新账单失败: {}, 计费时间: {}" , new Object[] {newOrder.toString() ,
					settlementDate.toString()});
			throw new RemoteException("processOrderRenew(): billService.generateBill() failed.");
		} else {
			Bill bill = this.billService.getBill(billId , newOrder.getPin());
			if (bill.getStatus().intValue() != 1) {
				logger.error("续费: 新账单扣款失败，按欠费处理：{}" , new Object[] {bill.toString()});
			} else {
				logger.error("续费: 新账单扣款成功，续费完成：{}" , new Object[] {bill.toString()});
			}
		}
	}

	private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());

	public Order getCurrentOrderByResource(String pin , String resourceId , String appCode , String serviceCode) {
		Map<String , Object> m = new HashMap<String , Object>();
		m.put("appCode" , appCode);
		m.put("serviceCode" , serviceCode);
		m.put("resourceId" , resourceId);
		m.put("pin" , pin);
		Order order = this.orderMapper.getCurrentOrderByResource(m);
		return order;
	}

	@Override
	public Order getOrder(String pin , String resourceId , String appCode , String serviceCode) {
		logger.info("getOrder() - begin,pin:{},resourceId:{},appCode:{},serviceCode:{}" ,
				new Object[] {pin , resourceId , appCode , serviceCode});
		Map<String , Object> params = new HashMap<String , Object>(4);
		params.put("pin" , pin);
		params.put("resourceId" , resourceId);
		params.put("appCode" , appCode);
		params.put("serviceCode" , serviceCode);

		Order order = this.orderMapper.getOrder(params);
		if (null != order) {
			Date createTime = orderMapper.getOrderResourceCreateTime(order.getPin() , order.getResourceId());
			if (null != createTime) {
				order.setCreateTime(createTime);
			}
		}

		logger.info("getOrder() - end,order:{}" , new Object[] {order});
		return order;
	}

	public Order getAutoRenewOrder(String pin , String resourceId , String appCode , String serviceCode , String region ,
			Date renewStarttime , Date renewEndtime) {
		Map<String , Object> params = new HashMap<String , Object>();
		params.put("pin" , pin);
		params.put("resourceId" , resourceId);
		params.put("appCode" , appCode);
		params.put("serviceCode" , serviceCode);
		params.put("region" , region);
		params.put("renewStarttime" , renewStarttime);
		params.put("renewEndtime" , renewEndtime);
		return orderMapper.getOrder(params);
	}

	@Override
	public Order getOrder(long id) {
		Map<String , Object> params = new HashMap<String , Object>(1);
		params.put("id" , id);

		return this.orderMapper.getOrder(params);
	}

	/**
	 * 根据订单id获取订单
	 * 
	 * @param id
	 */
	public Order getOrderById(long id) {
		return orderMapper.getOrderById(id);
	}

	@Override
	public List<Order> getOrders(String pin , Date startTime , Date endTime) {
		Map<String , Object> params = new HashMap<String , Object>(3);
		params.put("pin" , pin);
		params.put("startTime" , startTime);
		params.put("endTime" , endTime);
		params.put("isValid" , 1);

		return this.orderMapper.getOrders(params);
	}

	@Override
	public List<Order> getOrders(Integer orderType) {
		Map<String , Object> params = new HashMap<String , Object>(1);
		params.put("orderType" , orderType);
		params.put("isValid" , 1);
		params.put("isDeleted" , 0);

		return this.orderMapper.getOrders(params);
	}

	@Override
	public List<Order> getOrders(Integer orderType , String appCode , String serviceCode) {
		Map<String , Object> params = new HashMap<String , Object>(1);
		params.put("orderType" , orderType);
		params.put("appCode" , appCode);
		params.put("serviceCode" , serviceCode);
		params.put("isValid" , 1);
		params.put("isDeleted" , 0);
		return this.orderMapper.getOrders(params);
	}

	@Override
	public List<Order> getOrders(String requestId , Integer opType) {
		Map<String , Object> params = new HashMap<String , Object>(3);
		params.put("requestId" , requestId);
		params.put("opType" , opType);
		return orderMapper.getOrdersByRequestIdAndOpType(params);
	}

	@Override
	public List<Order> getOrders4Pin(int orderType , String pin) {
		logger.info("getOrders4Pin - begin,orderType:{},pin:{}" , new Object[] {orderType , pin});
		Map<String , Object> params = new HashMap<String , Object>(4);
		params.put("orderType" , orderType);
		params.put("isValid" , 1);
		params.put("isDeleted" , 0);
		params.put("pin" , pin);
		List<Order> list = this.orderMapper.getOrders(params);
		logger.info("getOrders4Pin - end,result:{}" , new Object[] {list});
		return list;
	}

	@Override
	@Transactional
	public void processAggregateOrderCancel(String pin , String requestId) {
		logger.info("processAggregateOrderCancel - begin,pin:{},requestId:{}" , new Object[] {pin , requestId});
		Integer opType = 5;
		OrderExample example = new OrderExample();
		example.createCriteria().andRequestIdEqualTo(requestId).andPinEqualTo(pin).andIsValidEqualTo(1)
				.andLogicallyDeletedEqualTo(0);

		List<Order> dbOrders = orderMapper.selectByExample(example);

		if (dbOrders == null || dbOrders.size() == 0) {
			logger.error("get order failed");
			throw new BizException(501 , "获取订单失败");
		} else if (dbOrders.get(0).getOpType() == opType) {
			logger.warn("订单已取消，不可重复取消;作为成功处理");
		} else {
			List<Order> dbOrdersAll = dbOrders;

			this.updateOpType(pin, opType, dbOrdersAll, new Date());
			logger.info("processAggregateOrderCancel - end");
		}
	}

	@Override
	public List<Order> getSubOrdersByRequestId(String requestId) {
		logger.info("getSubOrdersByRequestId - begin,requestId:{}" , new Object[] {requestId});

		OrderExample example = new OrderExample();
		example.createCriteria().andRequestIdEqualTo(requestId)
		// 设置是否为子订单
				.andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_SUB).andIsValidEqualTo(1).andLogicallyDeletedEqualTo(0);


		List<Order> list = this.orderMapper.selectByExample(example);
		logger.info("getSubOrdersByRequestId - end,result:{}" , new Object[] {list});
		return list;
	}

	@Override
	public List<Order> getOrders(String pin , String appCode , String serviceCode , String orderType , int status ,
			Date startTime , Date endTime , int offset , int count) {
		Map<String , Object> params = new HashMap<String , Object>();
		params.put("pin" , pin);
		params.put("appCode" , appCode);
		params.put("serviceCode" , serviceCode);
		if (null != orderType) {
			if (orderType.equals("year")) {
				params.put("orderTypeYear" , orderType);
			} else {
				params.put("orderType" , Integer.valueOf(orderType));
			}
		}
		params.put("status" , Integer.valueOf(status));
		params.put("startTime" , startTime);
		params.put("endTime" , endTime);
		params.put("offset" , Integer.valueOf(offset));
		params.put("count" , Integer.valueOf(count));
		params.put("isValid" , 1);
		return this.orderMapper.getOrders(params);
	}

	@Override
	public List<Order> getFinishAndDiscardOrders(String pin , String appCode , String serviceCode , Date startTime ,
			Date endTime , int offset , int count) {
		Map<String , Object> params = new HashMap<String , Object>();
		params.put("pin" , pin);
		params.put("appCode" , appCode);
		params.put("serviceCode" , serviceCode);
		params.put("status" , "2,3");
		params.put("startTime" , startTime);
		params.put("endTime" , endTime);
		params.put("offset" , Integer.valueOf(offset));
		params.put("count" , Integer.valueOf(count));
		return this.orderMapper.getFinishAndDiscardOrders(params);
	}

	@Override
	public int getOrderCount(String pin , String appCode , String serviceCode , String orderType , int status ,
			Date startTime , Date endTime) {
		Map<String , Object> params = new HashMap<String , Object>();
		if (null != orderType) {
			if (orderType.equals("year")) {
				params.put("orderTypeYear" , orderType);
			} else {
				params.put("orderType" , Integer.valueOf(orderType));
			}
		}
		params.put("pin" , pin);
		params.put("appCode" , appCode);
		params.put("serviceCode" , serviceCode);
		params.put("status" , Integer.valueOf(status));
		params.put("bizStartTime" , startTime);
		params.put("bizEndTime" , endTime);
		return this.orderMapper.getOrderCount(params);
	}

	@Override
	public List<Order> getOrders(Map<String , Object> params) {
		return this.orderMapper.getOrders(params);
	}

	@Override
	public List<Order> getExpiringOrders(Map<String , Object> params) {
		String key = "expireInDays";
		if (params.containsKey(key)) {
			if (Integer.parseInt(params.get(key).toString()) < 0) {
				params.remove(key);
			}
		}
		List<Order> orders = this.orderMapper.getExpiringOrders(params);

		if (null != orders && orders.size() > 0) {
			for (Order order : orders) {
				Date createTime = orderMapper.getOrderResourceCreateTime(order.getPin() , order.getResourceId());
				if (null != createTime) {
					order.setCreateTime(createTime);
				}
			}
		}

		return orders;
	}

	@Override
	public List<String> getExpiringResourceIds(Map<String , Object> params) {
		String key = "expireInDays";
		if (params.containsKey(key)) {
			if (Integer.parseInt(params.get(key).toString()) < 0) {
				params.remove(key);
			}
		}
		List<String> resourceIds = this.orderMapper.getExpiringResourceIds(params);
		return resourceIds;
	}

	@Override
	public int getExpiringOrderCount(Map<String , Object> params) {
		String key = "expireInDays";
		if (params.containsKey(key)) {
			if (Integer.parseInt(params.get(key).toString()) < 0) {
				params.remove(key);
			}
		}
		return this.orderMapper.getExpiringOrderCount(params);
	}

	@Override
	public List<BillingType> getBillingTypes() {
		Map<String , Object> params = new HashMap<String , Object>();
		params.put("orderBy" , "category,billing_type");
		return this.billingTypeMapper.getBillingTypes(params);
	}

	private Map<String , Object> getUpdateOrderMap(Order order) {
		Map<String , Object> updateOrder = new HashMap<String , Object>();
		updateOrder.put("appCode" , order.getAppCode());
		updateOrder.put("serviceCode" , order.getServiceCode());
		updateOrder.put("resourceId" , order.getResourceId());
		updateOrder.put("endTime" , order.getEndTime());
		updateOrder.put("updateTime" , new Date());
		updateOrder.put("status" , Integer.valueOf(2));
		return updateOrder;
	}

	private Map<String , Object> orderMap(Order order) {
		Map<String , Object> updateOrder = new HashMap<String , Object>();
		updateOrder.put("id" , order.getId());
		updateOrder.put("appCode" , order.getAppCode());
		updateOrder.put("serviceCode" , order.getServiceCode());
		updateOrder.put("resourceId" , order.getResourceId());
		updateOrder.put("endTime" , order.getEndTime());
		updateOrder.put("updateTime" , order.getUpdateTime());
		updateOrder.put("status" , order.getStatus());
		return updateOrder;
	}

	private Map<String , Object> getOrderParams(Order order) {
		Map<String , Object> params = new HashMap<String , Object>();
		params.put("resourceId" , order.getResourceId());
		params.put("appCode" , order.getAppCode());
		params.put("serviceCode" , order.getServiceCode());
		params.put("status" , Integer.valueOf(1));
		return params;
	}

	private Order transferProtocolToOrder(OrderProtocol orderProtocol , String guid , String pin , String appCode ,
			String serviceCode , String resourceId , String formulas , Date time , String command , int orderType ,
			String region , int networkOperator , Long discountId , Double discountValue , List<String> coupons) {
		Order order = new Order();
		order.setGuid(guid);
		order.setPin(pin);
		order.setAppCode(appCode);
		order.setServiceCode(serviceCode);
		order.setResourceId(resourceId);
		order.setOrderType(Integer.valueOf(orderType));
		order.setRegion(region);
		order.setNetworkOperator(Integer.valueOf(networkOperator));
		order.setCoupons(coupons == null ? "" : StringUtils.join(coupons , ","));
		// 创建或变更类型为 1 的订单时，订单状态设为 1
		if ((command.equalsIgnoreCase(Constant.OPERATION_CREATE)) && (orderType == 1)) {
			order.setStatus(Integer.valueOf(1));
		}
		else if (command.equalsIgnoreCase(Constant.OPERATION_UPDATE) && (orderType == 1)) {
			order.setStatus(Integer.valueOf(1));
		}
		// 其他情况订单状态设为 2
		else {
			order.setStatus(Integer.valueOf(2));
		}
		// 设置计费公式
		order.setBillingFormula(formulas);

		switch (orderType) {
		case 2:
			order.setEndTime(CommonUtils.processDate(time , 90));
			break;
		case 3:
			order.setEndTime(CommonUtils.processDate(time , 180));
			break;
		case 4:
			order.setEndTime(CommonUtils.processDate(time , 365));
			break;
		case 5:
			order.setEndTime(CommonUtils.endTime(time));
			break;
		default:
			break;
		}

		if (command.equals(Constant.OPERATION_UPDATE)) {
			order.setNewRegion(orderProtocol.getNewRegion());
			order.setNewResourceId(orderProtocol.getNewResourceId());
		}
		if (!command.equals(Constant.OPERATION_CREATE) && !command.equals(Constant.OPERATION_UPDATE)) {
			if (command.equals(Constant.OPERATION_DELETE)) {
				order.setEndTime(time);
			} else if (command.equals(Constant.OPERATION_RENEW)) {
			}

		} else {
			// 设置订单创建时的折扣id和折扣率
			if (discountId == null || discountValue == null) {
				discountId = Long.valueOf(-1);
				discountValue = Double.valueOf(100);
			}
			order.setDiscountId(discountId);
			order.setDiscountValue(BigDecimal.valueOf(discountValue.doubleValue()));
			if (CommonUtils.isBillingByMonths(orderType)) {
				// 计算时间
				Date endTime = CommonUtils.datePlusMonths(time , CommonUtils.calculateBilllingByMonths(orderType));
				// 设置订单的过期时间
				order.setEndTime(endTime);
			}
			order.setStartTime(time);
			Map<String , BigDecimal> priceSnapshot = this.priceService.getUnitPrice(appCode , serviceCode ,
					orderType , region , networkOperator);
			if (priceSnapshot.size() <= 0) {
				logger.error(
						"transferProtocolToOrder - error, Price entry not found for: appCode:{},serviceCode:{},orderType:{},region:{}, no:{}. Will return FALSE." ,
						new Object[] {appCode , serviceCode , Integer.valueOf(orderType) , region ,
								Integer.valueOf(networkOperator)});
				return null;
			}
			order.setSnapshot(JSON.toJSONString(priceSnapshot));
		}
		return order;
	}

	@Override
	public List<Order> getExpiredMonthlyOrders() {
		return orderMapper.getExpiredMonthlyOrders(null);
	}

	@Override
	public Order getLatestArchivedOrderById(long orderId) {
		Map<String , Object> params = new HashMap<String , Object>();
		params.put("id" , orderId);

		List<Order> orders = this.orderArchiveMapper.getLatestById(params);

		return null != orders && !orders.isEmpty() ? orders.get(0) : null;
	}

	/**
	 * 注入订单信息到账单
	 * 
	 * @param bill
	 */
	@Override
	public void setOrderInfo(BillVo bill) {
		logger.info("setOrderInfo - begin, bill:{}" , new Object[] {bill});
		// 根据id获取订单的相关信息
		Order order = getOrderById(bill.getOrderId());
		try {
			if (null != order) {
				Date start = bill.getBillStart();
				Date end = bill.getBillEnd();
				// 有前序订单时，账单生成方式取前序订单的状态
				long previousId = order.getPreviousId() == null ? 0 : order.getPreviousId().longValue();
				if (0 != previousId) {
					Order preOrder = getOrderById(previousId);
					bill.setCreateType(preOrder.getStatus());

				} else {
					// 默认为 2
					bill.setCreateType(2);
				}

				if (CommonUtils.isBillingByConfig(order.getOrderType())) {
					BigDecimal price = bill.getBillFee();
					BigDecimal hourPrice = price.divide(BigDecimal.valueOf(end.getTime() + 1000 - start.getTime()) , 10 ,
							BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(TimeUnit.HOURS.toMillis(1L)))
									.setScale(2 , BigDecimal.ROUND_HALF_UP);
					bill.setHourPrice(hourPrice);
					long duration = end.getTime() + 1000 - start.getTime();
					bill.setDuration(duration);
				}

				// 按月计费且生成方式不为 4 时，根据账单结束时间重新计算账单开始时间
				if (CommonUtils.isBillingByMonths(order.getOrderType())
						&& bill.getCreateType() != 4) {
					Date billStart = CommonUtils.calculateBillStartTime(bill.getBillEnd() , order.getOrderType());
					bill.setBillStart(billStart);
				}

				if (order.getOrderType().intValue() == 5) {
					long duration = end.getTime() + 1000 - start.getTime();
					bill.setDuration(duration);
				}
				bill.setOrderType(order.getOrderType());
				// 设置订单的计费公式
				bill.setOrderFormula(
						StringUtils.isNotBlank(order.getFormula()) ? order.getFormula() : order.getBillingFormula());
				bill.setOrderStates(order.getStatus());
			}
		} catch (Exception e) {
			logger.error("setOrderInfo - error" , e);
		}
		logger.info("setOrderInfo - end");

	}

	@Override
	public void setOrderInfo4UC(BillVo2UC bill) {
		logger.info("setOrderInfo - begin, bill:{}" , new Object[] {bill});
		// 根据id获取订单的相关信息
		Order order = getOrderById(bill.getOrderId());
		try {
			if (null != order) {
				Date start = bill.getBillStart();
				Date end = bill.getBillEnd();
				// 有前序订单时，账单生成方式取前序订单的状态
				long previousId = order.getPreviousId() == null ? 0 : order.getPreviousId().longValue();
				if (0 != previousId) {
					Order preOrder = getOrderById(previousId);
					bill.setCreateType(preOrder.getStatus());

				} else {
					// 默认为 2
					bill.setCreateType(2);
				}

				Integer orderType = order.getOrderType();

				String serviceCode = order.getServiceCode();
				if ("ddos".equals(serviceCode)) {
					if (bill.getBillFormula() != null && !bill.getBillFormula().equals("")) {
						orderType = 5;
					}
				}

				if (CommonUtils.isBillingByConfig(orderType)) {
					BigDecimal price = bill.getBillFee();
					BigDecimal hourPrice = price.divide(BigDecimal.valueOf(end.getTime() + 1000 - start.getTime()) , 10 ,
							BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(TimeUnit.HOURS.toMillis(1L)))
									.setScale(2 , BigDecimal.ROUND_HALF_UP);
					bill.setHourPrice(hourPrice);
					long duration = end.getTime() + 1000 - start.getTime();
					bill.setDuration(duration);
				}
				if (CommonUtils.isBillingByMonths(orderType)
						&& bill.getCreateType() != 4) {
					Date billStart = CommonUtils.calculateBillStartTime(bill.getBillEnd() , orderType);
					bill.setBillStart(billStart);
				}

				if (orderType.intValue() == 5) {
					long duration = end.getTime() + 1000 - start.getTime();
					bill.setDuration(duration);
				}
				bill.setOrderType(orderType);
				// 设置订单的计费公式
				bill.setOrderFormula(
						StringUtils.isNotBlank(order.getFormula()) ? order.getFormula() : order.getBillingFormula());
				bill.setOrderStates(order.getStatus());
				bill.setRegion(order.getRegion());
			}
		} catch (Exception e) {
			logger.error("setOrderInfo - error" , e);
		}
		logger.info("setOrderInfo - end");
	}

}
