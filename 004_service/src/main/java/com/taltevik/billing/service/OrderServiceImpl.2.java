package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.LockKey;
import com.taltevik.billing.common.LockSupplier;
import com.taltevik.billing.common.ZKLock;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.mapper.OrderArchiveMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.exception.RemoteException;
import com.taltevik.billing.service.po.Discount;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService {
	private static Logger logger = LogManager.getLogger(OrderServiceImpl.class
			.getName());

	@Autowired(required = false)
	private OrderMapper orderMapper;

	@Autowired(required = false)
	private OrderArchiveMapper orderArchiveMapper;

	@Autowired(required = false)
	private PriceService priceService;

	@Resource(name = "defaultBillServiceTemplate")
	private BillService billService;

	@Resource
	private ZKLock zkLock;

	@Override
	@Transactional
	public boolean batchUpdateOrders(
			List<BatchOrderProtocol> batchOrderProtocolList) {

		logger.info("batchUpdateOrders - begin, protocolList:{}",
				batchOrderProtocolList);

		if (batchOrderProtocolList == null
				|| batchOrderProtocolList.size() <= 0) {
			logger.error("OrderProtocolList is null or size <= 0");
			return true;
		}
		boolean flag = true;
		for (BatchOrderProtocol batchorderProtocol : batchOrderProtocolList) {
			Order order = transferProtocolToOrder(batchorderProtocol,
					batchorderProtocol.getGuid(),
					batchorderProtocol.getPin(),
					batchorderProtocol.getAppCode(),
					batchorderProtocol.getServiceCode(),
					batchorderProtocol.getResourceId(),
					batchorderProtocol.getFormulaMapStr(),
					batchorderProtocol.getTime(), Constant.OPERATION_UPDATE,
					batchorderProtocol.getOrderType(),
					batchorderProtocol.getRegion(),
					batchorderProtocol.getNetworkOperator(),
					batchorderProtocol.getDiscountId(),
					batchorderProtocol.getDiscountValue(),
					batchorderProtocol.getCoupons());
			if (order == null) {
				flag = false;
				logger.error("unit price not defined: :" + order);
				throw new RuntimeException("unit price not defined:" + order);
			}

			if (!processOrderUpdate(order, batchorderProtocol.getTime())) {
				flag = false;
				logger.error("error when process update :" + order);
				throw new RuntimeException("error when process update :"
						+ order);
			}
		}
		logger.info("batchUpdateOrders - end, result:{}", flag);
		return flag;
	}

	@Override
	@Transactional
	public boolean batchRenewOrders(List<OrderProtocol> orderProtocolList) {
		logger.info("batchRenewOrders - begin, protocolList:{}",
				orderProtocolList);
		if (orderProtocolList == null || orderProtocolList.size() <= 0) {
			logger.error("orderProtocolList is null or size <= 0");
			return false;
		}
		boolean flag = true;
		for (final OrderProtocol orderProtocol : orderProtocolList) {
			Order order = transferProtocolToOrder(orderProtocol,
					orderProtocol.getGuid(), orderProtocol.getPin(),
					orderProtocol.getAppCode(), orderProtocol.getServiceCode(),
					orderProtocol.getResourceId(), null,
					orderProtocol.getTime(), Constant.OPERATION_RENEW,
					orderProtocol.getOrderType(), null, 0,
					orderProtocol.getDiscountId(),
					orderProtocol.getDiscountValue(),
					orderProtocol.getCoupons());
			if (order == null) {
				flag = false;
				throw new RuntimeException("unit price not defined:" + order);
			}
			
			Discount discount = null;

			if (orderProtocol.getDiscountId() != null
					&& orderProtocol.getDiscountValue() != null) {
				discount = new Discount(orderProtocol.getDiscountId(),
						orderProtocol.getDiscountValue().doubleValue());
			} else {
				discount = Discount.None();
			}
			if (!processOrderRenew(order, discount)) {
				flag = false;
				logger.error("error when process update :" + order);
				throw new RuntimeException("error when process update :"
						+ order);
			}
		}
		logger.info("batchRenewOrders - end, result:{}", flag);
		return flag;
	}

	@Transactional
	private boolean processConfigOrderUpdate(Order order, Date time) {
		boolean status = false;
		Date now = new Date();
		if (time != null) {
			now = time;
		}
		Order orderParam = new Order();
		BeanUtils.copyProperties(order, orderParam);
		orderParam.setEndTime(now);
		order.setStartTime(now);
		boolean isDeleted = processConfigOrderDelete(orderParam, 0,
				Constant.OPERATION_UPDATE);
		if (isDeleted) {
			order.setPreviousId(orderParam.getPreviousId());
			processOrderCreate(order, Constant.OPERATION_UPDATE);
		}
		status = true;
		return status;
	}

	@Transactional
	private boolean processOrderUpdate(Order cp, Date time) {
		Date now = time == null ? new Date() : time;

		Order order = getOrder(cp.getPin(), cp.getResourceId(),
				cp.getAppCode(), cp.getServiceCode());
		if (!checkOrder(cp, order)) {
			logger.error("order:{} is null", cp.getResourceId());
			return false;
		}

		if (now.getTime() > order.getEndTime().getTime()) {
			logger.error("order:{} is expired, can't resize formula",
					cp.getResourceId());
			return false;
		}

		if (order.getGuid().equals(cp.getGuid())) {
			logger.error("update: repetition guid:{}, {}", order.getGuid(),
					cp.indexToString());
			return true;
		}

		BigDecimal price = calculateUpdatePrice(order, cp, time);

		Discount discount = new Discount(cp.getDiscountId(),
				cp.getDiscountValue());

		BigDecimal totalPrice = price.multiply(
				BigDecimal.valueOf(discount.discountValue())).setScale(2,
				BigDecimal.ROUND_HALF_UP);

		return processOrderUpdate0(order, cp, price, totalPrice);
	}

	private boolean processOrderUpdate0(Order od, Order cp, BigDecimal price,
			BigDecimal totalPrice) {

		Date currentDate = new Date();
		Order newOrder = new Order();
		BeanUtils.copyProperties(cp, newOrder);

		// update old order (status and update_time)
		newOrder.setPreviousId(od.getId());
		od.setUpdateTime(currentDate);
		od.setStatus(4);

		// one new updated order
		newOrder.setCreateTime(currentDate);
		newOrder.setUpdateTime(currentDate);
		newOrder.setStartTime(currentDate);
		newOrder.setEndTime(od.getEndTime());

		if (CommonUtils.isBillingByMonthsObsolete(newOrder.getOrderType())) {
			if (newOrder.getOrderType() == 2)
				newOrder.setOrderType(603);
			if (newOrder.getOrderType() == 3)
				newOrder.setOrderType(606);
			if (newOrder.getOrderType() == 4)
				newOrder.setOrderType(610);
		}

		newOrder.setSnapshot(cp.getSnapshot());
		newOrder.setBillingFormula(cp.getBillingFormula());		
		newOrder.setSnapshot(cp.getSnapshot());		

		newOrder.setGuid(cp.getGuid());
		newOrder.setStatus(2);

		if (cp.getNewRegion() != null) {
			newOrder.setRegion(cp.getRegion());
		}

		if (cp.getNewResourceId() != null) {
			newOrder.setResourceId(cp.getResourceId());
		}

		int updatedRow = orderMapper.updateOrder(orderMap(od));
		int addRow = orderMapper.add(newOrder);
		if (updatedRow == 1 && addRow == 1) {
			logger.info("update order success: {}", od.toString());

			// update bill
			billService.generateUpdateBill(cp, newOrder, price, totalPrice);

			return true;
		}

		logger.error("update order error: {}", od.toString());
		throw new RemoteException(
				"processOrderRenew(): orderMapper.updateRenew() failed.");
	}

	private BigDecimal calculateUpdatePrice(Order order, Order cp, Date time) {
		return calculateUpdatePrice(
				time,
				order,
				JSON.parseObject(cp.getBillingFormula(),
						new HashMap<String, Number>().getClass()),
				JSON.parseObject(cp.getSnapshot(),
						new HashMap<String, BigDecimal>().getClass()));
	}
	private boolean numMonthsValid(int numMonths) {
		return (numMonths >= 1 && numMonths <= 10)
				|| (numMonths == 20);
	}

	private int calculateMonths(int numMonths) {
		if (numMonths == 10) {
			numMonths = 12;
		} else if (numMonths == 20) {
			numMonths = 24;
		}
		return numMonths;
	}

	private boolean archiveOrder(Order od) {
		od.setUpdateTime(new Date());
		if (orderArchiveMapper.add(od) != 1) {
			logger.error("续费: 未能将当前订单保存至archive: {}", od.toString());
			return false;
		} else {
			logger.info("续费: 已将当前订单保存至archive: {}", od.toString());
			return true;
		}
	}

	private void generatePreConfigBill(Order od, Date currentDate, int type,
			int operatorType, boolean toRenew) {
		String guid = od.getGuid();

		Bill firstBill = billService.getFirstBill(guid);

		if (firstBill != null) {
			logger.debug("generatePreConfigBill: 检测到已存在账单，退出");
			return;
		}
		DateTime dt = new DateTime(od.getStartTime()).plusDays(1).hourOfDay()
				.withMinimumValue().minuteOfHour().withMinimumValue()
				.secondOfMinute().withMinimumValue();

		Map<String, Date> billTimeBucket = new HashMap<>(2);

		billTimeBucket.put("startTime", od.getStartTime());
		billTimeBucket.put("endTime", new DateTime(od.getStartTime())
				.plusDays(1).minusSeconds(1).toDate());

		Date settlementDate = dt.toDate();
		Discount discount = null;

		if (od.getDiscountId() != null && od.getDiscountValue() != null) {
			discount = new Discount(od.getDiscountId(), od.getDiscountValue()
					.doubleValue());
		} else {
			discount = Discount.None();
		}

		long billId;

		if (operatorType == 1) {
			billId = billService.generateBill(od, billTimeBucket,
					settlementDate, toRenew, discount, 1);
		} else {
			billId = billService.generateBill(od, billTimeBucket,
					settlementDate, toRenew, discount, 0);
		}

		if (billId <= 0) {
			logger.error("未能结束当前订单，因生成账单失败: {}", od.toString());
			throw new RemoteException(
					"processOrderRenew(): generateBill() failed.");
		} else {
			Bill bill = billService.getBill(billId, od.getPin());
			logger.info("24小时账单生成，{}", bill);
			if (bill.getStatus() != 1) {
				logger.error("当前订单扣尾款失败，按欠费处理：{}", bill.toString());
			} else {
				logger.info("当前订单扣尾款成功，当前订单已结束：{}", bill.toString());
			}
		}
	}

	@Override
	public boolean generateConfigOrderBill(Order order, Date currentDate,
			int operatorType) throws RemoteException {
		logger.info(
				"generateConfigOrderBill - begin, order:{}, currentDate:{}, operatorType:{}",
				order, currentDate, operatorType);
		if (order == null) {
			throw new RemoteException("订单不可为空");
		}
		if (currentDate == null) {
			throw new RemoteException("操作时间不可为空");
		}
		Bill lastBill = billService.getLastBillByGuid(order.getGuid());
		if (lastBill == null) {
			generatePreConfigBill(order, currentDate, 0, operatorType, false);
		}
		lastBill = billService.getLastBillByGuid(order.getGuid());

		AeState aeState = getAeState(order.getAppCode(),
				order.getServiceCode(), order.getResourceId(),
				order.getRegion());
		Integer state = 0;
		if (aeState != null) {
			state = aeState.getState();
		}
		// bill from the state time only for these states
		Date aeTime = null;
		if (aeState != null
				&& (state == 1 || state == 0 || state == 2 || state == 7)) {
			aeTime = aeState.getStateTime();
		}
		Date startTime = null;
		if (aeTime != null) {
			if (lastBill.getBillEnd().getTime() > aeTime.getTime()) {
				startTime = lastBill.getBillEnd();
			} else {
				startTime = aeTime;
			}
		} else {
			startTime = lastBill.getBillEnd();
		}

		if ((currentDate.getTime() - startTime.getTime()) > 0) {
			Map<String, Date> billTimeBucket = new HashMap<String, Date>();
			billTimeBucket.put("startTime", new Date(
					startTime.getTime() + 1000L));
			billTimeBucket.put("endTime", currentDate);
			Discount discount = billService.getDiscount(order.getPin(),
					order.getAppCode(), order.getServiceCode(),
					order.getOrderType(), order.getRegion());

			long billId = billService.generateBill(order, billTimeBucket,
					currentDate, false, discount, 0);

			if (billId == 0) {
				throw new RemoteException("生成账单失败");
			}
		}
		logger.info("generateConfigOrderBill - end, result:{}", true);

		return true;
	}

	private boolean isConfigOrder(int type) {
		return type == 1;
	}

	@Transactional
	private boolean processOrderRenew0(Order od, Order cp, int numMonths,
			Discount newDiscount) {

		Date currentDate = new Date();

		numMonths = calculateMonths(numMonths);

		Order newOrder = new Order();
		BeanUtils.copyProperties(od, newOrder);
		newOrder.setPreviousId(od.getId());

		String region = od.getRegion();
		int networkOperator = od.getNetworkOperator();
		if (networkOperator == 0
				&& (od.getServiceCode().equals("ip") || od.getServiceCode()
						.equals("vpn"))) {
			networkOperator = 1; // 0->1
		}
		Map<String, BigDecimal> newPriceSnapshot = priceService.getUnitPrice(
				od.getAppCode(), od.getServiceCode(), 6,
				region, networkOperator);

		if (newPriceSnapshot.size() <= 0) {
			logger.error(
					"无法续费，因单价未定义: {}/{}/orderType:{}/{}/networkOperator:{}.",
					od.getAppCode(), od.getServiceCode(), 6,
					region, networkOperator);
			return false;
		}

		// modify formula
		int currOrderType = od.getOrderType();

		Map<String, Number> mapFormulas = JSON.parseObject(
				od.getBillingFormula(), new HashMap<String, Number>()
						.getClass());

		boolean formulaModified = false;

		if (od.getServiceCode().equals("ip")) {
			if (mapFormulas.containsKey("rt")) {
				Number bw = mapFormulas.remove("rt");
				mapFormulas.put("bw", bw);
				formulaModified = true;
			} else if (mapFormulas.containsKey("bd")) {
				Number bw = mapFormulas.remove("bd");
				mapFormulas.put("bw", bw);
				formulaModified = true;
			}
		}

		if (mapFormulas.containsKey("timeUnit")) {
			mapFormulas.remove("timeUnit");
			formulaModified = true;
		}

		if (formulaModified) {
			newOrder.setBillingFormula(JSON.toJSONString(mapFormulas));
		}

		if (isConfigOrder(currOrderType)) {
			if (od.getStatus() == 1) {

				od.setEndTime(currentDate);
				generatePreConfigBill(od, currentDate, 2, 0, false);

				DateTime dt = new DateTime(od.getStartTime()).plusDays(1)
						.hourOfDay().withMinimumValue().minuteOfHour()
						.withMinimumValue().secondOfMinute().withMinimumValue();
				if (currentDate.getTime() - od.getStartTime().getTime() < 86400000L) {
					newOrder.setStartTime(currentDate);
					newOrder.setEndTime(CommonUtils.datePlusMonths(currentDate,
							numMonths));
				} else if (currentDate.getTime() - od.getStartTime().getTime() < dt
						.getMillis() - od.getStartTime().getTime() + 86400000
						+ 2 * 60 * 1000) {
					Date starTime = new DateTime(od.getStartTime()).plusDays(1)
							.toDate();
					newOrder.setStartTime(starTime);
					newOrder.setEndTime(CommonUtils.datePlusMonths(starTime,
							numMonths));
				} else {
					Date starTime = CommonUtils.beginTime(currentDate);
					newOrder.setStartTime(starTime);
					newOrder.setEndTime(CommonUtils.datePlusMonths(starTime,
							numMonths));
				}
			} else {
				newOrder.setStartTime(currentDate);
				newOrder.setEndTime(CommonUtils.datePlusMonths(currentDate,
						numMonths));
			}
		} else {
			if (od.getEndTime().before(currentDate)) {
				boolean isExpireHaltedOrArrearHalted = false;
				AeState state = getAeState(od.getAppCode(),
						od.getServiceCode(), od.getResourceId(),
						od.getRegion());
				if (state != null) {
					if (state.getState() == 3 || state.getState() == 13
							|| state.getState() == 23) {
						isExpireHaltedOrArrearHalted = true;
					}
				}
				if (isExpireHaltedOrArrearHalted) {
					newOrder.setStartTime(currentDate);
				} else {
					newOrder.setStartTime(od.getEndTime());
				}
				newOrder.setEndTime(CommonUtils.datePlusMonths(od.getEndTime(),
						numMonths));
			} else {
				newOrder.setStartTime(od.getStartTime());
				newOrder.setEndTime(CommonUtils.datePlusMonths(od.getEndTime(),
						numMonths));
			}
		}

		od.setUpdateTime(currentDate);
		od.setStatus(3);

		Date newOrderDate = new Date();
		newOrder.setCreateTime(newOrderDate);
		newOrder.setUpdateTime(newOrderDate);

		newOrder.setOrderType(cp.getOrderType());

		// new order and its snapshot
		newOrder.setSnapshot(JSON.toJSONString(newPriceSnapshot));
		newOrder.setGuid(cp.getGuid());
		newOrder.setStatus(2);
		newOrder.setDiscountId(newDiscount.discountId);
		newOrder.setDiscountValue(BigDecimal.valueOf(newDiscount.discountValue));

		int updatedRow = orderMapper.updateOrder(orderMap(od));
		List<Order> list = priceService.removeUselessSnapshot(Arrays
				.asList(newOrder));
		int addRow = orderMapper.add(list.get(0));
		if (updatedRow == 1 && addRow == 1) {
			logger.info("续费: 更新订单成功: {}", newOrder.toString());

			// 生成续费账单
			if (null != newDiscount) {
				newOrder.setDiscountId(newDiscount.discountId);
				newOrder.setDiscountValue(BigDecimal
						.valueOf(newDiscount.discountValue));
			}
			generateCurrentBill(newOrder, currentDate, od);
			return true;
		} else {
			logger.error("续费: 更新订单失败: {}", newOrder.toString());
			throw new RemoteException(
					"processOrderRenew(): orderMapper.updateRenew() failed.");
		}
	}

	private boolean processOrderRenew(final Order cp, final Discount discount) {
		final int numMonths = cp.getOrderType() - 600;

		// 10=12 20=24
		if (!checkMonth(cp, numMonths)) {
			return false;
		}

		final Order od = getOrder(cp.getPin(), cp.getResourceId(), cp.getAppCode(),
				cp.getServiceCode());

		if (!checkOrder(cp, od)) {
			return false;
		}

		if (od.getGuid().equals(cp.getGuid())) {
			logger.error("续费: 收到重复命令，忽略之: guid:{}, {}", od.getGuid(),
					cp.indexToString());
			return true;
		}

		return (Boolean) zkLock.run(LockKey.order_lock,
				String.valueOf(od.getId()), new LockSupplier<Boolean>() {
					@Override
					public Boolean get() {
						return processOrderRenew0(od, cp, numMonths, discount);
					}
				});
	}

	private boolean checkOrder(Order cp, Order od) {
		if (od == null) {
			logger.error("续费：未找到符合条件的待续费订单: {}", cp.indexToString());
			return false;
		}
		return true;
	}

	private boolean checkMonth(Order cp, int numMonths) {
		if (!numMonthsValid(numMonths)) {
			logger.error("续费：不支持该包月类型/长度: {}", cp.getOrderType());
			return false;
		}
		return true;
	}

}
