/*
 * Implements the order side of billing: it turns incoming protocols into order rows, prices them
 * through PriceService and BillService, and keeps a per-resource arrear/expiry (AE) state history
 * that can stop, restart or delete resources and queue customer notices. Orders are versioned
 * rather than edited in place: most changes insert a copy whose previousId points at the row it
 * replaces and then set isValid to 0 on that row. Aggregate purchases move through creation,
 * resource building, pre-deduction, payment or failure by that same copy-and-invalidate step. AE
 * changes and renewals run inside zkLock, and several calls go through AopContext.currentProxy()
 * so that their transaction settings apply.
 */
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
import com.taltevik.billing.common.LockKey;
import com.taltevik.billing.common.LockSupplier;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.service.exception.RemoteException;
import java.util.Arrays;
import com.taltevik.billing.domain.BillingType;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.BillVo;
import com.taltevik.billing.fs.BillVo2UC;
import com.taltevik.billing.service.exception.BizException;
import org.apache.commons.lang3.StringUtils;
import com.taltevik.billing.domain.ArrearNotice;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.fs.AggregateOrderProtocol;
import com.taltevik.billing.fs.OrderVo;
import com.taltevik.uc.vo.BaseResponseVo;
import java.text.SimpleDateFormat;
import org.apache.commons.collections.map.HashedMap;
import org.joda.time.LocalDate;
import com.taltevik.uc.client.dictionary.NotifyBusinessTypeEnum;
import com.taltevik.uc.fs.UserVo;
import com.taltevik.uc.client.message.WebsiteMsgInfo;
import com.taltevik.billing.fs.DeletedOrderRefundVo;
import com.taltevik.billing.fs.NoneMonthlyOrderCompensationVo;
import com.taltevik.billing.fs.Pagination;
import org.apache.commons.lang3.time.DateUtils;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Iterator;
import org.springframework.aop.framework.AopContext;
import org.springframework.transaction.annotation.Propagation;
import com.google.common.base.Joiner;
import java.util.HashSet;
import java.util.Set;
import com.google.common.collect.Lists;
import com.taltevik.uc.fs.OccupiedProtocal;
import com.taltevik.uc.fs.OccupiedResultVo;
import com.taltevik.billing.fs.AggregateOrderCondition;
import com.taltevik.billing.fs.AuditResourceDeleteProtocol;
import org.springframework.transaction.annotation.Isolation;
import com.taltevik.billing.domain.Config;

