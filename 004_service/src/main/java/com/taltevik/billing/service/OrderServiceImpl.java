package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.GeneratorIdGen;
import com.taltevik.billing.common.ZKLock;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.BatchOrderProtocol;
import com.taltevik.billing.fs.OrderProtocol;
import com.taltevik.billing.mapper.AeStateMapper;
import com.taltevik.billing.mapper.ArrearNoticeMapper;
import com.taltevik.billing.mapper.BillingTypeMapper;
import com.taltevik.billing.mapper.OrderArchiveMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.billing.service.po.Discount;
import com.taltevik.uc.client.service.NoticeService;
import com.taltevik.uc.fs.UserCenterApi;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService{

	
	
	
	private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());
	@Autowired(required = false)
	private OrderMapper orderMapper;
	@Autowired(required = false)
	private AeStateMapper aeStateMapper;
	@Autowired(required = false)
	private OrderArchiveMapper orderArchiveMapper;
	@Autowired(required = false)
	private BillingTypeMapper billingTypeMapper;
	@Autowired(required = false)
	private ArrearNoticeMapper arrearNoticeMapper;
	@Autowired(required = false)
	private PriceService priceService;
	@Resource(name = "defaultBillServiceTemplate")
	private BillService billService;
	@Resource
	private ZKLock zkLock;
	@Resource
	private ResourceService resourceService;
	@Autowired
	private UserCenterApi userCenterService;
	@Autowired
	private NoticeService noticeService;
	@Autowired
	private ConfigService configService;


	@Override
	@Transactional
	public boolean processOrder(OrderProtocol orderProtocol, String guid, String resourceId, String pin, String appCode,
			String serviceCode, String operation, Date time, String formulaMapStr, int orderType, String region,
			int networkOperator, List<String> coupons) {
		logger.info("processOrder - begin, protocol:{}, guid:{}, resourceId:{}, pin:{}, appCode:{}, "
				+ "serviceCode:{}, command:{}, time:{}, formulaMapStr:{}, orderType:{}, region:{}, networkOperator:{}, coupons:{}",
				orderProtocol, guid, resourceId, pin, appCode, serviceCode, operation, time, formulaMapStr, orderType, region,
				networkOperator, coupons);
		boolean result = false;
		Order order = transferProtocolToOrder(orderProtocol, guid, pin, appCode, serviceCode, resourceId,
				formulaMapStr, time, operation, orderType, region, networkOperator, orderProtocol.getDiscountId(),
				orderProtocol.getDiscountValue(), coupons);
		if (order == null) {
			return result;
		}

		// only one-time orders (type 5) are created here
		if (Constant.OPERATION_CREATE.equals(operation) && orderType == 5) {
			try {
				result = processOrderCreateOnetime(order);
			}
			catch (Exception e) {
				logger.error("processOrder - error", e);
			}

			logger.info("processOrder - end, result:{}", result); return result;
		}

		logger.error("processOrder - error, unsupported orderType or command, orderType:{}, command:{}", orderType,
				operation);
		return result;
	}

	private Order getLatestOrderByResource(String pin, String appCode, String serviceCode, String region, String resourceId) {
		Map<String, Object> params = new HashMap<>(4);
		params.put("pin", pin);
		params.put("appCode", appCode);
		params.put("serviceCode", serviceCode);
		params.put("region", region);
		params.put("resourceId", resourceId);
		return orderMapper.getLatestOnetimeOrderByResource(params);
	}


	@Override
	public List<Order> queryLastValidOrderByResourceIdList(List<String> resourceIdList) {
		logger.info("queryLastValidOrderByResourceIdList - begin,resourceIdList:{}", resourceIdList);
		Map<String, Object> params = new HashMap<>(4);
		params.put("resourceIdList", resourceIdList);
		params.put("isValid", 1);
		params.put("isDeleted", 0);
		List<Order> list = orderMapper.getOrders(params);
		logger.info("queryLastValidOrderByResourceIdList - end,result:{}", list);
		return list;
	}

	private int updateOrderStatusById(long orderId, int newStatus) {
		Map<String, Object> params = new HashMap<>(2);
		params.put("id", orderId);
		params.put("status", newStatus);
		return orderMapper.updateOrderStatusById(params);
	}

	private boolean snapshotsEqual(String snapshot1, String snapshot2) {
		@SuppressWarnings("unchecked")
		Map<String, BigDecimal> m1 = (Map<String, BigDecimal>)JSON.parseObject(snapshot1, HashMap.class);
		@SuppressWarnings("unchecked")
		Map<String, BigDecimal> m2 = (Map<String, BigDecimal>)JSON.parseObject(snapshot2, HashMap.class);
		if (m1.size() != m2.size()) {
			return false;
		}
		for (String key:m1.keySet()) {
			if (!m1.get(key).equals(m2.get(key))) {
				return false;
			}
		}
		return true;
	}

	private boolean processOrderCreateOnetime(Order order) {
		logger.info("processOrderCreateOnetime start,order :"+ order.toString());
		Date now = new Date();
		order.setEndTime(null);
		order.setStatus(1);

		Date billTime = order.getStartTime();
		Map<String, Date> billTimeBucket = new HashMap<>(2);
		billTimeBucket.put("startTime", CommonUtils.beginTime(billTime));
		billTimeBucket.put("endTime", CommonUtils.endTime(billTime));
		Date settlementDate = CommonUtils.beginTime(billTime);

		Order existingOrder = getLatestOrderByResource(order.getPin(), order.getAppCode(), order.getServiceCode(), order.getRegion(), order.getResourceId());

		if ("ddos".equals(order.getServiceCode())) {
			// DDOS日结, 更新价格, 不创建新order
			order.setId(existingOrder.getId());
			order.setOrderMid(existingOrder.getOrderMid());
			order.setOpType(4);
			order.setGuid(existingOrder.getGuid());
			logger.debug("DDOS_daily_cost_order_info :{}", order.toString());
		}
		else if (existingOrder == null) {
			order.setCreateTime(now);
			order.setUpdateTime(now);
			order.setOrderMid(GeneratorIdGen.getOrderMid());
			order.setSplitType(Constant.ORDER_SPLIT_TYPE_COMMON);
			order.setOpType(1);
			order.setOperatorType(0);
			order.setOperatorName(order.getPin());
			order.setFormula(order.getBillingFormula());
			order.setRequestId(order.getGuid());
			order.setTaskId(order.getGuid());
			order.setPriceSnapshot(order.getSnapshot()); // snapshot是: Map<"fee_item"-String, unitPrice-BigDecimal>
			order.setPreviousId(0L);
			BigDecimal totalFee = billService.calculateTimedPriceForOrder(order, billTimeBucket);
			order.setTotalFee(totalFee);
			order.setActualFee(totalFee);
			order.setActualPaidFee(BigDecimal.ZERO);
            order.setIsActualFeeModified(0);
			long rowsAffected = orderMapper.insertSelective(order);
			if (rowsAffected != 1) {
				logger.error("\u589e\u52a0\u65b0order\u8bb0\u5f55\u5931\u8d25 {}", order.toString());
				return false;
			}
			logger.info("'one-time\u8ba1\u8d39'\u65b0order: {}", order.toString());
		}
		else if (snapshotsEqual(existingOrder.getPriceSnapshot(), order.getSnapshot())) {
			order.setId(existingOrder.getId());
			order.setOrderMid(existingOrder.getOrderMid());
			order.setOpType(4);
			logger.debug("____ \u7528\u4e8e\u521b\u5efabill\u7684order\u53c2\u6570\u5bf9\u8c61(id changed): {}", order.toString());
		}
		else {
			logger.debug("____ existing order with different price snapshot found.");
			Order record = new Order();
			record.setId(existingOrder.getId());
			record.setIsValid(0);
			record.setStatus(6);
			long rowsAffected = orderMapper.updateByPrimaryKeySelective(record);
			if (rowsAffected != 1) {
				logger.error("\u66f4\u65b0\u5f53\u524dorder\u8bb0\u5f55\u5931\u8d25 {}", existingOrder.toString());
				return false;
			}
			logger.info("'one-time\u8ba1\u8d39'\u73b0\u5b58order\u66f4\u65b0\u72b6\u6001: {}", existingOrder.toString());

			// 保存新order（"previous_id"指向原有order）, create order, with previous_id
			order.setPreviousId(existingOrder.getId());
			order.setStartTime(existingOrder.getStartTime());
			order.setCreateTime(new Date());
			order.setUpdateTime(new Date());
			order.setOrderMid(GeneratorIdGen.getOrderMid());
			order.setSplitType(Constant.ORDER_SPLIT_TYPE_COMMON);
			order.setOpType(1);
			order.setOperatorType(0);
			order.setOperatorName(order.getPin());
			order.setFormula(order.getBillingFormula());
			order.setRequestId(order.getGuid());
			order.setTaskId(order.getGuid());
			order.setPriceSnapshot(order.getSnapshot()); // snapshot是: Map<"fee_item"-String, unitPrice-BigDecimal>
			BigDecimal totalFee = billService.calculateTimedPriceForOrder(order, billTimeBucket);
			order.setTotalFee(totalFee);
			order.setActualFee(totalFee);
			order.setActualPaidFee(BigDecimal.ZERO);
            order.setIsActualFeeModified(0);
			rowsAffected = orderMapper.insertSelective(order);
			if (rowsAffected != 1) {
				logger.error("'one-time\u8ba1\u8d39'\u589e\u52a0\u65b0order\u8bb0\u5f55\u5931\u8d25 {}", existingOrder.toString());
				return false;
			}
			logger.info("'one-time\u8ba1\u8d39'\u66f4\u65b0order. \u65e7id: {}; \u66f4\u65b0\u540e: {}", existingOrder.getId(), order.toString());
		}

		Discount discount = billService.getDiscount(order.getPin(), order.getAppCode(), order.getServiceCode(),
				order.getOrderType(), order.getRegion());
		// billType=2: one-time计费
		long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount,
                2);

		logger.info("processOrderCreateOnetime end , billId :" + billId);
		return (billId > 0);
	}

	private boolean processConfigOrderDelete(Order order,int operatorType,String command){
		Order dbOrder = orderMapper.getOrder(getOrderParams(order));
		boolean flag = true;
		if (dbOrder != null) {
			Map<String, Object> params = getUpdateOrderMap(order);
			if (Constant.OPERATION_UPDATE.equals(command)) {
				params.put("status", 4);
				order.setPreviousId(dbOrder.getId());
			}
			int updateRow = orderMapper.update(params);
			if (updateRow == 1) {
				if (Constant.OPERATION_UPDATE.equals(command)) {
					return true;
				}
				dbOrder.setStatus(2);
				dbOrder.setEndTime(order.getEndTime());
			}
			Date now = new Date();
			if(order.getEndTime() != null) now = order.getEndTime();
			order.setStartTime(dbOrder.getStartTime());


			Bill lastBill = billService.getLastBill(dbOrder.getId());
			if (lastBill == null) {
				generatePreConfigBill(dbOrder, now, 1, operatorType, false);
				lastBill = billService.getLastBill(dbOrder.getId());
			}

			Map<String, Date> billTimeBucket = new HashMap<>(2);
			Discount discount = billService.getDiscount(dbOrder.getPin(),
					dbOrder.getAppCode(),
					dbOrder.getServiceCode(),
					dbOrder.getOrderType(),
					dbOrder.getRegion());

            Date currentDate = now;
            Date settlementDate = now;
            DateTime dt = new DateTime(dbOrder.getStartTime()).plusDays(1).hourOfDay()
                    .withMinimumValue().minuteOfHour()
                    .withMinimumValue().secondOfMinute()
                    .withMinimumValue();
            Order newOrder = new Order();
            BeanUtils.copyProperties(dbOrder, newOrder); // copy properties from db row
            int opStatus = 2;
            if (operatorType == 1) {
                opStatus = 1;
            }

            if (currentDate.getTime() - dbOrder.getStartTime().getTime() < TimeUnit.DAYS.toMillis(1)) {
                 // bill time range within 24 hours, no bill at all
            } else if (lastBill != null) {
                // 从上一条bill的结束时间计费到当前时间
                Date startTime = lastBill.getBillEnd();
                newOrder.setStartTime(startTime); // delete config: changes start time
                newOrder.setEndTime(currentDate);
                billTimeBucket.put("startTime", startTime);
                billTimeBucket.put("endTime", currentDate);
                long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, opStatus);
                flag = ((updateRow > 0) && (billId > 0));
            } else if (currentDate.getTime() - dbOrder.getStartTime().getTime() < (dt.getMillis() - dbOrder.getStartTime().getTime()) + TimeUnit.DAYS.toMillis(1) + TimeUnit.MINUTES.toMillis(2)) {
                // no previous last_bill scenario: 从开始时间的次日计费到当前时间
                Date starTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
                newOrder.setStartTime(starTime); // delete config: changes start time
                newOrder.setEndTime(currentDate);
                billTimeBucket.put("startTime", starTime);
                billTimeBucket.put("endTime", currentDate);
                long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, opStatus);
                flag = ((updateRow > 0) && (billId > 0));
            } else{
                // 跨天，且已经超过24小时: 从当天开始计费到当前时间
                Date starTime = CommonUtils.beginTime(currentDate);
                newOrder.setStartTime(starTime); // delete config: changes start time
                newOrder.setEndTime(currentDate);
                billTimeBucket.put("startTime", starTime);
                billTimeBucket.put("endTime", currentDate);
                long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, opStatus);
                flag = ((updateRow > 0) && (billId > 0));
            }
		}
		return flag;
	}
	@Override
	@Transactional
	public boolean batchCreatOrders(List<BatchOrderProtocol> batchOrderProtocolList) {
		logger.info("batchCreatOrders - begin, protocolList:{}", batchOrderProtocolList);
		boolean result = false;
		if (CollectionUtils.isEmpty(batchOrderProtocolList)) {
			logger.error("batchCreatOrders - error, empty protocolList!");
			return result;
		}
		List<Order> orderList = new ArrayList<Order>();
		for (BatchOrderProtocol batchorderProtocol : batchOrderProtocolList) {
			Order order = this.transferProtocolToOrder(batchorderProtocol, batchorderProtocol.getGuid(), batchorderProtocol.getPin(),
					batchorderProtocol.getAppCode(), batchorderProtocol.getServiceCode(), batchorderProtocol.getResourceId(),
					batchorderProtocol.getFormulaMapStr(), batchorderProtocol.getTime(), Constant.OPERATION_CREATE,
					batchorderProtocol.getOrderType(), batchorderProtocol.getRegion(), batchorderProtocol.getNetworkOperator(),
					batchorderProtocol.getDiscountId(), batchorderProtocol.getDiscountValue(), batchorderProtocol.getCoupons());
			if (order == null) {
				throw new RuntimeException("unit price not defined:");
			}
			orderList.add(order);
		}
		result = true;
		for (Order order : orderList) {
			int orderId = orderMapper.add(order);
			if (orderId <= 0) {
				throw new RuntimeException("error when create order:" + order);
			}

            Discount discount = null;
			if (order.getDiscountId().longValue() != -1L){
                discount = new Discount(order.getDiscountId().longValue(), order.getDiscountValue().doubleValue());
            }

			if ((CommonUtils.isBillingByMonthsObsolete(order.getOrderType()))
					|| (CommonUtils.isBillingByMonths(order.getOrderType()))){
				Map<String, Date> billTimeBucket = CommonUtils.getBillTimeBucket(order.getStartTime(), "create", order.getOrderType());
				Date settlementDate = CommonUtils.currentSettlment(order.getStatus(), "create");

				long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, 2);
				result = result && (orderId > 0) && (billId > 0);
			}
			else if (order.getServiceCode().equalsIgnoreCase("storage") || order.getServiceCode().equalsIgnoreCase("CDN")) {
				Map<String, Date> billTimeBucket = new HashMap<>(2);
				billTimeBucket.put("startTime", CommonUtils.beginTime(order.getStartTime()));
				billTimeBucket.put("endTime", CommonUtils.endTime(order.getStartTime()));
				Date settlementDate = CommonUtils.beginTime(order.getStartTime());

				long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, 2);
				result = result && (orderId > 0) && (billId > 0);
			} else {
				result = result && (orderId > 0);
			}
		}
		logger.info("batchCreatOrders - end, result:{}", result);
		return result;
	}

	private boolean processOrderCreate(Order order, String operation) {
		boolean rt;
		String serviceCode = order.getServiceCode();
		int orderType = order.getOrderType();
		int orderId = orderMapper.add(order);

		Discount discount = null;
		if (order.getDiscountId().longValue() != -1L){
			discount = new Discount(order.getDiscountId().longValue(), order.getDiscountValue().doubleValue());
		}

		if ((CommonUtils.isBillingByMonthsObsolete(orderType))
				|| (CommonUtils.isBillingByMonths(orderType))){
			Map<String, Date> billTimeBucket = CommonUtils.getBillTimeBucket(order.getStartTime(), "create", order.getOrderType());
			Date settlementDate = CommonUtils.currentSettlment(order.getStatus(), "create");

			long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, 2);
			rt = (orderId > 0) && (billId > 0);
		}
		else {
			rt = (orderId > 0);
		}
		return rt;
	}

	@Override
	@Transactional
	public boolean batchDeleteOrders(List<OrderProtocol> orderProtocollList) {
		logger.info("batchDeleteOrders - begin, protocolList:{}", orderProtocollList);
		if (orderProtocollList == null || orderProtocollList.size() <= 0) {
			logger.error("OrderProtocolList is null or size <= 0");
			return true;
		}

		boolean flag = true;
		for (OrderProtocol orderProtocol : orderProtocollList) {
			logger.info("OrderProtocol{}",orderProtocol);
			Order order = transferProtocolToOrder(orderProtocol,orderProtocol.getGuid(), orderProtocol.getPin(), orderProtocol.getAppCode(),
					orderProtocol.getServiceCode(), orderProtocol.getResourceId(), null, orderProtocol.getTime(), Constant.OPERATION_DELETE,
					orderProtocol.getOrderType(), null, 0, orderProtocol.getDiscountId(), orderProtocol.getDiscountValue(), orderProtocol.getCoupons());
			if (order == null) {
				flag = false;
				throw new RuntimeException("unit price not defined:" + order);
			}

			Order dbOrder = orderMapper.getOrder(getOrderParams(order));

			if (dbOrder != null) {
				int updateRow = orderMapper.update(getUpdateOrderMap(order));

				if (updateRow == 1) {
					dbOrder.setStatus(2);
					dbOrder.setEndTime(order.getEndTime());
				}
				else if (updateRow <= 0) {
					throw new RuntimeException("delete order error:" + order);
				}

				Date now = new Date();
				order.setStartTime(dbOrder.getStartTime());
				generatePreConfigBill(dbOrder, now, order.getOrderType(), 1, false);

				Map<String, Date> billTimeBucket = new HashMap<>(2);
                Discount discount = null;
                if (null != dbOrder.getDiscountId() && null != dbOrder.getDiscountValue()) {
                    discount = new Discount(dbOrder.getDiscountId().longValue(), dbOrder.getDiscountValue().doubleValue());
                }
                Date currentDate = now;
				Date settlementDate = now;
				DateTime dt = new DateTime(dbOrder.getStartTime()).plusDays(1).hourOfDay()
						.withMinimumValue().minuteOfHour()
						.withMinimumValue().secondOfMinute()
						.withMinimumValue();
				Order newOrder = new Order();
                BeanUtils.copyProperties(dbOrder, newOrder); // copy properties from db row
                if (currentDate.getTime() - dbOrder.getStartTime().getTime() < TimeUnit.DAYS.toMillis(1)) {
                    // bill time range within 24 hours, no bill at all
                } else if (currentDate.getTime() - dbOrder.getStartTime().getTime() < (dt.getMillis() - dbOrder.getStartTime().getTime()) + TimeUnit.DAYS.toMillis(1) + TimeUnit.MINUTES.toMillis(2)) {
                    // 从开始时间的次日计费到当前时间
                    Date starTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
                    newOrder.setStartTime(starTime); // delete config: changes start time
                    newOrder.setEndTime(currentDate);
                    billTimeBucket.put("startTime", starTime);
                    billTimeBucket.put("endTime", currentDate);
                    long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, 2);
                    if (billId <= 0) {
                        flag = false;
                        logger.error("error when generate bill :" + order);
                        throw new RuntimeException("error when generate bill :" + order);
                    }
                } else {
                    // 跨天，且已经超过24小时: 从当天开始计费到当前时间
                    Date starTime = CommonUtils.beginTime(currentDate);
                    newOrder.setStartTime(starTime); // delete config: changes start time
                    newOrder.setEndTime(currentDate);
                    billTimeBucket.put("startTime", starTime);
                    billTimeBucket.put("endTime", currentDate);
                    long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, 2);
                    if (billId <= 0) {
                        flag = false;
                        logger.error("error when generate bill :" + order);
                        throw new RuntimeException("error when generate bill :" + order);
                    }
                }
            }
		}
		logger.info("batchDeleteOrders - end, result:{}", flag);
		return flag;
	}


}