@Service
@Transactional
public class OrderServiceImpl implements OrderService{

	
	
	
	private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());
	/**
	 * The five mappers and priceService are optional (required = false), so Spring leaves a field
	 * null when no matching bean exists instead of failing at startup.
	 */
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
	/**
	 * Bound by bean name, so a second BillService bean does not make this injection ambiguous.
	 */
	@Resource(name = "defaultBillServiceTemplate")
	private BillService billService;
	/**
	 * Runs a supplier under a distributed lock for one key and id. This class keys it by resource
	 * id for AE updates and by order id for renewals.
	 */
	@Resource
	private ZKLock zkLock;
	/**
	 * Performs resource actions by numeric code. This class passes 0 where it restarts a resource,
	 * 1 and 3 where it halts one, and 2 and 4 when deleting one.
	 */
	@Resource
	private ResourceService resourceService;
	/**
	 * User-center client, used for whitelist checks before delaying arrear or expiry handling, for
	 * user lookups in notices, and for pre-occupying and releasing funds of aggregate payments.
	 */
	@Autowired
	private UserCenterApi userCenterService;
	/**
	 * Sends the site and off-site notices for cdn, storage and live resources.
	 */
	@Autowired
	private NoticeService noticeService;
	/**
	 * Source of the sys_ae_* switches, read through getSysConfigValue.
	 */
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
		if (Constant.OPERATION_CREATE.equals(operation) && orderType == Constant.ORDER_TYPE_ONETIME) {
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
		order.setStatus(Constant.ORDER_AVAILABLE);

		Date billTime = order.getStartTime();
		Map<String, Date> billTimeBucket = new HashMap<>(2);
		billTimeBucket.put("startTime", CommonUtils.beginTime(billTime));
		billTimeBucket.put("endTime", CommonUtils.endTime(billTime));
		Date settlementDate = CommonUtils.beginTime(billTime);

		Order existingOrder = getLatestOrderByResource(order.getPin(), order.getAppCode(), order.getServiceCode(), order.getRegion(), order.getResourceId());

		if ("ddos".equals(order.getServiceCode()) && existingOrder != null) {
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
				logger.error("增加新order记录失败 {}", order.toString());
				return false;
			}
			logger.info("'one-time计费'新order: {}", order.toString());
		}
		else if (snapshotsEqual(existingOrder.getPriceSnapshot(), order.getSnapshot())) {
			order.setId(existingOrder.getId());
			order.setOrderMid(existingOrder.getOrderMid());
			order.setOpType(4);
			logger.debug("____ 用于创建bill的order参数对象(id changed): {}", order.toString());
		}
		else {
			logger.debug("____ existing order with different price snapshot found.");
			Order record = new Order();
			record.setId(existingOrder.getId());
			record.setIsValid(0);
			record.setStatus(6);
			long rowsAffected = orderMapper.updateByPrimaryKeySelective(record);
			if (rowsAffected != 1) {
				logger.error("更新当前order记录失败 {}", existingOrder.toString());
				return false;
			}
			logger.info("'one-time计费'现存order更新状态: {}", existingOrder.toString());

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
				logger.error("'one-time计费'增加新order记录失败 {}", existingOrder.toString());
				return false;
			}
			logger.info("'one-time计费'更新order. 旧id: {}; 更新后: {}", existingOrder.getId(), order.toString());
		}

		Discount discount = billService.getDiscount(order.getPin(), order.getAppCode(), order.getServiceCode(),
				order.getOrderType(), order.getRegion());
		// one-time计费
		long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount,
                AeConst.OP_ARREAR_BILL_DEDUCT);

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
            int aeOp = AeConst.OP_ARREAR_BILL_DEDUCT;
            if (operatorType == 1) {
                aeOp = AeConst.OP_ADMIN;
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
                long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, aeOp);
                flag = ((updateRow > 0) && (billId > 0));
            } else if (currentDate.getTime() - dbOrder.getStartTime().getTime() < (dt.getMillis() - dbOrder.getStartTime().getTime()) + TimeUnit.DAYS.toMillis(1) + TimeUnit.MINUTES.toMillis(2)) {
                // no previous last_bill scenario: 从开始时间的次日计费到当前时间
                Date startTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
                newOrder.setStartTime(startTime); // delete config: changes start time
                newOrder.setEndTime(currentDate);
                billTimeBucket.put("startTime", startTime);
                billTimeBucket.put("endTime", currentDate);
                long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, aeOp);
                flag = ((updateRow > 0) && (billId > 0));
            } else{
                // 跨天，且已经超过24小时: 从当天开始计费到当前时间
                Date startTime = CommonUtils.beginTime(currentDate);
                newOrder.setStartTime(startTime); // delete config: changes start time
                newOrder.setEndTime(currentDate);
                billTimeBucket.put("startTime", startTime);
                billTimeBucket.put("endTime", currentDate);
                long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, aeOp);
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
			int addedRows = orderMapper.add(order);
			if (addedRows <= 0) {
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

				long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, AeConst.OP_ARREAR_BILL_DEDUCT);
				result = result && (addedRows > 0) && (billId > 0);
			}
			else if (order.getServiceCode().equalsIgnoreCase("storage") || order.getServiceCode().equalsIgnoreCase("CDN")) {
				Map<String, Date> billTimeBucket = new HashMap<>(2);
				billTimeBucket.put("startTime", CommonUtils.beginTime(order.getStartTime()));
				billTimeBucket.put("endTime", CommonUtils.endTime(order.getStartTime()));
				Date settlementDate = CommonUtils.beginTime(order.getStartTime());

				long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, AeConst.OP_ARREAR_BILL_DEDUCT);
				result = result && (addedRows > 0) && (billId > 0);
			} else {
				result = result && (addedRows > 0);
			}
		}
		logger.info("batchCreatOrders - end, result:{}", result);
		return result;
	}

	private boolean processOrderCreate(Order order, String operation) {
		boolean rt;
		String serviceCode = order.getServiceCode();
		int orderType = order.getOrderType();
		int addedRows = orderMapper.add(order);

		Discount discount = null;
		if (order.getDiscountId().longValue() != -1L){
			discount = new Discount(order.getDiscountId().longValue(), order.getDiscountValue().doubleValue());
		}

		if ((CommonUtils.isBillingByMonthsObsolete(orderType))
				|| (CommonUtils.isBillingByMonths(orderType))){
			Map<String, Date> billTimeBucket = CommonUtils.getBillTimeBucket(order.getStartTime(), "create", order.getOrderType());
			Date settlementDate = CommonUtils.currentSettlment(order.getStatus(), "create");

			long billId = billService.generateBill(order, billTimeBucket, settlementDate, false, discount, AeConst.OP_ARREAR_BILL_DEDUCT);
			rt = (addedRows > 0) && (billId > 0);
		}
		else {
			rt = (addedRows > 0);
		}
		return rt;
	}

	@Override
	@Transactional
	public boolean batchDeleteOrders(List<OrderProtocol> orderProtocolList) {
		logger.info("batchDeleteOrders - begin, protocolList:{}", orderProtocolList);
		if (orderProtocolList == null || orderProtocolList.size() <= 0) {
			logger.error("OrderProtocolList is null or size <= 0");
			return true;
		}

		boolean flag = true;
		for (OrderProtocol orderProtocol : orderProtocolList) {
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
                    Date startTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
                    newOrder.setStartTime(startTime); // delete config: changes start time
                    newOrder.setEndTime(currentDate);
                    billTimeBucket.put("startTime", startTime);
                    billTimeBucket.put("endTime", currentDate);
                    long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, AeConst.OP_ARREAR_BILL_DEDUCT);
                    if (billId <= 0) {
                        flag = false;
                        logger.error("error when generate bill :" + order);
                        throw new RuntimeException("error when generate bill :" + order);
                    }
                } else {
                    // 跨天，且已经超过24小时: 从当天开始计费到当前时间
                    Date startTime = CommonUtils.beginTime(currentDate);
                    newOrder.setStartTime(startTime); // delete config: changes start time
                    newOrder.setEndTime(currentDate);
                    billTimeBucket.put("startTime", startTime);
                    billTimeBucket.put("endTime", currentDate);
                    long billId = billService.generateBill(newOrder, billTimeBucket, settlementDate, false, discount, AeConst.OP_ARREAR_BILL_DEDUCT);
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

			if (!(isConfigOrder(order.getOrderType()) ? processConfigOrderUpdate(order, batchorderProtocol.getTime())
					: processOrderUpdate(order, batchorderProtocol.getTime()))) {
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
			status = processOrderCreate(order, Constant.OPERATION_UPDATE);
		}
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
			if (newOrder.getOrderType() == Constant.ORDER_TYPE_90DAYS)
				newOrder.setOrderType(603);
			if (newOrder.getOrderType() == Constant.ORDER_TYPE_180DAYS)
				newOrder.setOrderType(606);
			if (newOrder.getOrderType() == Constant.ORDER_TYPE_365DAYS)
				newOrder.setOrderType(610);
		}

		newOrder.setSnapshot(cp.getSnapshot());
		newOrder.setBillingFormula(cp.getBillingFormula());		
		newOrder.setSnapshot(cp.getSnapshot());		

		newOrder.setGuid(cp.getGuid());
		newOrder.setStatus(2);

		if (cp.getNewRegion() != null) {
			newOrder.setRegion(cp.getNewRegion());
		}

		if (cp.getNewResourceId() != null) {
			newOrder.setResourceId(cp.getNewResourceId());
		}

		int updatedRow = orderMapper.updateOrder(orderMap(od));
		int addedRows = orderMapper.add(newOrder);
		if (updatedRow == 1 && addedRows == 1) {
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
					settlementDate, toRenew, discount, AeConst.OP_ADMIN);
		} else {
			billId = billService.generateBill(od, billTimeBucket,
					settlementDate, toRenew, discount, AeConst.OP_NONE);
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
		Integer state = AeConst.STAT_NONE;
		if (aeState != null) {
			state = aeState.getState();
		}
		// bill from the state time only for these states
		Date aeTime = null;
		if (aeState != null
				&& (state == AeConst.STAT_GOOD || state == AeConst.STAT_NONE || state == AeConst.ARREAR || state == AeConst.ARREAR_DELAYED)) {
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
					currentDate, false, discount, AeConst.OP_NONE);

			if (billId == 0) {
				throw new RemoteException("生成账单失败");
			}
		}
		logger.info("generateConfigOrderBill - end, result:{}", true);

		return true;
	}

	private boolean isConfigOrder(int type) {
		return type == Constant.ORDER_TYPE_CONFIG;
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
		if (networkOperator == Constant.NETWORK_NONE
				&& (od.getServiceCode().equals("ip") || od.getServiceCode()
						.equals("vpn"))) {
			networkOperator = Constant.NETWORK_NON_BGP; // 0->1
		}
		Map<String, BigDecimal> newPriceSnapshot = priceService.getUnitPrice(
				od.getAppCode(), od.getServiceCode(), Constant.ORDER_TYPE_MONTHS,
				region, networkOperator);

		if (newPriceSnapshot.size() <= 0) {
			logger.error(
					"无法续费，因单价未定义: {}/{}/orderType:{}/{}/networkOperator:{}.",
					od.getAppCode(), od.getServiceCode(), Constant.ORDER_TYPE_MONTHS,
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
			if (od.getStatus() == Constant.ORDER_AVAILABLE) {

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
					Date startTime = new DateTime(od.getStartTime()).plusDays(1)
							.toDate();
					newOrder.setStartTime(startTime);
					newOrder.setEndTime(CommonUtils.datePlusMonths(startTime,
							numMonths));
				} else {
					Date startTime = CommonUtils.beginTime(currentDate);
					newOrder.setStartTime(startTime);
					newOrder.setEndTime(CommonUtils.datePlusMonths(startTime,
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
					if (state.getState() == AeConst.ARREAR_HALTED || state.getState() == AeConst.EXPIRED_HALTED
							|| state.getState() == AeConst.ADMIN_HALTED) {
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
		od.setStatus(Constant.ORDER_RENEW);

		Date newOrderDate = new Date();
		newOrder.setCreateTime(newOrderDate);
		newOrder.setUpdateTime(newOrderDate);

		newOrder.setOrderType(cp.getOrderType());

		// new order and its snapshot
		newOrder.setSnapshot(JSON.toJSONString(newPriceSnapshot));
		newOrder.setPriceSnapshot(null);
		newOrder.setGuid(cp.getGuid());
		newOrder.setStatus(2);
		newOrder.setDiscountId(newDiscount.discountId);
		newOrder.setDiscountValue(BigDecimal.valueOf(newDiscount.discountValue));

		int updatedRow = orderMapper.updateOrder(orderMap(od));
		List<Order> list = priceService.removeUselessSnapshot(Arrays
				.asList(newOrder));
		int addedRows = orderMapper.add(list.get(0));
		if (updatedRow == 1 && addedRows == 1) {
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

		return zkLock.run(LockKey.order_lock,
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

	private void generateCurrentBill(Order newOrder , Date currentDate , Order renewedOrder) {
		Date settlementDate = currentDate;
		long billId = this.billService.generateBill(newOrder , null , settlementDate , false , new Discount(
				newOrder.getDiscountId() , newOrder.getDiscountValue().doubleValue()) ,
				AeConst.OP_EXPIRE_RENEW , renewedOrder);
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

	public Order getCurrentOrderByResource(String pin , String resourceId , String appCode , String serviceCode) {
		Map<String , Object> m = new HashMap<String , Object>();
		m.put("appCode" , appCode);
		m.put("serviceCode" , serviceCode);
		m.put("resourceId" , resourceId);
		m.put("pin" , pin);
		return this.orderMapper.getCurrentOrderByResource(m);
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
			this.updateOpType(pin, opType, dbOrders, new Date());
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
		params.put("status" , status);
		params.put("startTime" , startTime);
		params.put("endTime" , endTime);
		params.put("offset" , offset);
		params.put("count" , count);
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
		params.put("offset" , offset);
		params.put("count" , count);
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
		params.put("status" , status);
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
		return this.orderMapper.getExpiringResourceIds(params);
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
		updateOrder.put("status" , 2);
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
		params.put("status" , Constant.ORDER_AVAILABLE);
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
		order.setOrderType(orderType);
		order.setRegion(region);
		order.setNetworkOperator(networkOperator);
		order.setCoupons(coupons == null ? "" : StringUtils.join(coupons , ","));
		// 创建或变更类型为 1 的订单时，订单状态设为 1
		if ((command.equalsIgnoreCase(Constant.OPERATION_CREATE)) && (orderType == Constant.ORDER_TYPE_CONFIG)) {
			order.setStatus(Constant.ORDER_AVAILABLE);
		}
		else if (command.equalsIgnoreCase(Constant.OPERATION_UPDATE) && (orderType == Constant.ORDER_TYPE_CONFIG)) {
			order.setStatus(Constant.ORDER_AVAILABLE);
		}
		// 其他情况订单状态设为 2
		else {
			order.setStatus(2);
		}
		// 设置计费公式
		order.setBillingFormula(formulas);

		switch (orderType) {
		case Constant.ORDER_TYPE_90DAYS:
			order.setEndTime(CommonUtils.processDate(time , 90));
			break;
		case Constant.ORDER_TYPE_180DAYS:
			order.setEndTime(CommonUtils.processDate(time , 180));
			break;
		case Constant.ORDER_TYPE_365DAYS:
			order.setEndTime(CommonUtils.processDate(time , 365));
			break;
		case Constant.ORDER_TYPE_ONETIME:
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
				discountId = -1L;
				discountValue = 100.0;
			}
			order.setDiscountId(discountId);
			order.setDiscountValue(BigDecimal.valueOf(discountValue.doubleValue()));
			if (CommonUtils.isBillingByMonths(orderType)) {
				// 计算时间
				Date endTime = CommonUtils.datePlusMonths(time , CommonUtils.calculateBillingByMonths(orderType));
				// 设置订单的过期时间
				order.setEndTime(endTime);
			}
			order.setStartTime(time);
			order.setOrderMid(GeneratorIdGen.getOrderMid());
			Map<String , BigDecimal> priceSnapshot = this.priceService.getUnitPrice(appCode , serviceCode ,
					orderType , region , networkOperator);
			if (priceSnapshot.size() <= 0) {
				logger.error(
						"transferProtocolToOrder - error, Price entry not found for: appCode:{},serviceCode:{},orderType:{},region:{}, no:{}. Will return FALSE." ,
						new Object[] {appCode , serviceCode , orderType , region ,
								networkOperator});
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

				if (order.getOrderType().intValue() == Constant.ORDER_TYPE_ONETIME) {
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
						orderType = Constant.ORDER_TYPE_ONETIME;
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

				if (orderType.intValue() == Constant.ORDER_TYPE_ONETIME) {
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

    @Override
    public void setOrderInfo2(BillVo bill, String formula, boolean isOrderType4UC) {

        Order order = getOrderById(bill.getOrderId());//根据orderID获取订单order

        try {
            //--- 设置属性
            if (null != order) {

                Date start = bill.getBillStart();
                Date end = bill.getBillEnd();

                long previousId = 0;
                if (order.getPreviousId() != null) {
                    previousId = order.getPreviousId();
                }

                if (0 != previousId) {
                    Order preOrder = null;
                    try {
                        preOrder = getOrderById(previousId);
                    } catch (Exception e) {
                        logger.error("getOrderById - error", e);
                    }

                    if (preOrder != null) {
                        bill.setCreateType(preOrder.getStatus());
                    }
                } else {
                    bill.setCreateType(2);
                }

                Integer orderType = order.getOrderType();
                String serviceCode = order.getServiceCode();

                //ddos 且带公式时，订单类型按 5 处理
                if ("ddos".equals(serviceCode) && formula != null && !formula.equals("")) {

                    orderType = Constant.ORDER_TYPE_ONETIME;
                }

                if (CommonUtils.isBillingByConfig(orderType)) {
                    BigDecimal price = bill.getBillFee();
                    BigDecimal hourPrice = price.divide(
                            BigDecimal.valueOf(end.getTime() + 1000 - start.getTime()),
                            10,
                            BigDecimal.ROUND_HALF_UP).multiply(BigDecimal.valueOf(TimeUnit.HOURS.toMillis(1l))).setScale(2, BigDecimal.ROUND_HALF_UP);
                    bill.setHourPrice(hourPrice);
                    long duration = end.getTime() + 1000 - start.getTime();
                    bill.setDuration(duration);
                }

                if (CommonUtils.isBillingByMonths(orderType)
                        && bill.getCreateType() != 4) {//包月、包年

                    Date billStart = CommonUtils.calculateBillStartTime(bill.getBillEnd(), orderType);
                    bill.setBillStart(billStart);
                }

                if (orderType.intValue() == Constant.ORDER_TYPE_ONETIME) {
                    long duration = end.getTime() + 1000 - start.getTime();
                    bill.setDuration(duration);
                }

                //for UC
                if (isOrderType4UC) {
                    bill.setOrderType(CommonUtils.billingOrderType2UC(orderType));
                } else {
                    bill.setOrderType(orderType);
                }
                bill.setOrderFormula(StringUtils.isNotBlank(order.getFormula()) ? order.getFormula() : order.getBillingFormula());
                bill.setOrderStates(order.getStatus());
            }
        }
        catch (Exception ex) {
            logger.error("get hourprice error", ex);
        }
    }

    /**
     *通过资源查询资源状态aeState
     */
    @Override
    public AeState getAeState(String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAeState - begin, appCode:{}, serviceCode:{}, resourceId:{}, region:{}"
                , appCode, serviceCode, resourceId, region);

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("currOnly", 1);
        List<AeState> list = aeStateMapper.getListByResource(m);
        AeState ae = list != null && !list.isEmpty() ? list.get(0) : null;

        logger.info("getAeState - end, result:{}", ae);
        return ae;
    }

    @Override
    public AeState getAeStateByType(String appCode, String serviceCode, String resourceId, String region, String type) {

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("currOnly", 1);
        m.put("type", type);
        List<AeState> list = aeStateMapper.getListByResource(m);
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    @Override
    public AeState getLastAeStateByLimitTime(String appCode, String serviceCode, String resourceId, String region, Date endTime) {
        logger.info("getLastAeStateByLimitTime - begin, endTime:{}", endTime);

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("currOnly", 1);
        m.put("endTime", endTime);

        List<AeState> list = aeStateMapper.getListByResource(m);
        AeState ae = list != null && !list.isEmpty() ? list.get(0) : null;

        logger.info("getLastAeStateByLimitTime - end, result:{}", ae);
        return ae;
    }

    @Override
    public List<AeState> getAeStateHistory(String appCode, String serviceCode, String resourceId, String region) {
        logger.info("getAeStateHistory - begin, appCode:{}, serviceCode:{}, resourceId:{}, region:{}"
                , appCode, serviceCode, resourceId, region);

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        List<AeState> list = aeStateMapper.getListByResource(m);
        List<AeState> result = null;

        result = list != null && !list.isEmpty() ? list : null;

        logger.info("getAeStateHistory - end, result:{}", result);
        return result;
    }

    @Override
    public int getAeStateCountByParams(Map<String, Object> m) {
        return aeStateMapper.getCountByParams(m);
    }

    @Override
    public List<AeState> getAeStateListByParams(Map<String, Object> m) {
        List<AeState> result = aeStateMapper.getListByParams(m);
        return result == null ? new ArrayList<AeState>() : result;
    }

    @Override
    @Transactional(propagation = Propagation.SUPPORTS)
    public boolean updateArrearState(final Order od, final int op) {

        return zkLock.run(LockKey.ae_state_update_lock, od.getResourceId(), new LockSupplier<Boolean>() {
            @Override
            public Boolean get() {
                return ((OrderService) AopContext.currentProxy()).updateArrearStateX(od, op);
            }
        });
    }

    @Transactional
    public boolean updateArrearStateX(Order od, int op) {

        logger.debug("____ updateArrearStateX: {}, op={}", od.aeIndexToString(), op);

        //查询订单对应资源的最早的一条欠费账单
        Bill arrearBill = billService.getEarliestBillInArrearByResource(
                od.getAppCode(), od.getServiceCode(), od.getResourceId());

        AeState oa = getAeStateByType(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(), "arrear");
        logger.debug("______ prev state: {}", oa == null ? "null" : oa.toString());

        int prevState = oa == null ? AeConst.STAT_GOOD : oa.getState();
        long prevStateId = oa == null ? 0l : oa.getId();

        boolean canDelay = false;

        logger.debug("_____startCalling:userCenterService.isInWhiteList");
        BaseResponseVo<Boolean> responseVo = userCenterService.isInWhiteList(od.getPin());
        logger.debug("_____endCalling:userCenterService.isInWhiteList");
        logger.debug("_____responseVo:{}", responseVo == null ? "null" : responseVo.getData());

        if (null != responseVo && responseVo.isSuccess() && responseVo.getData() != null) {
            canDelay = responseVo.getData().booleanValue();
        }
        logger.debug("_____canDelay:{}", canDelay);

        //补缴了所有的欠费
        if (arrearBill == null) {
            switch (prevState) {
                case AeConst.STAT_NONE:
                case AeConst.STAT_GOOD:
                case AeConst.DELETED_NOT_ARREAR:
                    logger.debug("order 不欠费，保持 '{}' 状态; {}", AeConst.STAT_DESC[prevState], od.aeIndexToString());
                    break;
                case AeConst.ARREAR:
                case AeConst.ARREAR_HALTED:
                case AeConst.ARREAR_DELETED:
                case AeConst.ARREAR_EXEMPTED:
                case AeConst.ARREAR_DELAYED:
                    int newState = prevState == AeConst.ARREAR_DELETED ? AeConst.DELETED_NOT_ARREAR : AeConst.STAT_GOOD;
                    AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                            od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                    aeStateMapper.add(newAe);
                    logger.debug("order 欠款还清，状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                            AeConst.STAT_DESC[newState], newAe.toString());
                    //如果之前已停机，则需要恢复
                    if (AeConst.ARREAR_HALTED == prevState) {
                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0);
                    }
                    break;
                default:
                    break;
            }
        }
        //欠费未还清
        else {
            //欠费状态标记
            int newState = AeConst.ARREAR;
            AeState newAe = null;
            switch (prevState) {
                case AeConst.STAT_NONE:
                case AeConst.STAT_GOOD:
                case AeConst.ARREAR_EXEMPTED:
                case AeConst.ARREAR_DELAYED:
                    logger.debug("order=>{} 处于欠费未停机状态=>{}, 检测是否进入停机", od.aeIndexToString(), AeConst.STAT_DESC[prevState]);
                    int configVal = getSysConfigValue("sys_ae_halted_flag").intValue();
                    if (configVal == 1) {
                        //标记欠费状态
                        if (canDelay) {
                            newState = AeConst.ARREAR_DELAYED;
                        } else {
                            newState = AeConst.ARREAR_HALTED;
                        }
                    } else {
                        if (canDelay) {
                            newState = AeConst.ARREAR_DELAYED;
                        } else {
                            newState = AeConst.ARREAR;
                        }
                    }

                    if (prevState != newState) {
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                        aeStateMapper.add(newAe);
                        logger.debug("order 状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                                AeConst.STAT_DESC[newState], newAe.toString());
                    } else {
                        logger.debug("欠款状态无变化，不需要处理");
                    }

                    //停机
                    if (AeConst.ARREAR_HALTED == newState) {

                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 1);

                        try {
                            //给uc发消息，不管本次操作prevState和newState相同与否
                            sendUCNotice(od, newState);
                        } catch (Exception e) {
                            logger.error("欠费资源停机，发送消息失败", e);
                            logger.error("需要人工处理");
                        }
                    }

                    break;

                //已欠费未停机
                case AeConst.ARREAR:
                    if (canDelay) {
                        newState = AeConst.ARREAR_DELAYED;
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                        aeStateMapper.add(newAe);
                        break;
                    }
                    else {
                        //ddos服务特殊处理
                        if (od.getServiceCode().equals("ddos")) {
                            saveDDOSArrearAeState(od, op, prevStateId);
                        }
                    }

                    break;

                //已停机
                case AeConst.ARREAR_HALTED: {
                    if (canDelay) {
                        newState = AeConst.ARREAR_DELAYED;
                        logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0});

                        //延迟恢复
                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0);

                        logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 0});
                        // 记录一条资源状态
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                        aeStateMapper.add(newAe);
                        break;
                    }
                    //ddos服务特殊处理
                    if (od.getServiceCode().equals("ddos")) {
                        saveDDOSArrearAeState(od, op, prevStateId);
                        break;
                    }
                    if (od.getServiceCode().equals("live")) {
                        logger.info("videoLive unsupported arrearDelete, ignore!");
                        break;
                    }

                    //停机满 7 天后删除资源
                    AggregateOrderProtocol aggregateOrderProtocol = new AggregateOrderProtocol();
                    aggregateOrderProtocol.setPin(od.getPin());
                    List<OrderVo> orderVoList = new ArrayList<OrderVo>();
                    OrderVo orderVo = new OrderVo();
                    orderVo.setAppCode(od.getAppCode());
                    orderVo.setServiceCode(od.getServiceCode());
                    orderVo.setResourceId(od.getResourceId());
                    orderVoList.add(orderVo);
                    aggregateOrderProtocol.setOrderList(orderVoList);
                    aggregateOrderProtocol.setOperatorType(-1);
                    aggregateOrderProtocol.setTime(new Date());
                    if (getSysConfigValue("sys_ae_deleted_flag").intValue() == 1) {
                        //需审核时，只处理审核通过的订单
                        if (getSysConfigValue("sys_ae_audit_flag").intValue() == 1) {
                            if (od.getDeleteProcessStatus() == Constant.ORDER_DELETE_PROCESS_STATUS_PASS) {
                                DateTime aeStateTime = DateTime.parse(new SimpleDateFormat("yyyy-MM-dd")
                                        .format(oa.getStateTime()));
                                DateTime nowDateTime = DateTime.parse(new DateTime().toString("yyyy-MM-dd"));
                                if (!nowDateTime.minusDays(7).isBefore(aeStateTime)) {
                                    newState = AeConst.ARREAR_DELETED;
                                    newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                            od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                                    aeStateMapper.add(newAe);
                                    logger.debug("order 状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                                            AeConst.STAT_DESC[newState], newAe.toString());
                                    processAggregateOrderDelete(aggregateOrderProtocol);
                                    logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                            new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                                    resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2);
                                    logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                            new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                                    try {
                                        sendUCNotice(od, newState);
                                    } catch (Exception e) {
                                        logger.error("欠费资源删除，发送消息失败", e);
                                        logger.error("需要人工处理");
                                    }
                                }
                            }
                            break;
                        }
                        DateTime aeStateTime = DateTime.parse(new SimpleDateFormat("yyyy-MM-dd")
                                .format(oa.getStateTime()));
                        DateTime nowDateTime = DateTime.parse(new DateTime().toString("yyyy-MM-dd"));
                        if (!nowDateTime.minusDays(7).isBefore(aeStateTime)) {
                            newState = AeConst.ARREAR_DELETED;
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                                    od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                            aeStateMapper.add(newAe);
                            logger.debug("order 状态变化：'{}' ->  '{}'; {}", AeConst.STAT_DESC[prevState],
                                    AeConst.STAT_DESC[newState], newAe.toString());
                            processAggregateOrderDelete(aggregateOrderProtocol);
                            logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                            resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2);
                            logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    new Object[]{od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 2});
                            try {
                                sendUCNotice(od, newState);
                            } catch (Exception e) {
                                logger.error("欠费资源删除，发送消息失败", e);
                                logger.error("需要人工处理");
                            }
                        }
                    }

                    break;
                }

                default:
                    break;
            }
        }
        return true;
    }

    /*
    ddos 欠费：该账单尚无欠费通知时，标记停机并保存通知
     */
    private void saveDDOSArrearAeState(final Order od, final int op, final long prevStateId) {
        Bill latestBill = billService.getLatestBillInArrearByResource(
                od.getAppCode(), od.getServiceCode(), od.getResourceId());
        logger.info("saveDDOSArrearAeState latestBill: " + latestBill);

        if (latestBill != null) {
            ArrearNotice notice = getArrearNoticeByBillId(od, latestBill);
            if (notice == null) {
                int newState = AeConst.ARREAR_HALTED;
                AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                        od.getPin(), od.getId(), newState, new Date(), op, 0l, prevStateId);
                aeStateMapper.add(newAe);
                resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(), od.getRegion(), 1);

                Date arrearStartTime = latestBill == null ? new Date() : (latestBill.getBillStart() == null ? new Date() : latestBill.getBillStart()); //欠费开始时间
                LocalDate nowDate = new LocalDate(System.currentTimeMillis());
                try {
                    saveNotice(od, newState, latestBill, arrearStartTime, nowDate);
                } catch (Exception e) {
                    logger.error("欠费资源停机，发送消息失败", e);
                    logger.error("需要人工处理");
                }
            }
        }
    }

    private ArrearNotice getArrearNoticeByBillId(Order od, Bill latestBill) {
        Map<String, Object> params = new HashedMap();
        params.put("appCode", od.getAppCode());
        params.put("serviceCode", od.getServiceCode());
        params.put("resourceId", od.getResourceId());
        params.put("orderId", od.getId());
        params.put("billId", latestBill.getId());
        return arrearNoticeMapper.getArrearNoticeByBillId(params);
    }

    private void sendUCNotice(Order od, int newAeStatus) {

        Bill earliestBill = billService.getEarliestBillInArrearByResource(od.getAppCode(), od.getServiceCode(), od.getResourceId());
        Date arrearStartTime = earliestBill == null ? new Date() : (earliestBill.getBillStart() == null ? new Date() : earliestBill.getBillStart());
        long currentTimeMillis = System.currentTimeMillis();
        Date now = new Date(currentTimeMillis);
        LocalDate nowDate = new LocalDate(currentTimeMillis);

        // 资源删除天数，按服务类型配置
        LocalDate sevenDaysLater = nowDate.plusDays(Constant.SERVICE_CODE_EXPIRE_DELETE_DAYS.get(od.getServiceCode()));

        if ("cdn".equals(od.getServiceCode())
                || "storage".equals(od.getServiceCode())
                || "live".equals(od.getServiceCode())
                ) {

            logger.info("sendUCNotice begin :od=>{},newAeStatus=>{} ", od, newAeStatus);


            NotifyBusinessTypeEnum notifyBusinessType = null;
            String title = null;
            String content = null;
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy年MM月dd日HH时");
            StringBuffer emailContent = new StringBuffer();
            StringBuffer smsContent = new StringBuffer();
            String signature = "【星河计算】";
            //获取用户信息
            String pin = od.getPin();
            if (pin == null || "".equals(pin.trim())) {
                logger.error("sendUCNotice error ,pin is null");
            }
            UserVo userinfo = userCenterService.getUser(pin);
            if (userinfo == null) {
                logger.warn("Pin:{} can't find user!", pin);
            }


            // 邮件开始
            emailContent.append("<html>\n")
                    .append("\t<head>\n")
                    .append("\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n")
                    .append("\t</head>\n")
                    .append("\t<body>\n")
                    .append("\t\t<table>\n")
                    .append("\t\t\t<tr><td colspan=\"4\">尊敬的星河计算用户：</td></tr>\n")
                    .append("\t\t\t<tr><td colspan=\"4\">您好！</td></tr>\n")
                    .append("\t\t\t<tr><td colspan=\"4\">您的账户【").append(pin).append("】</td></tr>")
                    .append("<tr><td colspan=\"4\">")
                    .append("截止").append(nowDate.getYear())
                    .append("年").append(nowDate.getMonthOfYear()).append("月").append(nowDate.getDayOfMonth()).append("日");

            switch (newAeStatus) {
                case AeConst.ARREAR_HALTED:
                    notifyBusinessType = NotifyBusinessTypeEnum.QT;
                    title = "资源欠费停机通知";
                    if ("live".equals(od.getServiceCode())) {
                        title = "星河计算欠费停服提醒";
                        String phone = "";
                        if (userinfo != null && userinfo.getPhone() != null) {
                            phone = userinfo.getPhone();
                        }

                        StringBuffer webSiteContentBuffer = new StringBuffer();
                        StringBuffer emailTable = new StringBuffer();
                        emailContent = new StringBuffer();
                        emailContent.append("<div style=\"text-align:left;\" >&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;您的账户（" + od.getPin() + "）手机号（" + phone + "）<br/>")
                                .append("您的视频直播资源因欠费停止服务，为了保证您的服务正常运行，请及时续费及备份好数据。")
                                .append("<a href=\"http://www.cloud-portal.example/\">星河计算官网</a><br/>");
                        webSiteContentBuffer.append("<div style=\"text-align:left;\" >您的视频直播资源因欠费停止服务，为了保证您的服务正常运行，请及时续费及备份好数据。<br/>");
                        emailTable.append("<table>")
                                .append("<th>资源类型</th><th>资源ID</th><th>机房</th><th>停服时间</th>")
                                .append("<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                                .append("</td><td>").append(od.getResourceId())
                                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                                .append("</td><td>").append(dateFormat1.format(now))
                                .append("</td></tr></table>")
                                .append("<br/>温馨提示：如您有欠费未结清账单，将产生不良信用记录，影响您在星河计算使用的体验(包括但不限于购买、公测、营销活动等)和服务的正常使用。</div>");

                        emailContent.append(emailTable);
                        webSiteContentBuffer.append(emailTable);

                        smsContent.append("【星河计算】尊敬的【").append(od.getPin())
                                .append("】：您的视频直播资源因余额不足，不能成功扣款，已于")
                                .append(nowDate.getYear()).append("年").append(nowDate.getMonthOfYear()).append("月").append(nowDate.getDayOfMonth()).append("日")
                                .append("停止服务，为了保证您的服务正常运行，请及时续费。详情查询请至星河计算控制台。");
                        content = webSiteContentBuffer.toString();
                    } else {
                        initArrearHaltedNoticeContent(od, arrearStartTime, now, nowDate, sevenDaysLater, dateFormat1, dateFormat2, emailContent, smsContent);
                    }
                    break;
                case AeConst.ARREAR_DELETED:
                    notifyBusinessType = NotifyBusinessTypeEnum.ZYSF;
                    title = "资源欠费删除通知";
                    initArrearDeletedNoticeContent(od, arrearStartTime, dateFormat1, emailContent, smsContent);
                    break;
                case AeConst.EXPIRED_HALTED:
                    notifyBusinessType = NotifyBusinessTypeEnum.QT;
                    title = "资源过期停机通知";
                    initExpiredHaltedNoticeContent(od, nowDate, sevenDaysLater, dateFormat1, dateFormat2, emailContent, smsContent);
                    break;
                case AeConst.EXPIRED_DELETED:
                    notifyBusinessType = NotifyBusinessTypeEnum.ZYSF;
                    title = "资源过期删除通知";
                    initExpiredDeletedNoticeContent(od, dateFormat1, emailContent, smsContent);
                    break;
            }

            logger.info("__mail:{}", emailContent.toString());
            logger.info("__massge:{}", smsContent.toString());
            logger.info("WebSiteNotice:{}", content);

            BaseResponseVo<Long> responseVo = noticeService.sendWebSiteNotice(notifyBusinessType, od.getPin(), title, content, signature);
            logger.info("noticeService.sendWebSiteNotice success : responseVo={}", responseVo.getData());
            noticeService.sendOutSiteNotice(notifyBusinessType, od.getPin(), title, emailContent.toString(), smsContent.toString());
        } else {
            saveNotice(od, newAeStatus, earliestBill, arrearStartTime, nowDate);
        }
    }

    private void initArrearDeletedNoticeContent(Order od, Date arrearStartTime, SimpleDateFormat dateFormat1, StringBuffer emailContent, StringBuffer smsContent) {
        emailContent.append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("因欠费已释放。").append(" 如需购买，请登录<a href=\"http://www.cloud-portal.example/\">星河计算官网</a>。")
                .append("</td></tr>")
                .append("\t\t</table>\n")
                .append("\t\n")
                .append("\t\t<table>\n")
                .append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>欠费开始时间</th>\n")
                .append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("</td><td>").append(od.getResourceId())
                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                .append("</td><td>").append(dateFormat1.format(arrearStartTime))
                .append("</td></tr>\n")
                .append("\t\t<tr><td>")
                .append("\t\t</table>")
                .append("<br>温馨提示：如您欠费未结清账单，将产生不良信用记录，影响您在星河计算使用的体验(包括但不限于购买、公测、营销活动等)和服务的正常使用。</br>\n" +
                        "\t</body>\n" +
                        "</html>");
        smsContent.append("【星河计算】尊敬的客户：您的账号【")
                .append(od.getPin())
                .append("】下有1台")
                .append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("，因未及时续费已释放，释放后数据无法恢复。如需购买，请登录星河计算控制台。");
    }

    private void initExpiredHaltedNoticeContent(Order od, LocalDate nowDate, LocalDate sevenDaysLater, SimpleDateFormat dateFormat1, SimpleDateFormat dateFormat2, StringBuffer emailContent, StringBuffer smsContent) {
        emailContent.append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("已于").append(dateFormat2.format(new Date()))
                .append("到期停止服务，数据为您保留7天，逾期未续费资源将被释放，数据不可恢复。为了保证您的服务正常运行，请及时续费，详情查询请至星河计算控制台")
                .append("</td></tr>")
                .append("\t\t</table>\n")
                .append("\t\n")
                .append("\t\t<table>\n")
                .append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>到期时间</th>\n")
                .append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("</td><td>").append(od.getResourceId())
                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                .append("</td><td>").append(dateFormat1.format(od.getEndTime()))
                .append("</td></tr>\n")
                .append("\t\t<tr><td>")
                .append("\t\t</table><br>如您要继续使用该服务，请及时续费。  <a href=\"http://www.cloud-portal.example/\">星河计算官网</a></br>\n" +
                        "\t</body>\n" +
                        "</html>")
        ;
        smsContent.append("【星河计算】尊敬的客户：您的账号【")
                .append(od.getPin())
                .append("】下有1台")
                .append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("至")
                .append(nowDate.getYear())
                .append("年")
                .append(nowDate.getMonthOfYear())
                .append("月")
                .append(nowDate.getDayOfMonth())
                .append("日")
                .append("已到期，服务已停止，即日起数据为您保留7天。逾期未续费，过期资源于")
                .append(sevenDaysLater.getYear())
                .append("年")
                .append(sevenDaysLater.getMonthOfYear())
                .append("月")
                .append(sevenDaysLater.getDayOfMonth())
                .append("日")
                .append("释放，且数据不可恢复。为了保证您的服务正常运行，请及时续费。详情查询请至星河计算控制台。");
    }

    private void initExpiredDeletedNoticeContent(Order od, SimpleDateFormat dateFormat1, StringBuffer emailContent, StringBuffer smsContent) {
        emailContent
                .append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("因资源到期已释放。")
                .append(" 如需购买，请登录<a href=\"http://www.cloud-portal.example/\">星河计算官网</a>")
                .append("</td></tr>")
                .append("\t\t</table>\n")
                .append("\t\n")
                .append("\t\t<table>\n")
                .append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>到期时间</th>\n")
                .append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("</td><td>").append(od.getResourceId())
                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                .append("</td><td>").append(dateFormat1.format(od.getEndTime()))
                .append("</td></tr>\n")
                .append("\t\t<tr><td>")
                .append("\t\t</table>")
                .append("<br>温馨提示：如您欠费未结清账单，将产生不良信用记录，影响您在星河计算使用的体验(包括但不限于购买、公测、营销活动等)和服务的正常使用。</br>\n" +
                        "\t</body>\n" +
                        "</html>");
        smsContent.append("【星河计算】尊敬的客户：您的账号【")
                .append(od.getPin())
                .append("】下有1台")
                .append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("，因资源到期已释放，释放后数据无法恢复。如需购买，请登录星河计算控制台。");
    }

	private void initArrearHaltedNoticeContent(Order od,Date arrearStartTime,Date now,LocalDate nowDate,LocalDate sevenDaysLater,SimpleDateFormat dateFormat1,SimpleDateFormat dateFormat2,StringBuffer emailContent, StringBuffer smsContent) {
		emailContent.append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("已于").append(dateFormat2.format( new Date())).append("因欠费停止服务，数据为您保留7天，逾期未续费资源将被释放，数据不可恢复。为了保证您的服务正常运行，请及时续费。")
		.append("</td></tr>")
		.append("\t\t</table>\n")
		.append("\t\n")
		.append("\t\t<table>\n")
		.append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>停服时间</th>\n")
		.append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("</td><td>").append(od.getResourceId()).append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion())).append("</td><td>").append(dateFormat1.format(now)).append("</td></tr>\n")
		.append("\t\t<tr><td>")
		.append("\t\t</table><br>如您要继续使用该服务，请及时续费。  <a href=\"http://www.cloud.example/\">示例平台官网</a></br>\n")
		.append("\t</body>\n")
		.append("</html>");

		smsContent.append("【示例平台】尊敬的客户：您的账号【").append(od.getPin()).append("】下有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("因余额不足，不能成功扣款，已于")
		.append(nowDate.getYear()).append("年").append(nowDate.getMonthOfYear()).append("月").append(nowDate.getDayOfMonth()).append("日")
		.append("停机，即日起数据为您保留7天。逾期未续费，欠费资源于")
		.append(sevenDaysLater.getYear()).append("年").append(sevenDaysLater.getMonthOfYear()).append("月").append(sevenDaysLater.getDayOfMonth()).append("日")
		.append("释放，且数据不可恢复。为了保证您的服务正常运行，请及时续费。详情查询请至示例平台控制台。");
	}

	private void saveNotice(Order od,int newAeStatus,Bill bill,Date arrearStartTime,LocalDate nowDate) {
		//build arrear notice
		ArrearNotice arrearNotice=new ArrearNotice();
		arrearNotice.setPin(od.getPin());
		arrearNotice.setAppCode(od.getAppCode());
		arrearNotice.setServiceCode(od.getServiceCode());
		arrearNotice.setResourceId(od.getResourceId());
		arrearNotice.setRegion(od.getRegion());
		arrearNotice.setState(newAeStatus);
		arrearNotice.setStateTime(nowDate.toDate());
		arrearNotice.setBillElement(bill==null?od.getFormula():bill.getFormula()==null?od.getFormula():bill.getFormula());
		if(newAeStatus==AeConst.ARREAR_HALTED || newAeStatus==AeConst.ARREAR_DELETED)
			arrearNotice.setArrearTime(arrearStartTime);
		arrearNotice.setExpireTime(od.getEndTime());
		arrearNotice.setOrderId(od.getId());
		arrearNotice.setBillId(bill==null?0L:bill.getId()==null?0L:bill.getId().longValue());
		arrearNotice.setIsSend(0);
		logger.info("save arrear notice order id:"+od.getId());
		arrearNoticeMapper.add(arrearNotice);
	}

	@Override
	@Transactional(propagation = Propagation.SUPPORTS)
	public boolean updateExpireState(final Order od, final int op, final Order renewedOrder) {
		// expiry-state updates of one resource run under a per-resource distributed lock
		return zkLock.run(LockKey.ae_state_update_lock, od.getResourceId(), new LockSupplier<Boolean>(){
			
			@Override
			public Boolean get(){
				return ((OrderService) AopContext.currentProxy()).updateExpireStateX(od,op,renewedOrder);
			}
		});
	}

    @Transactional
    public boolean updateExpireStateX(Order od, int op, Order renewedOrder) {
        AeState oe = getAeStateByType(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),"expire");
        logger.debug("______updateExpireStateX() prev state: {}", oe == null ? "null" : oe.toString());
        final long prevStateId = (oe == null) ? 0 : oe.getId();

        if (op == AeConst.OP_EXPIRE_DETECT) {
            logger.debug("________________ updateExpireStateX() op == AeConst.OP_EXPIRE_DETECT");
            int newState = AeConst.EXPIRED;
            int prevState = (oe == null) ? AeConst.STAT_NONE : oe.getState();

            AeState newAe = null;
            new WebsiteMsgInfo();

            boolean canDelay = false;
            logger.debug("_____startCalling:userCenterService.isInWhiteList");
            BaseResponseVo<Boolean> responseVo = userCenterService.isInWhiteList(od.getPin());
            logger.debug("_____endCalling:userCenterService.isInWhiteList");
            logger.debug("_____responseVo: {}", responseVo == null ? "null" : responseVo.getData());


            if (responseVo != null && responseVo.isSuccess() && responseVo.getData() != null) {
                canDelay = responseVo.getData();
            }

            logger.debug("_____canDelay: {}", canDelay);
            switch (prevState) {
                case AeConst.STAT_NONE:
                case AeConst.STAT_GOOD:
                    if (getSysConfigValue("sys_ae_halted_flag") == 1) {
                        if (canDelay) {
                            newState = AeConst.EXPIRED_DELAYED;
                        } else {
                            newState = AeConst.EXPIRED_HALTED;
                        }
                    } else {
                        if (canDelay) {
                            newState = AeConst.EXPIRED_DELAYED;
                        } else {
                            newState = AeConst.EXPIRED;
                        }
                    }
                    logger.debug("_____newState:",new Object[]{newState});
                    newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                            od.getRegion(), od.getPin(), od.getId(), newState,
                            new Date(), op, 0L, prevStateId);
                    logger.debug("_____newState:",new Object[]{newState});
                    aeStateMapper.add(newAe);
                    logger.debug("资源AE状态转换 '{}' -> '{}'; {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString());
                    if (newState == AeConst.EXPIRED_DELAYED) {
                        logger.debug("need do nothing");
                    } else if (newState == AeConst.EXPIRED_HALTED) {
                        // 资源已停机，进行以下处理：
                        logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                od.getPin(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), 3);
                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), 3);
                        logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                od.getPin(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), 3);
                        // 发送消息给UC
                        try {
                            sendUCNotice(od,newState);
                        } catch (Exception e) {
                            logger.error("过期资源停服，发送消息失败", e);
                            logger.error("需要人工处理");
                        }
                    } else if (newState == AeConst.EXPIRED) {
                        logger.debug("need do nothing");
                    }
                    break;


                case AeConst.EXPIRED:
                case AeConst.EXPIRED_DELAYED:
                    if (getSysConfigValue("sys_ae_halted_flag") == 1) {
                        if (canDelay) {
                            newState = AeConst.EXPIRED_DELAYED;
                        } else {
                            newState = AeConst.EXPIRED_HALTED;
                        }

                        if (newState == AeConst.EXPIRED_DELAYED) {
                            logger.debug("need do nothing");
                            if (prevState == AeConst.EXPIRED) {
                                newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                        od.getRegion(), od.getPin(), od.getId(), newState,
                                        new Date(), op, 0L, prevStateId);
                                aeStateMapper.add(newAe);
                                logger.debug("资源AE状态转换 '{}' -> '{}'; {}",
                                        AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString());
                            }
                        } else if (newState == AeConst.EXPIRED_HALTED) {
                            // 生效欠费停机
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), od.getPin(), od.getId(), newState,
                                    new Date(), op, 0L, prevStateId);
                            aeStateMapper.add(newAe);
                            logger.debug("资源AE状态转换 '{}' -> '{}'; {}",
                                    AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString());
                            // 资源已停机，进行以下处理：
                            logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 3);
                            resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 3);
                            logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 3);
                            // 发送消息给UC
                            try {
                                sendUCNotice(od,newState);
                            } catch (Exception e) {
                                logger.error("过期资源停服，发送消息失败", e);
                                logger.error("需要人工处理");
                            }
                        } else if (newState == AeConst.EXPIRED) {

                            // 非欠费停机状态变为过期状态
                            if (prevState != AeConst.EXPIRED) {
                                newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                        od.getRegion(), od.getPin(), od.getId(), newState,
                                        new Date(), op, 0L, prevStateId);
                                aeStateMapper.add(newAe);
                            }
                        }
                    } else {
                        if (canDelay) {
                            newState = AeConst.EXPIRED_DELAYED;
                        } else {
                            newState = AeConst.EXPIRED;
                        }
                        if (newState != prevState) {
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), od.getPin(), od.getId(), newState,
                                    new Date(), op, 0L, prevStateId);
                            aeStateMapper.add(newAe);

                        }
                    }
                    break;


                case AeConst.EXPIRED_HALTED:
                    if (canDelay) {
                        newState = AeConst.EXPIRED_DELAYED;
                        newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), od.getPin(), od.getId(), newState,
                                new Date(), op, 0L, prevStateId);
                        aeStateMapper.add(newAe);
                        // 启动资源
                        logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                od.getPin(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), 0);
                        resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), 0);
                        logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                od.getPin(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), 0);

                        logger.info("write list user:{} ,{}' -> '{}'; {}",
                                od.getPin(), AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString());
                        break;
                    }
                    if (1 == getSysConfigValue("sys_ae_deleted_flag")) {
                        if (1 == getSysConfigValue("sys_ae_audit_flag")) {
                            if (od.getDeleteProcessStatus() == Constant.ORDER_DELETE_PROCESS_STATUS_PASS) {
                                DateTime aeStateTime = DateTime.parse(new SimpleDateFormat("yyyy-MM-dd").format(oe.getStateTime()));
                                DateTime nowDateTime = DateTime.parse(new DateTime().toString("yyyy-MM-dd"));
                                if (!nowDateTime.minusDays(Constant.SERVICE_CODE_EXPIRE_DELETE_DAYS.get(od.getServiceCode())).isBefore(aeStateTime)) {
                                    newState = AeConst.EXPIRED_DELETED;
                                    newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                            od.getRegion(), od.getPin(), od.getId(), newState,
                                            new Date(), op, 0L, prevStateId);

                                    // 删除过期资源
                                    deleteExpiredResource(-1, od);
                                    // 下发删除过期资源的消息
                                    logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                            od.getPin(), od.getServiceCode(), od.getResourceId(),
                                            od.getRegion(), 3);
                                    resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                            od.getRegion(), 4);
                                    logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                            od.getPin(), od.getServiceCode(), od.getResourceId(),
                                            od.getRegion(), 3);
                                    // 发送消息给UC
                                    try {
                                        sendUCNotice(od,newState);
                                    } catch (Exception e) {
                                        logger.error("过期资源停服，发送消息失败", e);
                                        logger.error("需要人工处理");
                                    }
                                }
                            }
                            break;
                        }

                        DateTime aeStateTime = DateTime.parse(new SimpleDateFormat("yyyy-MM-dd").format(oe.getStateTime()));
                        DateTime nowDateTime = DateTime.parse(new DateTime().toString("yyyy-MM-dd"));
                        if (!nowDateTime.minusDays(Constant.SERVICE_CODE_EXPIRE_DELETE_DAYS.get(od.getServiceCode())).isBefore(aeStateTime)) {
                            newState = AeConst.EXPIRED_DELETED;
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), od.getPin(), od.getId(), newState, new Date(), op, 0L, prevStateId);

                            // 删除过期资源
                            deleteExpiredResource(-1, od);
                            // 下发删除过期资源的消息
                            logger.info("manageResource begin : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 3);
                            resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 4);
                            logger.info("manageResource success : pin ={},serviceCode={},resourceId={}, region={}, action={}",
                                    od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 3);
                            // 发送消息给UC
                            try {
                                sendUCNotice(od,newState);
                            } catch (Exception e) {
                                logger.error("过期资源停服，发送消息失败", e);
                                logger.error("需要人工处理");
                            }
                        }

                        break;
                    }

                    if (getSysConfigValue("sys_ae_halted_flag") == 1) {
                        newState = AeConst.EXPIRED_HALTED;
                        if (newState != prevState) {
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), od.getPin(), od.getId(), newState,
                                    new Date(), op, 0L, prevStateId);
                            aeStateMapper.add(newAe);
                            // 资源已停机，进行以下处理：
                            resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 1);
                            try {
                                sendUCNotice(od, newState);
                            } catch (Exception e) {
                                logger.error("欠费资源停机，发送消息失败", e);
                                logger.error("需要人工处理");
                            }
                        }
                    }
                    break;

                case AeConst.EXPIRED_DELETED:
                case AeConst.EXPIRED_EXEMPTED:
                    logger.debug("订单已过期，保持其AE状态 '{}' 不变", AeConst.STAT_DESC[oe.getState()], od.aeIndexToString());
                    break;

                default:
                    logger.debug("订单AE状态不能从'{}'转为'{}'. {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], od.aeIndexToString());
                    break;
            }
        } else if (op == AeConst.OP_EXPIRE_RENEW) {
            int newState = AeConst.STAT_GOOD;
            if (oe != null && (oe.getState() != AeConst.STAT_GOOD)) {
                int prevState = oe.getState();
                switch (prevState) {

                    case AeConst.ARREAR:
                    case AeConst.ARREAR_HALTED:
                    case AeConst.EXPIRED:
                    case AeConst.EXPIRED_HALTED:
                    case AeConst.EXPIRED_EXEMPTED:
                    case AeConst.EXPIRED_DELAYED:
                        // 启动资源
                        if (prevState == AeConst.EXPIRED_HALTED || prevState == AeConst.ARREAR_HALTED) {
                            resourceService.manageResource(od.getPin(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), 0);
                        }

                        // add ae line
                        AeState newAe1 = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                od.getRegion(), od.getPin(), 0L, newState,
                                new Date(), op, 0L, prevStateId);
                        aeStateMapper.add(newAe1);
                        logger.debug("资源AE状态转换 '{}' -> '{}'; {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe1.toString());
                        break;

                    case AeConst.EXPIRED_DELETED:
                        logger.error("资源AE状态为'{}'，无法续费，不能转为'{}'状态. {}",
                                AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], od.aeIndexToString());
                        break;

                    default:
                        logger.debug("订单AE状态不能从'{}'转为'{}'. {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], od.aeIndexToString());
                        break;
                }
            } else { // prevState = 0 || prevState = 1
                int prevState = (oe == null) ? AeConst.STAT_NONE : oe.getState();

                int missState = AeConst.EXPIRED;
                // 自动补一条过期状态，再进入正常状态
                AeState missingAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                        od.getRegion(), od.getPin(), renewedOrder.getId(), missState,
                        renewedOrder.getEndTime(), AeConst.OP_EXPIRE_RENEW_DETECT, 0L, prevStateId);
                aeStateMapper.add(missingAe);

                // 添加续费的状态
                AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),
                        od.getPin(), od.getId(), newState, new Date(), op, 0L, missingAe.getId());
                aeStateMapper.add(newAe);

                logger.debug("资源AE状态转换 '{}' -> '{}' -> '{}'; -> {} -> {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[missState], AeConst.STAT_DESC[newState],
                        missingAe.toString(), newAe.toString());
            }
        }
        return true;
    }

    @Override
    public int adminSetAeState(String appCode, String serviceCode, String resourceId, String region, String pin, int state) {
        Map<String, Object> m = new HashMap<>();
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        m.put("resourceId", resourceId);
        m.put("region", region);
        m.put("pin", pin);

        Order od = orderMapper.getCurrentOrderByResource(m);
        if (od == null) {
            logger.error("WRONG: 运营手工设置资源ae状态：找不到订单！params: {}", new Object[]{m.toString()});
            return AeConst.ERROR_ORDER_NOT_FOUND;
        }

        return zkLock.run(LockKey.ae_state_update_lock, resourceId, new LockSupplier<Integer>() {
            @Override
            public Integer get() {
                return adminSetAeStateX(od, state);

            }
        });
    }

    private int adminSetAeStateX(Order od, int adminState) {
        if (adminState != AeConst.ADMIN_HALTED &&
                adminState != AeConst.ADMIN_DELETED &&
                adminState != AeConst.ADMIN_EXEMPTED) {
            logger.error("WRONG: adminSetAeStateX(): 参数 adminState = {}, 错误.", new Object[]{adminState});
            return AeConst.ERROR_ORDER_WRONG_STATE;
        }

        final int op = AeConst.OP_ADMIN;
        AeState ae = getAeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion());
        logger.debug("____ adminSetAeStateX(): prev ae state: {}", new Object[]{ae == null ? "NULL" : ae.toString()});
        final int prevState = (ae == null) ? AeConst.STAT_GOOD : ae.getState();
        final long prevStateId = (ae == null) ? 0 : ae.getId();
        int newState = adminState;

        boolean valid = false;
        switch (prevState) {
            case AeConst.ARREAR:
                newState = adminState - 20;
                switch (adminState) {
                    case AeConst.ADMIN_HALTED:
                    case AeConst.ADMIN_DELETED:
                    case AeConst.ADMIN_EXEMPTED:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;

            case AeConst.ARREAR_HALTED:
                newState = adminState - 20;
                switch (adminState) {
                    case AeConst.ADMIN_DELETED:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;

            case AeConst.ARREAR_EXEMPTED:
                newState = adminState - 20;
                switch (adminState) {
                    case AeConst.ADMIN_HALTED:
                    case AeConst.ADMIN_DELETED:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;

            case AeConst.EXPIRED:
                newState = adminState - 10;
                switch (adminState) {
                    case AeConst.ADMIN_HALTED:
                    case AeConst.ADMIN_DELETED:
                    case AeConst.ADMIN_EXEMPTED:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;
            case AeConst.EXPIRED_HALTED:
                newState = adminState - 10;
                switch (adminState) {
                    case AeConst.ADMIN_DELETED:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;
            case AeConst.EXPIRED_EXEMPTED:
                newState = adminState - 10;
                switch (adminState) {
                    case AeConst.ADMIN_HALTED:
                    case AeConst.ADMIN_DELETED:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (!valid) {
            logger.error("WRONG: 运营手工设置资源ae状态，不能从 '{}' 变为 '{}', {}",
                    AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], ae);
            return AeConst.ERROR_ORDER_WRONG_STATE;
        }

        AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                od.getRegion(), od.getPin(), od.getId(), newState, ae.getStateTime(),
                op, ae.getBillId(), prevStateId);
        aeStateMapper.add(newAe);
        logger.debug("运营手工设置资源AE状态: '{}' -> '{}'; {}, {}",
                AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString(), od.toString());

        return AeConst.ERROR_SUCCESS;
    }

    @SuppressWarnings("unchecked")
    private void refreshUpdateOrder(Order order, String formula, String snapshot) {
        if (order.getOrderType() == Constant.ORDER_TYPE_90DAYS) {
            order.setOrderType(603);
        }
        if (order.getOrderType() == Constant.ORDER_TYPE_180DAYS) {
            order.setOrderType(606);
        }
        if (order.getOrderType() == Constant.ORDER_TYPE_365DAYS) {
            order.setOrderType(610);
        }
        if (order.getBillingOrderType() != null) {
            Integer updateOrderType = order.getBillingOrderType();
            if (updateOrderType == Constant.ORDER_TYPE_90DAYS || updateOrderType == Constant.ORDER_TYPE_180DAYS || updateOrderType == Constant.ORDER_TYPE_365DAYS) {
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
        if (order.getOrderType() == Constant.ORDER_TYPE_90DAYS) {
            order.setOrderType(603);
        }
        if (order.getOrderType() == Constant.ORDER_TYPE_180DAYS) {
            order.setOrderType(606);
        }
        if (order.getOrderType() == Constant.ORDER_TYPE_365DAYS) {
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
                if (preOrder.getOrderType() == Constant.ORDER_TYPE_CONFIG) {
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
            int newState = AeConst.ADMIN_DELETED;
            long prevStateId = 0;

            Map<String, Object> aeParams = new HashMap<String, Object>();
            aeParams.put("appCode", dbOrder.getAppCode());
            aeParams.put("serviceCode", dbOrder.getServiceCode());
            aeParams.put("resourceId", dbOrder.getResourceId());
            aeParams.put("region", dbOrder.getRegion());
            aeParams.put("currOnly", "true");
            List<AeState> prevStates = aeStateMapper.getListByResource(aeParams);
            if (prevStates == null || prevStates.size() == 0) {
                prevStateId = 0;
            } else {
                prevStateId = prevStates.get(0).getId();
            }

            int op = AeConst.OP_ADMIN;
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
        int newState = AeConst.EXPIRED_DELETED;
        long prevStateId = 0;

        Map<String, Object> aeParams = new HashMap<String, Object>();
        aeParams.put("appCode", dbOrder.getAppCode());
        aeParams.put("serviceCode", dbOrder.getServiceCode());
        aeParams.put("resourceId", dbOrder.getResourceId());
        aeParams.put("region", dbOrder.getRegion());
        aeParams.put("currOnly", "true");
        List<AeState> prevStates = aeStateMapper.getListByResource(aeParams);
        if (prevStates == null || prevStates.size() == 0) {
            prevStateId = 0;
        } else if (prevStates.size() > 1) {
            throw new RemoteException("get more than one record, expect one");
        } else {
            prevStateId = prevStates.get(0).getId();
        }
        int op;
        if (operatorType == 1) {
            op = AeConst.OP_ADMIN;
        } else {
            op = AeConst.OP_EXPIRE_DETECT;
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
        result = order != null && CommonUtils.isBillingByMonths(order.getOrderType())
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
        return newPrice.subtract(oldPrice);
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

            if (previousOrder.getOrderType() == Constant.ORDER_TYPE_CONFIG || previousOrder.getOrderType() == Constant.ORDER_TYPE_ONETIME) {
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
                throw new RemoteException("获取前序订单出错");
            }
            if (newPreOrder.getOrderType() != Constant.ORDER_TYPE_CONFIG && newPreOrder.getOrderType() != Constant.ORDER_TYPE_ONETIME) {// 前序订单递归查出的订单不能是配置订单
                payFeeTotal = calculatePayFeeTotal(newPreOrder, payFeeTotal, startTime, endTime);
            } else {
                logger.info("前序订单为配置订单，不参与累计实付计算");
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
        if (dbOrder == null || dbOrder.getOrderType() != Constant.ORDER_TYPE_CONFIG) {
            logger.error("getConfigOrderSuggestEndBillFee-error-获取订单失败");
            throw new RemoteException("获取订单信息失败");
        } else if (dbOrder.getStatus() != Constant.ORDER_AVAILABLE) {
            logger.error("getConfigOrderSuggestEndBillFee-error-该订单{}没有可生成的账单", dbOrder.getId());
            throw new RemoteException("该订单没有可生成的账单");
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
            logger.info("getConfigOrderSuggestEndBillFee-订单{}未超过24小时， 将计算24小时的价格", dbOrder.getId());
            startTime = dbOrder.getStartTime();
            endTime = new DateTime(dbOrder.getStartTime()).plusDays(1).toDate();
            endTime = DateUtils.addSeconds(endTime, -1);
        } else {
            // 以最近一个账单的结束时间作为起始时间
            Bill lastBill = billService.getLastBill(dbOrder.getId());
            if (lastBill == null) {
                logger.info("getConfigOrderSuggestEndBillFee-未获取到订单{}的账单，将以订单的起始时间延后24小时作为起始时间", dbOrder.getId());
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
            vo.setMessage("发生故障前24小时内无有效账单");
            logger.error("getNoneMonthlyOrderCompensation -error -发生故障前24小时内无有效账单,resourceId:{}",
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
            vo.setMessage("查询成功");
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
            throw new BizException(42, "无法正常解析为订单列表");
        }
        try {
            orderList = priceService.removeUselessSnapshot(orderList);// 去除费率为0的没用的快照和用于打折的项
            int effectRows = orderMapper.batchInsert(orderList);
            if (effectRows != orderList.size()) {
                throw new BizException(43, "插入订单时出错");
            }
            logger.debug("processAggregateOrderCreate-插入了{}条新订单订单：{}", orderList.size());
        } catch (Exception e) {
            logger.error("processAggregateOrderCreate - error", e);
            throw e;
        }
        logger.info("processAggregateOrderCreate - end.");
        logger.info("processAggregateOrderCreate - end, result:success");

    }

    @Override
    public List<Order> getConfirmedOrderList(String pin, String appCode, String mid, Date startTime, Date endTime,
                                             Pagination pagination) {
        logger.info("getConfirmedOrderList - begin, pin:{}, appCode:{}, mid:{}, startTime:{},endTime:{}",
                pin, appCode, mid, startTime, endTime);
        OrderExample example = buildConfirmedOrderExample(pin, appCode, mid, startTime, endTime);
        example.setOrderByClause("id desc");
        example.setPagination(pagination);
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
				item.put("orderType", Constant.ORDER_TYPE_CONFIG);
			} else {
				item.put("orderType", Constant.ORDER_TYPE_MONTHS);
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
		mainOrder.setNetworkOperator(Constant.NETWORK_NONE);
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
		if(inBillingStatusDbOrder.getOrderType() == Constant.ORDER_TYPE_ONETIME){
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
				int currentState = aeState == null?AeConst.STAT_GOOD:aeState.getState();
				if(currentState == AeConst.EXPIRED_HALTED){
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
		if (networkOperator == Constant.NETWORK_NONE && (dbOrder.getServiceCode().equals("ip") || dbOrder.getServiceCode().equals("vpn"))) {
			networkOperator = Constant.NETWORK_NON_BGP;
		}
		Map<String, BigDecimal> newPriceSnapshot = priceService.getUnitPrice(dbOrder.getAppCode(), dbOrder.getServiceCode(), Constant.ORDER_TYPE_MONTHS,  region, networkOperator);
		if (newPriceSnapshot.size() <= 0) {
			logger.error("无法续费，因单价未定义: {}/{}/orderType:{}/{}/networkOperator:{}.", dbOrder.getAppCode(), dbOrder.getServiceCode(), Constant.ORDER_TYPE_MONTHS,  region, networkOperator);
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
		int addedRows = orderMapper.insert(orderWithoutUselessSnapshot.get(0));
		if (addedRows != 1) {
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

		if(billingStatusOrder.getOrderType() == Constant.ORDER_TYPE_ONETIME){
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
		if (CommonUtils.isBillingByMonths(dbOrder.getOrderType())) {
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
		int addedRows = orderMapper.insertSelective(list.get(0));
		if (addedRows != 1) {
			logger.error(" order resize formula error: {}", dbOrder.toString());
			throw new BizException(503, "processOrderRenew(): orderMapper.updateRenew() failed.");
		}else{
			logger.info("order resize formula success: {}", dbOrder.toString());
		}
		logger.info("processAggregateOrderCreateResizeFormula - end, successed:{}",addedRows == 1);
	}

    private void checkAe(Order order) {
        logger.info("checkAe - begin, order:{}", order);

        AeState oa = getAeState(order.getAppCode(), order.getServiceCode(), order.getResourceId(), order.getRegion());
        logger.info("checkAe - detail, oa:{}", oa);
        if (oa != null) {
            Integer status = oa.getState();
            if (status != null && status != AeConst.STAT_GOOD) {
                logger.error("ae非正常状态");
                throw new BizException(409, "ae非正常状态");
            }
        }

        logger.info("checkAe - end, order:{}");
    }

    @Override
    @Transactional
    @Deprecated
    public void processAggregateOrderRebirth(AggregateOrderProtocol aggregateOrderProtocol) {
        logger.info("processAggregateOrderRebirth():{}", aggregateOrderProtocol);
        Order order = getOrderByOrderMid(aggregateOrderProtocol.getOrderMid(), aggregateOrderProtocol.getPin());
        if (null == order || Constant.ORDER_SPLIT_TYPE_SUB == order.getSplitType()) {
            logger.error("找不到对应的订单:orderMid={}", aggregateOrderProtocol.getOrderMid());
            throw new BizException(501, "找不到对应的订单");
        }

        if (Constant.ORDER_SPLIT_TYPE_COMMON == order.getSplitType()) {
            return;
        }

        if (order.getSplitType() != Constant.ORDER_SPLIT_TYPE_AGGREGATE) {
            logger.error("非法的splitType=>{}", order.getSplitType());
            throw new BizException(502, "非法的splitType=>" + order.getSplitType());
        }

        List<Integer> opTypes4Check = new ArrayList<>();
        opTypes4Check.add(3);
        opTypes4Check.add(9);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria()
                .andRequestIdEqualTo(order.getRequestId())
                .andPinEqualTo(order.getPin())
                .andSplitTypeEqualTo(Constant.ORDER_SPLIT_TYPE_SUB)
                .andOpTypeIn(opTypes4Check)
                .andIsValidEqualTo(1)
                .andLogicallyDeletedEqualTo(0);
        List<Order> subOrderList = orderMapper.selectByExample(orderExample);
        if (null == subOrderList || 0 == subOrderList.size()) {
            logger.error("该订单(id={})没有失败的子订单，无法转生新订单", order.getId());
            throw new BizException(503, "该订单没有失败的子订单，无法转生新订单");
        }

        for (Order subOrder : subOrderList) {
            if (subOrder.getOpType() == 3) {
                logger.error("该订单(id={})没有存在创建中的子订单的子订单，暂时无法转生新订单，请稍后再试", order.getId());
                throw new BizException(503, "该订单没有存在创建中的子订单的子订单，暂时无法转生新订单，请稍后再试");
            }
        }
    }

    @Override
    public Order getOrderByOrderMid(String orderMid, String pin) {
        logger.info("getOrderByOrderMid - begin, orderMid:{}, pin:{}", orderMid, pin);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria().andOrderMidEqualTo(orderMid).andLogicallyDeletedEqualTo(0).andIsValidEqualTo(1);
        if (pin != null) {
            orderExample.getOredCriteria().get(0).andPinEqualTo(pin);
        }

        orderExample.setOrderByClause("status");

        Pagination pagination = new Pagination(1, 1, 1);
        orderExample.setPagination(pagination);
        List<Order> orderList = orderMapper.selectByExample(orderExample);
        if (orderList != null && orderList.size() > 0) {
            logger.info("getOrderByOrderMid - end, orderList:{}", orderList);
            return orderList.get(0);
        }
        logger.info("getOrderByOrderMid - end, orderList is empty ");
        return null;
    }

    @Override
    public Map<String, Integer> getBillOpTypes4Order(List<String> requestIds) {
        logger.info("getBillOpTypes4Order - begin, requestIds:{}", requestIds);
        if (requestIds == null || requestIds.size() == 0) {
            throw new BizException(701, "getBillOpTypes4Order()：参数不能为空");
        }

        Map<String, Integer> result = new HashMap<>();
        List<Order> orderList = new ArrayList<>();
        for (String requestId : requestIds) {
            if (StringUtils.isEmpty(requestId)) {
                continue;
            }
            List<Order> orders = orderMapper.getLastOrderInCreateOpTypeByRequestIds(Lists.newArrayList(requestId));
            if (orders == null || orders.size() == 0) {
                continue;
            }
            orderList.addAll(orders);
        }

        logger.info("getBillOpTypes4Order - detail, orderList:{}", orderList);
        if (orderList == null || orderList.size() == 0) {
            throw new BizException(702, "查询订单失败");
        }

        for (Order item : orderList) {
            Integer billOpType = CommonUtils.transferOrderOpType2BillOpType(item.getOpType());
            result.put(item.getOrderMid(), billOpType);
        }

        logger.info("getBillOpTypes4Order - end, requestIds:{}", result);
        return result;
    }

    @Override
    public List<Order> getSubOrders(String requestId) {
        logger.info("getSubOrders - begin, requestId:{}", requestId);
        List<Order> list = orderMapper.getSubOrders(requestId);
        logger.info("getSubOrders - end, list:{}", list);
        return list;
    }


    /**
     * 获取大订单
     *
     * @param requestId
     * @param pin
     */
    @Override
    public List<Order> getAggregateOrderByRequestId(String requestId, String pin) {
        logger.info("getAggregateOrderByRequestId - begin, requestId:{}, pin:{}", requestId, pin);
        OrderExample orderExample = new OrderExample();
        orderExample.createCriteria().andRequestIdEqualTo(requestId).andSplitTypeIn(CommonUtils.getConfirmedSplitTypes());
        
        if (!StringUtils.isEmpty(pin)) {
            orderExample.getOredCriteria().get(0).andPinEqualTo(pin);
        }
        orderExample.setOrderByClause(" id desc");
        List<Order> orderList = orderMapper.selectByExample(orderExample);
        if (orderList != null && orderList.size() != 0) {
            if (orderList.get(0).getLogicallyDeleted() != null && orderList.get(0).getLogicallyDeleted() == 1) {
                return null;
			}
		}
        
        logger.info("getAggregateOrderByRequestId - end, orderList:{}", orderList);
        return orderList;
    }

    /**
     * 聚合订单删除
     *
     * @param aggregateOrderProtocol
     */
    @Override
    @Transactional
    public void processAggregateOrderDelete(AggregateOrderProtocol aggregateOrderProtocol) {
        logger.info("processAggregateOrderDelete - begin, aggregateOrderProtocol:{}", aggregateOrderProtocol);
        Date now = aggregateOrderProtocol.getTime();
        String pin = aggregateOrderProtocol.getPin();
        int operatorType = aggregateOrderProtocol.getOperatorType();

        for (OrderVo orderVo : aggregateOrderProtocol.getOrderList()) {
            boolean result = ((OrderService) AopContext.currentProxy()).deleteResource(now, pin, operatorType, orderVo);
            if (!result) {
                logger.error("删除资源失败：{}", orderVo);
                throw new BizException("删除失败");
            }
        }

        logger.info("processAggregateOrderDelete - end");
    }

    /**
     * 删除user资源
     *
     * @param now
     * @param pin
     * @param operatorType
     * @param orderVo
     * @return
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean deleteResource(Date now, String pin, int operatorType, OrderVo orderVo) {
        logger.info("deleteResource - begin,now:{},pin:{},operatorType:{},orderVo:{}", now, pin, operatorType, orderVo);
        Order oldDbOrderInBillingStatus = getOrder(pin, orderVo.getResourceId(),
                orderVo.getAppCode(), orderVo.getServiceCode());
        if (oldDbOrderInBillingStatus == null) {
            logger.warn("获取订单失败");
            logger.info("deleteResource - end,result:true");
            return true;
        }
        orderVo.setOrderMid(oldDbOrderInBillingStatus.getOrderMid());

        Order dbOrder = getOrderByOrderMid(orderVo.getOrderMid(), pin);
        if (dbOrder == null) {
            logger.warn("获取订单失败");
            logger.info("deleteResource - end,result:true");
            return true;
        }
        if (dbOrder.getStatus() != 1 && dbOrder.getStatus() != 2) {
            logger.info("processAggregateOrderDelete(): 发现未支付订单{}", dbOrder);
            if (dbOrder.getOpType() == 5) {
                logger.error("未支付订单状态为取消");
            }
            if (dbOrder.getStatus() != 0) {
                logger.error("当前计费状态（{}）的订单无法删除", dbOrder.getStatus());
                logger.info("deleteResource - end,result:false");
                return false;
            }
            if (dbOrder.getOpType() == 3) {
                logger.error("当前资源状态（更新中）不允许删除");
                logger.info("deleteResource - end,result:false");
                return false;
            }

            inValidAndLogicallyDeleteOrder(dbOrder);

            dbOrder = getOrderByOrderMid(orderVo.getOrderMid(), dbOrder.getPin());
            logger.debug("重新获取计费订单{}", dbOrder);
            if (dbOrder == null) {
                logger.warn("获取订单失败");
                logger.info("deleteResource - end,result:true");
                return true;
            }

            if (dbOrder.getStatus() != 1 && dbOrder.getStatus() != 2) {
                logger.error("当前计费状态（{}）的订单无法删除", dbOrder.getStatus());
                logger.info("deleteResource - end,result:false");
                return false;
            }
        }

        if (dbOrder.getIsDeleted() == 1) {
            logger.warn("已删除，不可重复删除");
            logger.info("deleteResource - end,result:true");
            return true;
        }

        Integer orderType = dbOrder.getOrderType();
        if (CommonUtils.isBillingByMonthsObsolete(orderType) || CommonUtils.isBillingByMonths(orderType)) {
            if (dbOrder.getEndTime() == null || dbOrder.getEndTime().getTime() >= new Date().getTime()) {
                logger.error("processOrder():command=delete,pin={},resourceId={},订单未过期，拒绝删除操作", dbOrder.getPin(), dbOrder.getResourceId());
                throw new BizException(503, "订单未过期，不可删除");
            }
            logger.info("processOrder():command=delete,用户自主删除过期包年包月订单资源");
            int status = deleteMonthlyOrder(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getRegion(), dbOrder.getResourceId(), dbOrder.getPin(), 0).getCode();
            if (status != 0) {
                logger.error("processAggregateOrderDelete(): delete error");
                throw new BizException(503, "processAggregateOrderDelete(): delete error");
            }
        } else {
            List<Order> dbOrders = new ArrayList<>();
            dbOrders.add(dbOrder);
            List<Order> orderList4Insert = buildNewOrders4Insert(dbOrders, 8, now);
            for (Order item : orderList4Insert) {
                item.setEndTime(now);
                item.setStatus(2);
                item.setIsDeleted(1);
                item.setOperatorType(operatorType);
                item.setOperatorName(pin);
                item.setUpdateTime(now);
            }
            List<Order> orderList4Update = buildOldOrders4Update(orderList4Insert, 8, now);
            try {
                orderMapper.insertSelective(orderList4Insert.get(0));
                orderMapper.updateByPrimaryKeySelective(orderList4Update.get(0));

            } catch (Exception e) {
                logger.error("插入订单删除记录失败", e);
                throw new BizException(504, "执行删除时失败");
            }

            if (operatorType == -1) {
                logger.info("deleteResource - end,result:true");
                return true;
            }
            if (orderType == Constant.ORDER_TYPE_ONETIME) {
                logger.info("deleteResource - end,result:true");
                return true;
            }
            dbOrder = orderList4Insert.get(0);
            dbOrder.setBillingFormula(dbOrder.getFormula());
            dbOrder.setSnapshot(dbOrder.getPriceSnapshot());
            generatePreConfigBill(dbOrder, now, 1, operatorType, false);

            AeState oa = getAeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(), dbOrder.getRegion());
            int prevState = oa == null ? AeConst.STAT_GOOD : oa.getState();
            if (prevState != AeConst.ARREAR_HALTED) {
                Map<String, Date> billTimeBucket = new HashMap<>(2);

                Discount discount = billService.getDiscount(dbOrder.getPin(), dbOrder.getAppCode(),
                        dbOrder.getServiceCode(), dbOrder.getOrderType(), dbOrder.getRegion());

                Order newOrder = new Order();
                BeanUtils.copyProperties(dbOrder, newOrder);

                int aeOp = AeConst.OP_ARREAR_BILL_DEDUCT;
                if (operatorType == 1) {
                    aeOp = AeConst.OP_ADMIN;
                }

                // 补出从上一账单截止（或ae状态时间）到now的账单
                Bill lastBill = billService.getLastBillByGuid(dbOrder.getGuid());
                if (lastBill == null) {
                    logger.error("无法获取前序订单");
                    throw new BizException("无法获取前序订单");
                }

                if (lastBill.getBillEnd().after(now)) {
                    logger.warn("最新账单截止时间（{}）晚于当前时间（{}），不再生成账单", lastBill.getBillEnd(), now);
                } else {
                    Date aeTime = null;
                    if (prevState == AeConst.STAT_GOOD
                                || prevState == AeConst.STAT_NONE
                                || prevState == AeConst.ARREAR
                                || prevState == AeConst.ARREAR_DELAYED) {
                        if (oa != null) {
                            aeTime = oa.getStateTime();
                        }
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


                    startTime = new Date(startTime.getTime() + 1000L);
                    newOrder.setStartTime(startTime);
                    newOrder.setEndTime(now);

                    billTimeBucket.put("startTime", startTime);
                    billTimeBucket.put("endTime", now);
                    setPriceSnapshotPolicy(Arrays.asList(newOrder), 1);

                    long billId = billService.generateBill(newOrder, billTimeBucket, now, false, discount, aeOp);
                    if (billId <= 0) {
                        logger.error("生成账单失败");
                        throw new BizException(506, "生成账单失败");
                    }
                }
            }

            oa = getAeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(), dbOrder.getRegion());
            prevState = oa == null ? AeConst.STAT_GOOD : oa.getState();
            long prevStateId = oa == null ? 0L : oa.getId();
            int newState = AeConst.ARREAR_DELETED;
            if (prevState == AeConst.STAT_GOOD) {
                newState = AeConst.DELETED_NOT_ARREAR;
            }
            AeState newAe = new AeState(dbOrder.getAppCode(), dbOrder.getServiceCode(), dbOrder.getResourceId(),
                    dbOrder.getRegion(), dbOrder.getPin(), dbOrder.getId(),
                    newState, new Date(), operatorType, 0L, prevStateId);
            aeStateMapper.add(newAe);
        }

        logger.info("deleteResource - end,result:true");
        return true;
    }


    /**
     * 多服务批量配置预占款
     *
     * @param protocals
     */
    @Override
    @Transactional
    public void batchPreDeduct(List<OccupiedProtocal> protocals) {
        logger.info("batchPreDeduct - begin ,protocals:{}", protocals);
        List<String> guids = new ArrayList<>();
        for (OccupiedProtocal item : protocals) {
            guids.add(item.getGuid());
        }
        processAggregateOrderResourceBuilding(protocals.get(0).getPin(), guids);

        logger.info("batchPreDeduct batchPreOccupied params,protocals:{}", protocals);
        OccupiedResultVo ucResult = userCenterService.batchPreOccupied(protocals);
        if (ucResult == null) {
            logger.error("调用userCenterService.batchPreOccupied返回结果为null");
            throw new BizException(500, "调用用户中心失败-网络错误");
        }
        logger.info("调用userCenterService.batchPreOccupied结果OccupiedResultVo：{}", ucResult.toString());
        if (ucResult.getStatus() != 1) {
            throw new BizException(ucResult.getStatus(), "占款失败");
        }
        logger.info("batchPreDeduct - end ");
    }

    /**
     * 多服务批量取消预占款
     *
     * @param orders
     * @param now
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void batchDiscardPreDeduction(List<OrderVo> orders, Date now) {
        logger.info("batchDiscardPreDeduction - begin, orders:{}, now:{}", orders, now);
        processAggregateOrderChargeFailed(orders, now);
        for (OrderVo item : orders) {
            logger.info("discardOccupied:{}", item);
            boolean tempResult = userCenterService.discardOccupied(item.getGuid(), item.getAppCode(), item.getServiceCode(), item.getPin());
            logger.info("userCenterService.discardOccupied:{}", tempResult);
            if (!tempResult) {
                logger.error("取消预占款失败");
                throw new BizException(503, "取消预占款失败");
            }
        }
        logger.info("batchDiscardPreDeduction - end");
    }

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
        Map<Long,Order> affectedOldOrders = null;
        if(hasPreOrder){
            affectedOldOrders = processPreOrder(now, mappingOrderMidAndPreOrder, opTypeOfCreate, preIds);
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
                item.setStatus(Constant.ORDER_AVAILABLE);
                item.setStartTime(now);
                
            }
            if(CommonUtils.isBillingByVolume(item.getOrderType())){
                item.setStatus(Constant.ORDER_AVAILABLE);
                item.setStartTime(now);
            }
            
            if(CommonUtils.isBillingByMonths(item.getOrderType())){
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
                                Date startTime = new DateTime(preOrder.getStartTime()).plusDays(1).toDate();// 取订单开始时间的后一天
                                item.setStartTime(startTime);
                                billStartTime = startTime;
                              
                                Map<String,Date> billTimeBucket5 = CommonUtils.getBillTimeBucket(billStartTime,"create", item.getOrderType());
                                mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket5);
                                item.setEndTime(billTimeBucket5.get("endTime"));
                            }else{
                                Date startTime = CommonUtils.beginTime(now);// 取当次00:00:00
                                item.setStartTime(startTime);
                                billStartTime = (Date) startTime.clone();

                                Map<String,Date> billTimeBucket6 = CommonUtils.getBillTimeBucket(billStartTime,"create", item.getOrderType());
                                mappingOrderMidAndBillTimeBucket.put(item.getOrderMid(), billTimeBucket6);
                                item.setEndTime(billTimeBucket6.get("endTime"));
                            }
                        }
                     
                        Bill bill = billService.getEarliestBillInArrearByResource(preOrder.getAppCode(), preOrder.getServiceCode(), preOrder.getResourceId());                     
                        if(bill != null){//表示上次升降配到现在  费用 已支付 和 一直是包年包月 一样，因为生成 了bill                 
                            needUpdateExpireState = true; //执行续费状态更新   
                        }
                    } else if(CommonUtils.isBillingByMonths(preOrder.getOrderType())){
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
                            int aeState = ae != null ? ae.getState() : AeConst.STAT_NONE;
                            switch (aeState) {
                            case AeConst.STAT_NONE:
                            case AeConst.STAT_GOOD:
                            case AeConst.EXPIRED_HALTED:
                                billStartTime = now;
                                break;
                            case AeConst.EXPIRED:
                            case AeConst.EXPIRED_DELAYED:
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
        List<Order> orderListOfChargedWithId = orderMapper.selectByExample(orderExample);
        if(orderListOfChargedWithId == null || orderListOfChargedWithId.size() != orderVoSize){
            logger.error("获取已支付订单失败");
            throw new BizException("获取已支付订单失败");
        }
        
        List<Order> monthOrderListOfChargedWithId = new ArrayList<Order>();
        for (Order item : orderListOfChargedWithId) {
            if(CommonUtils.isBillingByConfig(item.getOrderType())){
                logger.debug("配置订单支付时，不生成账单，跳过");
            }
            if(CommonUtils.isBillingByVolume(item.getOrderType())){
                logger.debug("公网ip按用量订单支付时，不生成账单，跳过");
            }
            if(CommonUtils.isBillingByMonths(item.getOrderType())){
                monthOrderListOfChargedWithId.add(item);
            }
        }
        
        if(needUpdateExpireState){//包月升降配单独处理，因为bill没有每天出
            Order order =  monthOrderListOfChargedWithId.get(0);
            updateExpireState(order, AeConst.OP_EXPIRE_RENEW, mappingOrderMidAndPreOrder.get(order.getOrderMid()));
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
            billService.batchGenerateBill(monthOrderListOfChargedWithId, settlementDate, 1, mappingOrderMidAndBillTimeBucket, mappingOrderMidAndBillOpType,1,AeConst.OP_NONE);	
        }
        
        //处理包月升降配=>包年，封代扣，已出账降的分，对之前未支付账单进行冲正处理
        if(affectedOldOrders != null && affectedOldOrders.size() != 0){
            for (Order item : affectedOldOrders.values()) {
                if((now.getTime() - item.getStartTime().getTime() > TimeUnit.DAYS.toMillis(1)) && opTypeOfCreate == 7){
                    deductEndBill4Charge(affectedOldOrders);
                    break;
                }
            }
        }
        logger.info("processAggregateOrderChargeSucceed - end");
    }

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
        Integer result = -1;
        if (updateOrderList.size() < 1) {
            logger.info("batchUpdateOrderResourceId - end,result:true");
            return true;
        }
        try {
            result = orderMapper.batchUpdateResourceId(updateOrderList);
        } catch (Exception e) {
            logger.error("batchUpdateOrderResourceId - error", e);
            return false;
        }
        logger.info("batchUpdateOrderResourceId - end,result:{}", result);
        return result != -1;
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
        Integer result = -1;
        if (updateAeStateList.size() < 1) {
            logger.info("batchUpdateAeStateResourceId - end,result:true");
            return true;
        }
        try {
            result = aeStateMapper.batchUpdateResourceId(updateAeStateList);
        } catch (Exception e) {
            logger.error("batchUpdateAeStateResourceId - error", e);
            return false;
        }
        logger.info("batchUpdateAeStateResourceId - end,result:{}", result);
        return result != -1;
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
        Integer result = -1;
        if (updateArrearNoticeList.size() < 1) {
            return true;
        }
        try {
            result = arrearNoticeMapper.batchUpdateResourceId(updateArrearNoticeList);
        } catch (Exception e) {
            logger.error("batchUpdateArrearNoticeResourceId - error", e);
            return false;
        }
        logger.info("batchUpdateArrearNoticeResourceId - end,result:{}", result);
        return result != -1;
    }

    private Map<Long, Order> processPreOrder(Date now, Map<String, Order> mappingOrderMidAndPreOrder, int opTypeOfCreate, List<Long> preIds) {
        Integer orderTypeOfPreOrder = null;
        for (String mid : mappingOrderMidAndPreOrder.keySet()) {
            Order item = mappingOrderMidAndPreOrder.get(mid);
            orderTypeOfPreOrder = item.getOrderType();
        }
        Map<Long, Order> affectedOldOrders = new HashMap<>();
        logger.debug("检测到存在老订单");
        if (CommonUtils.isBillingByConfig(orderTypeOfPreOrder)) { //旧订单是配置计费类型的情况
            Map<Long, Order> expiredOrders = new HashMap<>();
            for (Order item : mappingOrderMidAndPreOrder.values()) {
                if (item.getEndTime() != null && now.getTime() >= item.getEndTime().getTime()) { //该旧订单已经过期
                    expiredOrders.put(item.getId(), item);
                } else { //未过期需要结算尾款
                    item.setEndTime(now); //服务截止时间设为当前时间
                    affectedOldOrders.put(item.getId(), item);
                }
            }
            if (affectedOldOrders.size() != 0) { //仅为未过期的老订单执行尾款结算
                OrderExample inValidOrderExample = new OrderExample();
                inValidOrderExample.createCriteria().andIdIn(new ArrayList<Long>(affectedOldOrders.keySet()));
                Order record = new Order();
                record.setEndTime(now);
                record.setIsValid(0);
                //依据创建操作类型更新老订单的状态
                if (opTypeOfCreate == 7) {
                    record.setStatus(4);
                } else if (opTypeOfCreate == 6) {
                    record.setStatus(Constant.ORDER_RENEW);
                }
                int updateRows = orderMapper.updateByExampleSelective(record, inValidOrderExample);
                if (updateRows != affectedOldOrders.size()) {
                    logger.error("更新老订单状态失败");
                    throw new BizException(521, "更新老订单状态失败");
                }
                //生成尾款账单
                Date settlementDate = now;
                Map<String, Integer> mappingOrderMidAndBillOpType = new HashMap<>();
                for (Order item : affectedOldOrders.values()) {
                    mappingOrderMidAndBillOpType.put(item.getOrderMid(), Constant.BILL_OP_TYPE_END_BILL);
                }
                boolean needEndBill = false;
                for (Order item : affectedOldOrders.values()) {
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
                    setPriceSnapshotPolicy(new ArrayList<>(affectedOldOrders.values()), 1);
                    billService.batchGenerateBill(new ArrayList<>(affectedOldOrders.values()), settlementDate, 3, null, mappingOrderMidAndBillOpType, 2, AeConst.OP_NONE); //生成尾款账单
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
                    record.setStatus(Constant.ORDER_RENEW);
                }
                int updateRows = orderMapper.updateByExampleSelective(record, inValidOrderExample);
                if (updateRows != expiredOrders.size()) {
                    logger.error("更新老订单状态失败");
                    throw new BizException(518, "更新老订单状态失败");
                }
            }
        } else if (CommonUtils.isBillingByMonths(orderTypeOfPreOrder)) {
            processPreMonthOrder4Charge(opTypeOfCreate, preIds);
        } else { //其他类型不支持
            logger.error("订单计费周期类型非法");
            throw new BizException(519, "订单计费周期类型非法");
        }
        return affectedOldOrders;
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
                        !CommonUtils.isBillingByMonths(item.getOrderType())
                        ) { //前序订单须为配置计费或按月计费类型
                    logger.error("前序订单订单计费周期类型（orderType={}）不合法", item.getOrderType());
                    throw new BizException(515, "前序订单订单计费周期类型不合法");
                }
            }
        }
        return mappingOrderMidAndPreOrder;
    }

    private void deductEndBill4Charge(Map<Long, Order> affectedOldOrders) {
        try {
            List<Bill> preConfigOrderEndBill = billService.getLastBillByOrderIds(new ArrayList<Long>(affectedOldOrders.keySet()), 2);
            if (preConfigOrderEndBill == null || preConfigOrderEndBill.size() == 0) {
                return;
            }
            billService.batchDeductFromUC4BillsAsync(preConfigOrderEndBill, affectedOldOrders, AeConst.OP_ARREAR_BILL_DEDUCT);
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
            record.setStatus(Constant.ORDER_RENEW);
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
				item.put("orderType", Constant.ORDER_TYPE_CONFIG);
			} else if (CommonUtils.isBillingByMonths(orderVo.getOrderType())) {
				item.put("orderType", Constant.ORDER_TYPE_MONTHS);
			} else {
				item.put("orderType", Constant.ORDER_TYPE_ONETIME);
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
						mappingServiceAndCount.putIfAbsent(item, 1);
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
			baseOrder.setNetworkOperator(Constant.NETWORK_NONE);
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
				if ("ip".contains(orderVo.getServiceCode()) && orderVo.getOrderType() == Constant.ORDER_TYPE_ONETIME) {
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
