/*
 * Prices orders from stored formulas and unit prices, writes bill rows, has a user-center billing
 * service deduct the amount, then closes the bills and records EBS detail rows and AE (arrear)
 * state. The single-order path runs generateBill through calculateTimedPriceForOrder and
 * getTotalPrice, inserts an unpaid bill, calls the subclass's discountedPrice and rewrites the row
 * on success. batchGenerateBill resolves op types and time buckets, inserts all bills at once,
 * re-reads them for ids and deducts through batchDiscountFromUC before success and failure
 * handlers run. getTotalPrice combines regular, tiered and range prices, scaled by a
 * BillingTimePairs duration.
 */
package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.TimeUtils;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.DailyBillInfo;
import com.taltevik.billing.domain.EbsBill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.TotalFeeInfo;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.fs.BillCountCondition;
import com.taltevik.billing.fs.DailyBillInfoVo;
import com.taltevik.billing.fs.TotalFeeInfoVo;
import com.taltevik.billing.mapper.BillMapper;
import com.taltevik.billing.mapper.EbsBillMapper;
import com.taltevik.billing.service.exception.BizException;
import com.taltevik.billing.service.exception.RemoteException;
import com.taltevik.billing.service.po.Discount;
import com.taltevik.uc.beans.OrderTypeEnum;
import com.taltevik.uc.fs.BillingApi;
import com.taltevik.uc.fs.UserCenterApi;
import com.taltevik.uc.fs.UserVo;
import com.taltevik.uc.vo.BaseResponseVo;
import com.taltevik.uc.vo.BulkPaymentResVo;
import com.taltevik.uc.vo.DiscountInfoReqVo;
import com.taltevik.uc.vo.DiscountInfoResVo;
import com.taltevik.uc.vo.PaymentReqVo;
import com.taltevik.uc.vo.PaymentResVo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * 账单的计算
 */
public abstract class BillServiceImpl implements BillService {

    /**
     * Static and protected, so subclasses that implement discountedPrice log under this class's
     * name.
     */
    protected static Logger logger = LogManager.getLogger(BillServiceImpl.class.getName());

    /**
     * Bill table access. generateBill and generateUpdateBill insert one row and later update it by
     * id, while batchGenerateBill inserts many rows, re-reads them for their ids and batch-updates
     * the closed ones.
     */
    @Autowired
    private BillMapper billMapper;

    @Autowired
    private OrderService orderService;

    @Autowired
    private PriceService priceService;

    /**
     * Remote billing API used for the batch and bulk deductions and for the minimum-discount
     * lookup; single-bill deductions go through the abstract discountedPrice instead.
     */
    @Autowired
    private BillingApi billingApi;

    /**
     * Receives one EBS row per successful recordEbsBill call and one per monthly slice written by
     * recordSubEbsBill.
     */
    @Autowired
    EbsBillMapper ebsBillMapper;

    /**
     * Used only by isWhiteListUser, which runs once per recordEbsBill or recordSubEbsBill call, so
     * a monthly split makes one user lookup per month.
     */
    @Autowired
    private UserCenterApi userCenterService;

    /**
     * Used only by getBillElements, to turn resource formulas into bill formulas for services that
     * support flavors.
     */
    @Autowired
    private FlavorService flavorService;

    /**
     * 账单计费的时间段标记
     */
    private class BillingTimePairs {
        // 时长
        private long times;

        // 每个计费单位的时长
        private long timesPerUnit;

        public long getTimes() {
            return times;
        }

        public void setTimes(long times) {
            this.times = times;
        }

        public long getTimesPerUnit() {
            return timesPerUnit;
        }

        public void setTimesPerUnit(long timesPerUnit) {
            this.timesPerUnit = timesPerUnit;
        }

        /**
         * The 1/1 default leaves a price unchanged, because getTotalPrice skips the multiplication
         * when times is 1 and the division when timesPerUnit is 1.
         */
        public BillingTimePairs() {
            this.times = 1L;
            this.timesPerUnit = 1L;
        }

        /**
         * times is multiplied into the per-unit price and timesPerUnit divides it, so 86400 and
         * 3600 turn a unit price of 0.5 into 0.5 × 86400 / 3600 = 12.
         */
        public BillingTimePairs(long times, long timesPerUnit) {
            this.times = times;
            this.timesPerUnit = timesPerUnit;
        }

        @Override
        public String toString() {
            return "BillingTimePairs{" +
                "times=" + times +
                ", timesPerUnit=" + timesPerUnit +
                '}';
        }
    }


    /**
     * 计算出订单的欠费金额
     * @param order
     * @param date 结算时间，为空则按当前时间
     * @return
     */
    @Override
    public BigDecimal getConfiguredOrderBalanceDue(Order order, Date date) {
        logger.info("getConfiguredOrderBalanceDue - begin, order:{}, date:{}", order, date);

        // The bucket runs from the start of the settlement day, or from the order's own start if
        // it began that day, to ten minutes after the settlement time; the order is then priced
        // over that span with its stored formula and snapshot.
        Map<String, Date> billTimeBucket = getConfigBillTimeBucket(order, date);

        BigDecimal totalPrice = calculateTimedPriceForOrder(order, billTimeBucket);

        logger.info("getConfiguredOrderBalanceDue - end, result:{}", totalPrice);

        return totalPrice;
    }

    /**
     *  获取配置化公有云计费时间
     * @param order
     * @param date
     * @return
     */
    private  Map<String,Date> getConfigBillTimeBucket(Order order, Date date){
        logger.info("getConfigBillTimeBucket - begin, order:{}, date:{}", order, date);
        // 计费时间段
        if (null == date)
            date = new Date();

        // Only the keys "startTime" and "endTime" are read by the pricing code, so the map is
        // sized for two entries.
        Map<String, Date> billTimeBucket = new HashMap<>(2);
        // 设置结息的起始时间
        boolean isSameDay = false;
        // DateUtils.isSameDay compares calendar days in the default time zone and throws
        // IllegalArgumentException when either date is null. With settlement at 15:30 and an order
        // that started at 09:00 that day, the bucket starts at 09:00; had the order started the
        // previous day, it starts at CommonUtils.beginTime of the settlement date.
        isSameDay = DateUtils.isSameDay(date, order.getStartTime());
        if (isSameDay) {
            billTimeBucket.put("startTime", order.getStartTime());
        } else {
            billTimeBucket.put("startTime", CommonUtils.beginTime(date));
        }
        // The end is pushed ten minutes past the settlement time, so a 15:30 settlement closes the
        // bucket at 15:40.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, 10);
        date = cal.getTime();
        // 设置结息的结束时间
        billTimeBucket.put("endTime", date);
        logger.info("getConfigBillTimeBucket - end, result:{}", billTimeBucket);
        return billTimeBucket;
    }

    /**
     * 根据配置公有云计费规则判断此次结息是计算预付费还是后付费
     * @param typeConfigured PRE_DEDUCT或DISPLAY
     * @return 付费周期
     */
    private BillingTimePairs getConfiguredPreTimePairs(int typeConfigured) {

        // 付费时间段不匹配，采用默认值
        if (typeConfigured != Constant.PRICING_PRE_DEDUCT
            && typeConfigured != Constant.PRICING_DISPLAY) {
            // Pre-deduction charges the unit price once (1/1) and display divides it by 24 (1/24),
            // so a unit price of 2.4 shows as 0.1. Any other value is logged, not rejected, and
            // falls back to 1/1, pricing exactly one unit.
            logger.error("getTotalPriceX() WRONG: typeConfigured not PRICING_PRE_DEDUCT or PRICING_DISPLAY.");
            return new BillingTimePairs(1L, 1L);
        }

        // 预扣费的情况
        if (typeConfigured == Constant.PRICING_PRE_DEDUCT)
            return new BillingTimePairs(1L, 1L);

        // 显示的情况
        if (typeConfigured == Constant.PRICING_DISPLAY)
            return new BillingTimePairs(1L, 24L);

        return new BillingTimePairs(1L, 1L);
    }

    /**
     * 计费周期计算，开发人员只需此改此函数即可
     * @param orderType
     * @param billTimeBucket
     * @param timeUnit 非配置化计费时间计量单位
     * @return
     */
    private BillingTimePairs calculateBillTimeBucket(int orderType, Map<String, Date> billTimeBucket, int timeUnit) {

        // Order types matched by none of the branches below keep 1/1, so their price is a single
        // unit price.
        long times = 1;
        long timesPerUnit = 1;
        if (orderType == Constant.ORDER_TYPE_90DAYS) {
            // 7776000 is 90 × 86400, the seconds in 90 days, so the unit price is multiplied by
            // that many seconds; the 180- and 365-day branches below use 15552000 = 180 × 86400
            // and 31536000 = 365 × 86400 the same way.
            times = 7776000L;
            timesPerUnit = 1;
        } else if (orderType == Constant.ORDER_TYPE_180DAYS) {
            times = 15552000L;
            timesPerUnit = 1;
        } else if (orderType == Constant.ORDER_TYPE_365DAYS) {
            times = 31536000L;
            timesPerUnit = 1;
        } else if (orderType == Constant.ORDER_TYPE_ONETIME) {
            times = 1;
            timesPerUnit = 1;
        }
        else if (CommonUtils.isBillingByMonths(orderType)){
            // Month-billed types multiply by a count of months: ORDER_TYPE_MONTHS counts as 1 and
            // any other month type as orderType minus 600, so a type of 603 would give 3.
            // timesPerUnit stays 1, so no division follows.
            times = orderType == Constant.ORDER_TYPE_MONTHS ? 1 : orderType - 600;
            timesPerUnit = 1;
        }
        else if (orderType == Constant.ORDER_TYPE_CONFIG) {//配置化总费用表
            // Only this type reads the bucket; getTotalPriceX has no bucket and sends the config
            // type to getConfiguredPreTimePairs instead of here.
            if (billTimeBucket == null) {
                throw new RuntimeException("calculateBillTimeBucket error: billTimeBucket null for ORDER_TYPE_CONFIG");
            }
            // The span is counted in whole seconds with both ends included: 00:00:00 to 23:59:59
            // gives 86399 + 1 = 86400. Leftover milliseconds are dropped by the integer division
            // before the +1.
            times = (billTimeBucket.get("endTime").getTime() - billTimeBucket.get("startTime").getTime()) / 1000 + 1;//秒
            // The divisor converts seconds into the formula's time unit; if secondsPerTimeUnit
            // returned 3600, an 86400-second span would be billed as 24 units.
            timesPerUnit = CommonUtils.secondsPerTimeUnit(timeUnit);
        }
        return new BillingTimePairs(times, timesPerUnit);
    }

    /**
     * 按账单时间段计算订单价格
     *
     * @param order
     * @param billTimeBucket
     * @return
     */
    @Override
    public BigDecimal calculateTimedPriceForOrder(Order order, Map<String, Date> billTimeBucket) {
        logger.info("calculateTimedPriceForOrder - begin,order:{},billTimeBucket:{}", order, billTimeBucket);

        // 兼容旧订单
        if (StringUtils.isEmpty(order.getBillingFormula())) {
            order.setBillingFormula(order.getFormula());
        }
        if (StringUtils.isEmpty(order.getSnapshot())) {
            order.setSnapshot(order.getPriceSnapshot());
        }

        // 获取所有的配额参数
        Map<String, Number> mapFormulas = JSON.parseObject(order.getBillingFormula(), HashMap.class);

        //订单计费时的付费时间段
        int timeUnit = mapFormulas.containsKey("timeUnit") ? mapFormulas.remove("timeUnit").intValue() : Constant.TIME_UNIT_SECOND;
        // timeUnit is taken out of the formula map before pricing so that it is not priced as a
        // resource element, and defaults to seconds when absent; it only changes the result for
        // ORDER_TYPE_CONFIG in calculateBillTimeBucket.
        BillingTimePairs timePairs = calculateBillTimeBucket(order.getOrderType(), billTimeBucket, timeUnit);
        logger.info("calculateTimedPriceForOrder,timePairs: {}", timePairs);
        // Unit prices come from the snapshot stored on the order rather than from PriceService, so
        // the order is billed at the prices recorded when it was priced; the result carries four
        // decimals.
        return getTotalPrice(JSON.parseObject(order.getSnapshot(), HashMap.class), mapFormulas,
            timePairs.getTimes(), timePairs.getTimesPerUnit(), order.getServiceCode());
    }

    /**
     * 生成新的账单，如果为欠费账单调用生成欠费账单接口
     *
     * @param order          订单
     * @param settlementDate 结算时间，为空则按当前时间
     * @param toRenew 是否是续费扣费操作.在该操作前已经生成了新的订单
     * @param aeOp 欠费ae标志
     * @return 生成的账单唯一编码
     */
    @Override
    public long generateBill(Order order, Map<String, Date> billTimeBucket,
        Date settlementDate, boolean toRenew, Discount discount, int aeOp) {
        // Delegates with renewedOrder null; that argument is only read when toRenew is false and
        // aeOp is OP_EXPIRE_RENEW.
        return generateBill(order, billTimeBucket, settlementDate,
            toRenew, discount, aeOp, null);
    }

    /**
     * 生成新的账单，如果为欠费账单调用生成欠费账单接口
     *
     * @param order          订单
     * @param billTimeBucket 账单的起始与结束时间
     * @param settlementDate 结算时间，为空则按当前时间
     * @param toRenew 是否是续费扣费操作.在该操作前已经生成了新的订单
     * @param discount 折扣
     * @param aeOp 欠费ae标志
     * @param renewedOrder 续费扣费时的被续费的原订单
     * @return 生成的账单唯一编码
     */
    @Override
    @Transactional
    public long generateBill(Order order, Map<String, Date> billTimeBucket,
        Date settlementDate, boolean toRenew, Discount discount, int aeOp, Order renewedOrder) {

        logger.info("generateBill - begin, order:{}, billTimeBucket:{}, settlementDate:{}, toRenew:{}, "
            + "discount:{}, aeOp:{}, renewedOrder:{}", order, billTimeBucket, settlementDate, toRenew,
            discount, aeOp, renewedOrder);

        // Replacing null with Discount.None() lets the later hasDiscount() check and the
        // discountId and discountValue reads run on every call.
        if (null == discount) {
            discount = Discount.None();
        }

        // calculateTimedPriceForOrder also fills the legacy formula and snapshot fields on the
        // order, which the one-time branch below then copies onto the bill.
        BigDecimal totalPrice = calculateTimedPriceForOrder(order, billTimeBucket);

        // A negative price is only logged; the bill is still inserted and sent for deduction.
        if (totalPrice.compareTo(BigDecimal.ZERO) < 0) {
            logger.error("generateBill(): ERROR: totalPrice < 0 !!!. order:{}, billTimeBucket:{},{}",
                    order.toString(),
                    billTimeBucket.get("startTime"),
                    billTimeBucket.get("endTime"));
        }

        BigDecimal totalDiscountPrice = null;
        Date now = new Date();
        // Without a bucket the bill spans the order's own start and end times.
        Date startTime = billTimeBucket == null ? order.getStartTime() :
                billTimeBucket.get("startTime");
        Date endTime = billTimeBucket == null ? order.getEndTime() :
                billTimeBucket.get("endTime");

        // The bill is inserted unpaid: pay, coupon and discount fees are zero and status is 2
        // until a successful deduction rewrites the row with status 1 and the real amounts.
        BigDecimal balancePay = BigDecimal.ZERO;
        BigDecimal disPay = BigDecimal.ZERO;
        BigDecimal couponPay = BigDecimal.ZERO;
        int billStatus = 2;

        // The order's latest bill by guid decides the op type below; it is fetched before this
        // bill is inserted, so it cannot be the bill created here.
        Bill lastBill = getLastBillByGuid(order.getGuid());
        //订单结算
        Bill bill = new Bill();
        bill.setOrderId(order.getId());
        bill.setOrderMid(order.getOrderMid());
        bill.setOpType(Constant.BILL_OP_TYPE_OLD_DATA);
        bill.setPin(order.getPin());
        bill.setResourceId(order.getResourceId());
        bill.setAppCode(order.getAppCode());
        bill.setServiceCode(order.getServiceCode());
        bill.setBillFee(totalPrice);
        // billFee keeps the four-decimal price while billFee2 holds it rounded half-up to cents,
        // so 12.3456 becomes 12.35.
        bill.setBillFee2(totalPrice.setScale(2, RoundingMode.HALF_UP));
        bill.setActualFee(totalPrice);
        bill.setPayFee(balancePay);
        bill.setCouponFee(couponPay);
        bill.setDisFee(disPay);
        bill.setStatus(billStatus);
        bill.setCreateTime(now); //createTime用于上传uc，即使ae-switch基于新订单插入账单也不应该更改
        bill.setUpdateTime(now);//updateTime用于多表关联查询用，数据库表中不能为空
        bill.setSettlementTime(settlementDate); //settlementTime为ae-switch时需要改变
        bill.setBillStart(startTime);
        bill.setBillEnd(endTime);
        // Only one-time orders carry the formula on the bill itself.
        if (order.getOrderType() == Constant.ORDER_TYPE_ONETIME) {
            bill.setFormula(order.getBillingFormula());
        }
        // With an earlier bill the op type stays BILL_OP_TYPE_OLD_DATA unless the order's op type
        // is 8, which becomes BILL_OP_TYPE_DELETE_RESOURCE. With no earlier bill it is the op type
        // of the order-creating request, mapped by CommonUtils, or 0 when no mapping exists.
        if (lastBill != null){
            if (order.getOpType() == 8) {
                bill.setOpType(Constant.BILL_OP_TYPE_DELETE_RESOURCE);
            }
        } else {
            Integer orderCreateOpType = orderService.getOrderCreateOpTypeByRequestId(order.getRequestId(),
                                                                                     order.getPin());
            Integer billOpType = CommonUtils.transferOrderOpType2BillOpType(orderCreateOpType);
            billOpType = billOpType == null ? 0 : billOpType;
            bill.setOpType(billOpType);
        }

        if (null != billTimeBucket && billTimeBucket.containsKey("endTime")) {
            bill.setBillEnd(billTimeBucket.get("endTime"));
        }

        // The row is inserted before deducting so that its generated id can be sent as the bill
        // number; an insert failure is logged and rethrown as RemoteException, and no deduction is
        // attempted.
        long billId = 0L;
        try {
            billMapper.insertSelective(bill);
            billId = bill.getId();
        } catch (Exception e) {
            logger.error("generateBill(): 生成新(初始)bill记录失败: orderid={}", order.getId(), e);
            throw new RemoteException("add initial bill error");
        }

        BaseResponseVo<PaymentResVo> res;
        try {
            // With a discount the price is multiplied by discountValue() and rounded to cents, so
            // a price of 10.0000 and a value of 0.8 would give 8.00; without one the price is only
            // rounded to cents, passing through a double on the way.
            if (discount.hasDiscount()) {
                totalDiscountPrice = totalPrice.multiply(BigDecimal.valueOf(discount.discountValue())).setScale(2, RoundingMode.HALF_UP);
            } else {
                totalDiscountPrice = BigDecimal.valueOf(totalPrice.doubleValue()).setScale(2, RoundingMode.HALF_UP);
            }

            boolean isTest = false;
            if(!isTest){
                // The amount sent is the discounted price rounded to cents, with the order guid as
                // order number and the bill id, as a string, as bill number.
                res = this.discountedPrice(order.getPin(),
                    order.getAppCode(),
                    order.getServiceCode(),
                    totalDiscountPrice.setScale(2, RoundingMode.HALF_UP),
                    order.getOrderType(),
                    order.getGuid(),
                    Long.toString(billId));
            }else{
                logger.info("测试代码");
                //为测试代码使用
                res = new BaseResponseVo<PaymentResVo>();
                res.setIsSuccess(true);
                PaymentResVo paymentResVo = new PaymentResVo();
                paymentResVo.setBalancePay(bill.getBillFee2().subtract(BigDecimal.ONE));//余额扣费
                paymentResVo.setCouponPay(BigDecimal.ONE);//优惠券金额
                paymentResVo.setDiscountPay(BigDecimal.ZERO);//已优惠扣费
                res.setData(paymentResVo);
            }
            logger.info("generateBill(): 调用uc扣款接口: orderId={}, result={}, errCode={}",
                    order.getId(), res.isSuccess(), res.getErrorCode());

            // On success the in-memory bill takes the balance paid and EBS rows are written before
            // the row update below: one-time and config-billed orders get one row dated at the
            // bill's update time, others are split across months by recordMonthBill. Both
            // recorders catch their own exceptions, so their failures do not reach the catch
            // below.
            if (res.isSuccess()) {
                logger.info("record ebs bill bill id:{}", billId);
                bill.setPayFee(res.getData().getBalancePay());

                if (order.getOrderType() == Constant.ORDER_TYPE_ONETIME ||
                    CommonUtils.isBillingByConfig(order.getOrderType())) {
                    recordEbsBill(1,order,bill,bill.getPayFee(),bill.getUpdateTime());
                } else {
                    recordMonthBill(1,order,bill);
                }
            }
        } catch (Exception e) {
            // A failure in the discount arithmetic or in the remote call is logged with the bill
            // id and surfaces as RemoteException, and the AE update below is not reached.
            logger.error("discountedPrice remote interface error: orderid={}, billId={}",
                    order.getId(), billId, e);
            throw new RemoteException("discountedPrice error");
        }

        try {
            // A failed deduction is only logged: the bill keeps status 2 and zero fees, and the
            // method still goes on to the AE update and returns the bill id.
            if (res.isSuccess()) {
                // The closing update sets status 1, the paid and coupon amounts, and a discount
                // fee of rounded price minus balance minus coupon at four decimals, e.g. 10.00 −
                // 7.50 − 1.00 = 1.50; the discount id and value are those of Discount.None() when
                // there was no discount.
                Map<String, Object> closeBill = new HashMap<>();
                closeBill.put("id", billId);
                closeBill.put("status", 1);
                // 计算折扣费用 原价-扣款-优惠券
                BigDecimal disFee = totalPrice.setScale(2, RoundingMode.HALF_UP)
                        .subtract(res.getData().getBalancePay())
                        .subtract(res.getData().getCouponPay()).setScale(4, RoundingMode.HALF_UP);
                closeBill.put("payFee", res.getData().getBalancePay());
                closeBill.put("disFee", disFee);
                closeBill.put("couponFee", res.getData().getCouponPay());
                closeBill.put("discountId", discount.discountId);
                closeBill.put("discountValue", discount.discountValue);

                // The ebs flag is set only when some balance was paid and the user is not
                // whitelisted, the same two conditions under which recordEbsBill writes a row.
                if (res.getData().getBalancePay().compareTo(BigDecimal.ZERO) != 0 && !isWhiteListUser(order.getPin())) {
                    closeBill.put("ebs", 1);
                }
                billMapper.update(closeBill);
                logger.info("generateBill(): 扣费成功，更新bill记录成功: orderId={}, billId={}, discount:{}",
                        order.getId(), billId, discount);
            } else {
                logger.info("generateBill(): 扣费失败: error={}, orderId={}, billId={}, discount:{}", res.getErrorCode(), order.getId(),
                        billId, discount);
            }
        } catch (Exception e) {
            logger.error("扣费成功但更新bill记录失败: orderId={}, billId={}", order.getId(), billId, e);
            throw new RemoteException("update successful bill error");
        }


        // 如果是欠费账单，更新AE状态
        if (!toRenew) {
            // AE state is touched only outside renewals: admin and arrear-deduct operations update
            // the order's arrear state, expire-renew updates expiry state against the renewed
            // original order, and other aeOp values change nothing.
            switch (aeOp) {
                case AeConst.OP_ADMIN:
                    this.orderService.updateArrearState(order, aeOp);
                    break;

                case AeConst.OP_ARREAR_BILL_DEDUCT:
                    // Java assertions run only when the JVM is started with -ea, so these lines
                    // state the expected renewedOrder rather than check it in a default run.
                    assert renewedOrder == null;
                    this.orderService.updateArrearState(order, aeOp);
                    break;

                case AeConst.OP_EXPIRE_RENEW:
                    assert renewedOrder != null;
                    // 只有在被续费的原订单过期时才更新该资源的ae状态，否则可能会误标记为ae状态
                    if (renewedOrder.getEndTime().before(new Date())) {
                        this.orderService.updateExpireState(order, aeOp, renewedOrder);
                    } else {
                        logger.debug("被续费的原订单 {} 未过期 end_time = '{}'，不需更新该资源的ae状态",
                                renewedOrder.aeIndexToString(), renewedOrder.getEndTime());
                    }
                        break;

                default:
                    break;
            }
        }

        logger.info("generateBill - end, billId:{}", billId);

        return billId;
    }

    /**
     * 该方法有两个功能
     * 1、用于批量生成账单
     * 2、用于更新资源时部分更新的后付费的账单（如扩容），可以先执行完成该操作在执行接口更新接口，送源操作由上游控制
     * @param orderList
     * @param billLifeCircleType 1首次生成 2每日定时任务调用 3销毁调用
     * @param mappingOrderMidAndBillTimeBucket <orderMid,<startTime, endTime>> billLifeCircleType为1时不可为空，其它情况非空时用此数据否则自己计算
     * @param mappingOrderMidAndBillOpType 账单操作类型 count by upper method
     * @param deductStrategy byPassParameter 0 version or 1 version
     * @param aeOp 欠费ae标志
     */
    @Override
    @Transactional
    public void batchGenerateBill(List<Order> orderList, Date settlementDate,
                                  int billLifeCircleType,
                                  Map<String, Map<String, Date>> mappingOrderMidAndBillTimeBucket,
                                  Map<String, Integer> mappingOrderMidAndBillOpType,
                                  int deductStrategy,
                                  int aeOp) {
        logger.info("batchGenerateBill - begin, orderList:{}, settlementDate:{}, billLifeCircleType:{}, "
            + "mappingOrderMidAndBillTimeBucket:{}, mappingOrderMidAndBillOpType:{}, deductStrategy:{}, "
            + "aeOp:{}", orderList, settlementDate,
            billLifeCircleType, mappingOrderMidAndBillTimeBucket, mappingOrderMidAndBillOpType,
            deductStrategy, aeOp);
        // A null or empty order list is rejected with code 601 before anything is written.
        if (orderList == null || orderList.size() == 0) {
            throw new BizException(601,"订单列表不能为空");
        }

        // First-time generation forces strategy 1, the all-or-nothing batch deduction that throws
        // on an unsuccessful response, whatever strategy the caller passed.
        if (billLifeCircleType == 1) {
            deductStrategy = 1;
        }

        //0.create base array
        //orderIds for out-of db
        List<Long> orderIds = new ArrayList<>();
        //mappingIdAndOrder for in-thread get order by id
        Map<Long,Order> mappingIdAndOrder = new HashMap<>();
        // Lets the success handler find each bill's order by order id, for its pin and order type.
        for (Order order:orderList) {
            mappingIdAndOrder.put(order.getId(),order);
        }
        //orderMids for out-of db
        List<String> orderMidList = new ArrayList<>();
        //mappingOrderMidAndRequestId for parameter of interface sometimes
        Map<String,String> mappingOrderMidAndRequestId = new HashMap<>();
        // The maps here are keyed by orderMid, so two orders sharing an orderMid collapse to the
        // later one in the maps while both stay in the lists.
        for (Order order:orderList) {
            orderIds.add(order.getId());
            orderMidList.add(order.getOrderMid());
            mappingOrderMidAndRequestId.put(order.getOrderMid(),order.getRequestId());
        }

        logger.info("账单操作类型");
        // Fills in op types when the caller gave none: by request for first-time bills, and one
        // fixed daily or end-of-billing type per order otherwise.
        mappingOrderMidAndBillOpType = checkAndSetBillOpType(billLifeCircleType,
            mappingOrderMidAndBillOpType, mappingOrderMidAndRequestId);
        // Time buckets must be supplied for lifecycle type 1, type 2 is refused, and type 3
        // computes them from each order's last bill when none were passed.
        logger.info("计算账单周期");
        //deal with base bill timeBucket
        mappingOrderMidAndBillTimeBucket = checkAndSetBillTimeBucket(orderList,
            billLifeCircleType, mappingOrderMidAndBillTimeBucket);
        //deal with base bill price(totalPrice,actualFee,status)
        logger.info("批量构建账单");
        // Builds unsaved bills with prices, periods and status; discounts are attached next,
        // before the insert, so they are stored with the rows.
        List<Bill> billList = buildBaseBill(orderList,settlementDate,
                mappingOrderMidAndBillTimeBucket, mappingOrderMidAndBillOpType);
        validateAndSetDiscount4BaseBill(orderList,billList,billLifeCircleType);
        logger.info("批量创建账单 begin");
        try {
            // The inserted row count must equal the order count; the BizException 603 thrown on a
            // mismatch is caught by the handler below, so callers see code 604 both for a mismatch
            // and for an insert error.
            int rows = billMapper.batchInsert(billList);
            if (rows != orderList.size()) {
                logger.error("生成账单数量不符，预期{}，实际{}",orderList.size(),rows);
                throw new BizException(603,"生成账单数量不符");
            }
            logger.info("批量创建账单: succeed, =>{}",billList);
        } catch (Exception e) {
            logger.error("batchGenerateBill(): 批量生成新(初始)bill记录失败",e);
            throw new BizException(604, "batch add initial bill error");
        }
        //re-call db for bill id
        List<Bill> billListWithId = billMapper.getLastBillByOrderIds(orderIds, 2);
        // The batch insert does not hand ids back here, so each order's latest bill is read again,
        // passing status 2, the unpaid status buildBaseBill gives chargeable bills; bills built as
        // already closed with status 1 are not selected and so are not deducted.
        logger.debug("批量创建账单结果: billListWithId =>{}",billListWithId);

        //deal with bill discount compute then set
        List<Bill> billListWithIdAndDiscount = setDiscount4BillByOrderMid(billListWithId,billList);
        // Discount id and value are copied by orderMid from the in-memory bills onto the re-read
        // rows, because batchDiscountFromUC multiplies the fee by that value.
        logger.debug("批量设置账单折扣: billListWithIdAndDiscount =>{}",billListWithIdAndDiscount);

        //deal with deduction
        List<Bill> succeedBillList = new ArrayList<>();
        // Both lists are filled by batchDiscountFromUC: closed bills to write back, and orders
        // whose deduction did not succeed.
        List<Order> failedOrder = new ArrayList<>();
        logger.info("批量扣款");
        batchDiscountFromUC(orderList,deductStrategy,billListWithIdAndDiscount,
            succeedBillList,failedOrder);

        //deduction success
        if (succeedBillList != null && succeedBillList.size() > 0) {
            logger.info("扣款成功的，更新账单状态及写入EBS begin");
            // Closed bills are flagged, written and recorded to EBS; exceptions there are logged
            // and not rethrown, so this method still completes.
            updateBillAndEbs4PaySuccess(mappingIdAndOrder,succeedBillList);
        }
        //deduction failed
        if (failedOrder != null && failedOrder.size() > 0) {
            logger.info("扣款失败的的，触发欠费过期检查 begin");
            // Orders whose deduction failed get their arrear state updated according to aeOp.
            updateAe4PayFailed(aeOp,failedOrder);
        }
        logger.info("batchGenerateBill - end");
    }

    /**
     * 计算与检查账单时间片
     * @param orderList
     * @param billLifeCircleType 1首次生成 2每日定时任务调用 3销毁调用
     * @param mappingOrderMidAndBillTimeBucket
     */
    private Map<String, Map<String, Date>> checkAndSetBillTimeBucket(List<Order> orderList,
            int billLifeCircleType,
            Map<String, Map<String, Date>> mappingOrderMidAndBillTimeBucket) {
        // For type 1 the caller must give at least one bucket; a partial map passes this check,
        // but buildBaseBill then needs a bucket for every orderMid.
        if (billLifeCircleType == 1 ) {
            if (mappingOrderMidAndBillTimeBucket == null
                    || mappingOrderMidAndBillTimeBucket.size() == 0) {
                logger.info("订单首次创建账单时，必须指定账单生命周期");
                throw new BizException(701,"订单首次创建账单时，必须指定账单生命周期");
            }
        } else if (billLifeCircleType == 2) {
            // Daily scheduled generation is refused outright in the batch path.
            throw new BizException("批量生成账单-目前暂不支持定时任务调用，后续放开限制");
        } else if (billLifeCircleType == 3) {
            if (mappingOrderMidAndBillTimeBucket == null
                    || mappingOrderMidAndBillTimeBucket.size() == 0) {
                // For end-of-billing the buckets are computed only when the caller gave none; a
                // supplied map, and the map for any other lifecycle type, is returned as it came
                // in.
                mappingOrderMidAndBillTimeBucket = calculateEndBillTimeBucketsByOrderMids(orderList);
            }
        }


        logger.debug("checkAndSetBillTimeBucket(): return=>{}",mappingOrderMidAndBillTimeBucket);
        return mappingOrderMidAndBillTimeBucket;
    }

    /**
     * 目前用于计算销毁时的账单周期
     * @param orderList
     * @return
     */
    private Map<String,Map<String,Date>> calculateEndBillTimeBucketsByOrderMids(List<Order> orderList){
        // Every order in the batch is measured against this one reference time.
        Date now = new Date();
        Map<String,Order> mappingOrderMidsAndOrder = new HashMap<>();
        for (Order item : orderList) {
            mappingOrderMidsAndOrder.put(item.getOrderMid(),item);
        }

        // One query fetches the last bill per orderMid; an order without one is treated as never
        // billed.
        List<Bill> lastBillList = billMapper.getLastBillByOrderMids(
            new ArrayList<>(mappingOrderMidsAndOrder.keySet()));
        Map<String,Bill> mappingOrderMidAndBill = new HashMap<>();
        if (lastBillList != null && lastBillList.size() != 0) {
            for (Bill item:lastBillList) {
                mappingOrderMidAndBill.put(item.getOrderMid(),item);
            }
        }

        Map<String,Map<String,Date>> result = new HashMap<>();
        for (String orderMid : mappingOrderMidsAndOrder.keySet()) {
            Map<String,Date> billTimeBucket = new HashMap<>();
            result.put(orderMid,billTimeBucket);

            Bill lastBill = mappingOrderMidAndBill.get(orderMid);
            // With a previous bill the new one starts one second after its end, so an end of
            // 23:59:59 gives a start of 00:00:00 the next day; it ends at the order's end time, or
            // one second before now when the order has no end time.
            if (lastBill != null) {
                //存在最后账单则最后一张账单结束时间加1秒即为开始时间
                Date startTime = new Date(lastBill.getBillEnd().getTime() + 1000);
                billTimeBucket.put("startTime",startTime);
                //订单有结束时间则用结束时间，否则为当前时间减1s
                if (mappingOrderMidsAndOrder.get(orderMid).getEndTime() != null) {
                    billTimeBucket.put("endTime",mappingOrderMidsAndOrder.get(orderMid).getEndTime());
                } else {
                    billTimeBucket.put("endTime",new Date(now.getTime() - 1000));
                }
            } else {
                //第一笔的情况下
                Date startTime = mappingOrderMidsAndOrder.get(orderMid).getStartTime();
                // Without a previous bill the order's start opens the bucket; if less than a day
                // has passed the end is one day later minus one second, so a 10:00:00 start ends
                // at 09:59:59 the next day, otherwise the bucket ends now.
                billTimeBucket.put("startTime",startTime);
                //如果一天内，直接一天
                if (now.getTime() - startTime.getTime() < TimeUnit.DAYS.toMillis(1)) {
                    billTimeBucket.put("endTime",
                        new Date(startTime.getTime() + TimeUnit.DAYS.toMillis(1) - 1000));
                } else {
                    //超过一天时间差则用现在时间
                    billTimeBucket.put("endTime",now);
                }
            }
        }
        return result;
    }

    /**
     * 判断计算操作类型
     * @param billLifeCircleType 1首次生成 2每日定时任务调用 3销毁调用
     * @param mappingOrderMidAndBillOpType <orderMid,opType>
     * @param mappingOrderMidAndRequestId
     */
    private Map<String, Integer> checkAndSetBillOpType(int billLifeCircleType,
            Map<String, Integer> mappingOrderMidAndBillOpType,
            Map<String, String> mappingOrderMidAndRequestId) {
        // For first-time bills the op types come from orderService, queried by request id;
        // buildBaseBill later reads the returned map by orderMid.
        if (billLifeCircleType == 1) {//首次创建账单-查询最后一次订单操作类型为账单操作类型
            if (mappingOrderMidAndBillOpType == null
                    || mappingOrderMidAndBillOpType.size() == 0) {
                logger.info("尚未指定账单操作类型，将计算");
                mappingOrderMidAndBillOpType = orderService.getBillOpTypes4Order(
                        new ArrayList<String>(mappingOrderMidAndRequestId.values()));
            }
        } else if (billLifeCircleType == 2) {//每日计费账单-基本为每日定时任务
            // Daily and end-of-billing bills each get one fixed op type per orderMid when the
            // caller supplied none; a supplied map is kept unchanged.
            if (mappingOrderMidAndBillOpType == null
                    || mappingOrderMidAndBillOpType.size() == 0) {
                mappingOrderMidAndBillOpType = new HashMap<>();
                logger.info("尚未指定账单操作类型，将计算");
                for (String orderMid : mappingOrderMidAndRequestId.keySet()) {
                    mappingOrderMidAndBillOpType.put(orderMid, Constant.BILL_OP_TYPE_DAILY_TASK);
                }
            }
        } else if (billLifeCircleType == 3) {//结束计费-基本为销毁操作
            if (mappingOrderMidAndBillOpType == null
                    || mappingOrderMidAndBillOpType.size() == 0) {
                mappingOrderMidAndBillOpType = new HashMap<>();
                logger.info("尚未指定账单操作类型，将计算");
                for (String orderMid : mappingOrderMidAndRequestId.keySet()) {
                    mappingOrderMidAndBillOpType.put(orderMid, Constant.BILL_OP_TYPE_END_BILL);
                }
            }
        }

        logger.debug("checkAndSetBillOpType{}: return=>{}",mappingOrderMidAndBillOpType);
        return mappingOrderMidAndBillOpType;
    }

    /**
     * 扣费失败后续操作
     * @param aeOp
     * @param failedOrder
     */
    private void updateAe4PayFailed(int aeOp,
        List<Order> failedOrder) {
        logger.info("updateAe4PayFailed - begin,aeOp:{},failedOrder:{}",aeOp,failedOrder);
        try {
            logger.info("触发欠费过期设置failedOrder=>{}",failedOrder);
            if (failedOrder != null && failedOrder.size() > 0) {
                for (Order order: failedOrder) {
                    // Only admin and arrear-deduct operations change state here; for expire-renew
                    // or any other aeOp the failed orders are left as they are. An exception on
                    // one order stops the loop for the rest and is logged, not rethrown.
                    switch (aeOp) {
                        case AeConst.OP_ADMIN:
                            this.orderService.updateArrearState(order, aeOp);
                            break;

                        case AeConst.OP_ARREAR_BILL_DEDUCT:
                            this.orderService.updateArrearState(order, aeOp);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("扣款成功，更新账单状态及写入EBS失败",e);
            logger.error("需要人工介入处理");
        }
        logger.info("updateAe4PayFailed - end");
    }

    /**
     * 扣费成功后续操作
     * @param mappingIdAndOrder
     * @param succeedBillList
     */
    private void updateBillAndEbs4PaySuccess(Map<Long, Order> mappingIdAndOrder,
            List<Bill> succeedBillList) {
        logger.info("updateBillAndEbs4PaySuccess - begin,mappingIdAndOrder:{},succeedBillList:{}",
            mappingIdAndOrder,succeedBillList);
        try {
            logger.info("扣款完成，更新账单支付状态，写入EBS，触发欠费过期设置，successBills=>{}",succeedBillList);
            // Each closed bill is flagged for EBS when it paid a non-zero balance and its user is
            // not whitelisted; the pin lookup needs every bill's order id to be present in
            // mappingIdAndOrder.
            if (succeedBillList != null && succeedBillList.size() > 0) {
                for (Bill bill : succeedBillList) {
                    String orderPin = mappingIdAndOrder.get(bill.getOrderId()).getPin();
                    // 支付金额不为0且非白名单用户时写入EBS
                    if (bill.getPayFee().compareTo(BigDecimal.ZERO) != 0
                        && !isWhiteListUser(orderPin)) {
                        bill.setEbs(1);
                    } else {
                        bill.setEbs(0);
                    }
                }
                // The flagged bills are written in one batch before any EBS rows are recorded.
                billMapper.batchUpdateByPrimaryKeySelective(succeedBillList);
            }
            // EBS rows follow the single-bill rule, one row for one-time and config-billed orders
            // and a monthly split otherwise; bills with zero pay produce no rows because both
            // recorders skip them.
            for (Bill item :succeedBillList) {
                Order order = mappingIdAndOrder.get(item.getOrderId());
                logger.info("record ebs bill bill id:{}", item.getId());
                if (order.getOrderType() == Constant.ORDER_TYPE_ONETIME ||
                        CommonUtils.isBillingByConfig(order.getOrderType())) {
                    recordEbsBill(1, order, item, item.getPayFee(), item.getUpdateTime());
                } else {
                    recordMonthBill(1, order, item);
                }
            }
        } catch (Exception e) {
            // Exceptions from the update or the recording are logged and swallowed, so callers
            // carry on as if the step had succeeded.
            logger.error("扣款成功，更新账单状态及写入EBS失败",e);
            logger.error("需要人工介入处理");
        }
        logger.info("updateBillAndEbs4PaySuccess - end");
    }

    /**
     *批量扣费
     * @param orderList
     * @param deductStrategy
     * @param billListWithIdAndDiscount
     * @param succeedBillList
     * @param failedOrder
     */
    private void batchDiscountFromUC(List<Order> orderList,
            int deductStrategy,
            List<Bill> billListWithIdAndDiscount,
            List<Bill> succeedBillList,
            List<Order> failedOrder) {
        logger.info("batchDiscountFromUC - begin,orderList:{},deductStrategy:{},"
                        + "billListWithIdAndDiscount:{},succeedBillList:{},failedOrder:{}",
                orderList,deductStrategy,billListWithIdAndDiscount,succeedBillList,failedOrder);
        logger.info("当前扣款策略=>{}",deductStrategy);
        //mappingIdAndOrder for in-thread get order by id
        Map<Long,Order> mappingIdAndOrder = new HashMap<>();
        for (Order order:orderList) {
            mappingIdAndOrder.put(order.getId(),order);
        }

        //mappingBillIdAndBill for in-thread get bill by id , for billing order deduction
        Map<Long,Bill> mappingBillIdAndBill = new HashMap<>();
        if (billListWithIdAndDiscount != null && billListWithIdAndDiscount.size() != 0) {
            for (Bill item : billListWithIdAndDiscount) {
                mappingBillIdAndBill.put(item.getId(),item);
            }
        }



        //for version0 || version1.1 deduction,params equals for uc interface
        List<PaymentReqVo> deductParams = new ArrayList<>();
        // Bills with a negative actual fee are neither sent nor closed here; under strategy 0
        // their orders still end up in failedOrder.
        for (Bill item : billListWithIdAndDiscount) {
            PaymentReqVo reqVo = new PaymentReqVo();
            if (item.getActualFee().compareTo(BigDecimal.ZERO) < 0) {
                //refunded,go in ae status modify filter
                continue;
            }
            Order dbOrder = mappingIdAndOrder.get(item.getOrderId());
            reqVo.setPin(item.getPin());
            reqVo.setAppCode(item.getAppCode());
            reqVo.setServiceCode(item.getServiceCode());
            reqVo.setResourceId(item.getResourceId());
            // The charged amount is the actual fee times the discount value divided by 100,
            // rounded half-up to cents: 12.3456 × 80 / 100 = 9.87648, sent as 9.88. Dividing by
            // 100 always gives an exact result, so no scale is needed there.
            BigDecimal totalFee = item.getActualFee()
                    .multiply(item.getDiscountValue())
                    .divide(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
            // A negative charge is not sent: the bill is closed locally with zero pay and coupon,
            // and its actual fee rounded up to cents, so 1.231 becomes 1.24, is recorded as
            // discount fee when it is non-zero.
            if (totalFee.compareTo(BigDecimal.ZERO) < 0) {
                Bill closeBill = new Bill();
                succeedBillList.add(closeBill);
                closeBill.setOrderId(item.getOrderId());
                closeBill.setId(item.getId());
                closeBill.setPayFee(BigDecimal.ZERO);
                closeBill.setCouponFee(BigDecimal.ZERO);
                closeBill.setUpdateTime(new Date());
                BigDecimal disFee =  item.getActualFee().setScale(2,RoundingMode.UP);
                if (disFee.compareTo(BigDecimal.ZERO) != 0) {
                    closeBill.setDisFee(disFee);
                    closeBill.setDiscountId(item.getDiscountId());
                    closeBill.setDiscountValue(item.getDiscountValue());
                }
                closeBill.setStatus(1);
                continue;
            } else {
                reqVo.setTotalFee(totalFee);
            }
            // The bill id and the order guid sent here are the keys the responses are matched on
            // below.
            reqVo.setBillNumber(Long.toString(item.getId()));
            reqVo.setOrderNumber(dbOrder.getGuid());
            reqVo.setOrderType(CommonUtils.billingOrderType2UCEnum(dbOrder.getOrderType()));
            deductParams.add(reqVo);
            logger.debug("构建扣款请求参数reqVo=>{}",reqVo);
        }

        //如果都为退款，不需要扣除
        if (deductParams == null || deductParams.size() == 0) {
            return;
        }
        // Strategy 1 makes one batch call and treats the batch as a single outcome: a transport
        // error throws 704, an unsuccessful response throws 705, and on success every returned
        // item becomes a closed bill while failedOrder stays untouched.
        if (deductStrategy == 1) {
            BaseResponseVo<List<PaymentResVo>> responseVo = null;
            try {
                logger.info("request:deductParams=>{}",deductParams);
                responseVo = billingApi.batchDeductionFee(deductParams);
                logger.info("response:responseVo=>{}",responseVo);
            } catch (Exception e) {
                logger.error("调用用户中心批量扣款失败-网络错误",e);
                throw new BizException(704,"调用用户中心批量扣款失败-网络错误");
            }
            if (responseVo.isSuccess()) {
                try {
                    for (PaymentResVo item : responseVo.getData()) {
                        // Each item's bill number is parsed back to the bill id; the discount fee
                        // is billFee2 minus balance and coupon pay, e.g. 12.35 − 9.00 − 0.88 =
                        // 2.47, and is stored with the discount only when non-zero.
                        Long billId = Long.valueOf(item.getBillNumber());
                        Bill currentBill = mappingBillIdAndBill.get(billId);
                        Order currentOrder = mappingIdAndOrder.get(currentBill.getOrderId());

                        Bill closeBill = new Bill();
                        succeedBillList.add(closeBill);
                        closeBill.setOrderId(currentOrder.getId());
                        closeBill.setId(billId);
                        closeBill.setPayFee(item.getBalancePay());
                        closeBill.setCouponFee(item.getCouponPay());
                        closeBill.setUpdateTime(new Date());
                        BigDecimal disFee = currentBill.getBillFee2()
                                .subtract(item.getBalancePay())
                                .subtract(item.getCouponPay());
                        if (disFee.compareTo(BigDecimal.ZERO) != 0) {
                            closeBill.setDisFee(disFee);
                            closeBill.setDiscountId(currentBill.getDiscountId());
                            closeBill.setDiscountValue(currentBill.getDiscountValue());
                        }
                        // billEnd is carried over because recordMonthBill derives the monthly
                        // split from it.
                        closeBill.setBillEnd(currentBill.getBillEnd());
                        closeBill.setStatus(1);
                    }
                    logger.debug("succeedBillList=>{}",succeedBillList);
                } catch (Exception e) {
                    // A failure while reading the details is logged; bills collected so far stay
                    // in succeedBillList and the rest are neither closed nor marked failed.
                    logger.error("扣款成功，获取扣款详情失败",e);
                    logger.error("需要人工介入处理");
                }
            } else {
                //扣款失败
                logger.info("调用用户中心批量扣款失败");
                throw new BizException(705, "调用用户中心批量扣款失败");
            }
        } else if (deductStrategy == 0) {
            BaseResponseVo<List<BulkPaymentResVo>> responseVo = null;
            try {
                logger.info("request:deductParams=>{}",deductParams);
                responseVo = billingApi.bulkDeductionFee(deductParams);
                logger.info("response:responseVo=>{}",responseVo);
            } catch (Exception e) {
                logger.error("调用用户中心批量扣款失败-网络错误",e);
                return;
            }
            if (responseVo != null && responseVo.isSuccess()) {
                try {
                    // Every order starts as failed and is removed once its item reports deduct
                    // status 0; remove uses Order.equals on instances taken from this same
                    // orderList. Orders whose bills were skipped or closed locally therefore
                    // remain in failedOrder.
                    failedOrder.addAll(orderList);
                    for (BulkPaymentResVo item : responseVo.getData()) {
                        Long billId = Long.valueOf(item.getBillNumber());
                        Bill currentBill = mappingBillIdAndBill.get(billId);
                        Order currentOrder = mappingIdAndOrder.get(currentBill.getOrderId());
                        boolean isSuccess = item.getDeductStatus() == 0;

                        if (isSuccess) {
                            failedOrder.remove(currentOrder);

                            Bill closeBill = new Bill();
                            succeedBillList.add(closeBill);
                            closeBill.setId(billId);
                            closeBill.setOrderId(currentOrder.getId());
                            closeBill.setPayFee(item.getBalancePay());
                            closeBill.setCouponFee(item.getCouponPay());
                            closeBill.setUpdateTime(new Date());
                            BigDecimal disFee = currentBill.getBillFee2()
                                    .subtract(item.getBalancePay())
                                    .subtract(item.getCouponPay());
                            if (disFee.compareTo(BigDecimal.ZERO) != 0) {
                                closeBill.setDisFee(disFee);
                                closeBill.setDiscountId(currentBill.getDiscountId());
                                closeBill.setDiscountValue(currentBill.getDiscountValue());
                            }
                            closeBill.setBillEnd(currentBill.getBillEnd());
                            closeBill.setStatus(1);
                        } else {
                            continue;
                        }
                    }
                    logger.debug("succeedBillList=>{}",succeedBillList);
                    logger.debug("failedOrder=>{}",failedOrder);
                } catch (Exception e) {
                    logger.error("扣款成功，获取扣款详情失败",e);
                    logger.error("需要人工介入处理");
                }
            } else {
                //扣款失败
                logger.error("调用用户中心批量扣款失败");
                return;
            }
        } else if (deductStrategy == 2) {
            return;
        }
        logger.info("batchDiscountFromUC - end");
    }

    /**
     * 按orderMid将源账单的折扣信息设置到目标账单
     * @param targetBillList
     * @param sourceBillList
     * @return
     */
    private List<Bill> setDiscount4BillByOrderMid(List<Bill> targetBillList,List<Bill> sourceBillList) {
        // Source bills are indexed by orderMid, the later one winning on duplicates; target bills
        // without a match keep their own discount, and the target list is changed in place and
        // returned.
        Map<String,Bill> mappingOrderMidAndBill = new HashMap<>();
        for (Bill item:sourceBillList) {
            mappingOrderMidAndBill.put(item.getOrderMid(),item);
        }
        for (Bill item : targetBillList) {
            Bill sourceBill = mappingOrderMidAndBill.get(item.getOrderMid());
            if (sourceBill != null) {
                item.setDiscountId(sourceBill.getDiscountId());
                item.setDiscountValue(sourceBill.getDiscountValue());
            }
        }

        return targetBillList;
    }

    /**
     * 根据账单生命周期类型为账单设置折扣
     * @param orderList
     * @param billList
     * @param billLifeCircleType
     */
    private void validateAndSetDiscount4BaseBill(List<Order> orderList,
        List<Bill> billList,int billLifeCircleType) {
        Map<String,Discount> mappingOrderMidAndDiscount = new HashMap<>();
        for (Order order : orderList) {
            // Orders whose actual fee was modified get Discount.None(). Otherwise first-time bills
            // reuse the discount stored on the order when both id and value are set, while daily
            // and end-of-billing bills ask the billing API, one remote call per order.
            if (order.getIsActualFeeModified() == 0) {
                Discount discount = null;
                if (billLifeCircleType == 1) {
                    //read order discount
                    if (order.getDiscountId() != null && order.getDiscountValue() != null) {
                        discount = new Discount(order.getDiscountId(), order.getDiscountValue());
                    }
                } else if (billLifeCircleType == 2) {
                    discount = getDiscount(order.getPin(), order.getAppCode(), order.getServiceCode(), order.getOrderType(), order.getRegion());
                }else if (billLifeCircleType == 3) {
                    discount = getDiscount(order.getPin(), order.getAppCode(), order.getServiceCode(), order.getOrderType(), order.getRegion());
                }
                // A null discount, from a first-time order without a stored discount or from
                // another lifecycle type, is kept in the map and skipped below, leaving that
                // bill's discount fields unset.
                mappingOrderMidAndDiscount.put(order.getOrderMid(), discount);
            } else {
                mappingOrderMidAndDiscount.put(order.getOrderMid(), Discount.None());
            }
        }


        if (mappingOrderMidAndDiscount.size() != 0) {
            for (Bill bill : billList) {
                if (mappingOrderMidAndDiscount.get(bill.getOrderMid()) != null) {
                    Discount discount = mappingOrderMidAndDiscount.get(bill.getOrderMid());
                    bill.setDiscountId(discount.discountId);
                    // The value is stored as a BigDecimal because batchDiscountFromUC multiplies
                    // the fee by it and divides by 100.
                    bill.setDiscountValue(BigDecimal.valueOf(discount.discountValue));
                }
            }
        }

        logger.debug("validateAndSetDiscount4BaseBill(): return=>{}",billList);
    }

    /**
     * 账单基础属性装配
     * @param orderList
     * @param settlementDate
     * @param mappingOrderMidAndBillTimeBucket
     * @param mappingOrderMidAndBillOpType
     * @return
     */
    private List<Bill> buildBaseBill(List<Order> orderList,
        Date settlementDate,
        Map<String, Map<String, Date>> mappingOrderMidAndBillTimeBucket,
        Map<String, Integer> mappingOrderMidAndBillOpType) {
        List<Bill> billList = new ArrayList<>();
        Date now = new Date();
        for (Order order : orderList) {
            Bill bill = new Bill();
            billList.add(bill);
            bill.setOrderId(order.getId());
            bill.setOrderMid(order.getOrderMid());
            //opType required in set function
            bill.setPin(order.getPin());
            bill.setResourceId(order.getResourceId());
            bill.setAppCode(order.getAppCode());
            bill.setServiceCode(order.getServiceCode());
            //billFee basic
            Map<String,Date> billTimeBucket = mappingOrderMidAndBillTimeBucket.get(order.getOrderMid());
            bill.setBillStart(billTimeBucket.get("startTime"));
            bill.setBillEnd(billTimeBucket.get("endTime"));
            // The stored order totals are used as they are unless one of the two branches below
            // recomputes them.
            BigDecimal totalPrice = order.getTotalFee();
            BigDecimal actualFee = order.getActualFee();
            //arrearage should deduct in bill time range
            //1. the start order is order total price 0
            if (totalPrice.compareTo(BigDecimal.ZERO) == 0
                && isResizeOrder(order)==false) {
                // compute or set outof date
                logger.info("buildBaseBill(): totalPrice == 0, order=>{}",order.toString());
                // A zero total on an order without a resize is priced afresh over the bucket;
                // isResizeOrder is queried only when the total is zero.
                totalPrice = calculateTimedPriceForOrder(order, billTimeBucket);
                actualFee = totalPrice;
            } else if (CommonUtils.isBillingByConfig(order.getOrderType())) {
                // Config-billed orders are priced for one whole calendar day and then scaled by
                // the fraction of a day the bill covers. This writes today's range into the
                // caller's bucket map, which is why the bill's own start and end were set earlier
                // and are what the rate uses.
                billTimeBucket.put("startTime",CommonUtils.beginTime(now));
                billTimeBucket.put("endTime",CommonUtils.endTime(now));
                totalPrice = calculateTimedPriceForOrder(order, billTimeBucket);
                // rate = (billEnd − billStart) in milliseconds / 86400000, kept to eight decimals:
                // a 12-hour bill gives 0.5, so a day price of 4.8000 becomes 2.4000.
                BigDecimal rate = BigDecimal.valueOf((bill.getBillEnd().getTime()
                        - bill.getBillStart().getTime()) / 86400000D)
                        .setScale(8, RoundingMode.HALF_UP);
                totalPrice = totalPrice.multiply(rate)
                        .setScale(4, RoundingMode.HALF_UP);
                actualFee = totalPrice;
            }

            //2. negative price is reset to 0
            if (totalPrice.compareTo(BigDecimal.ZERO) < 0
                || actualFee.compareTo(BigDecimal.ZERO) < 0) {
                // A negative total or actual fee resets both to zero, with a warning, so no bill
                // built here carries a negative amount.
                totalPrice = BigDecimal.ZERO;
                actualFee = totalPrice;
                logger.warn("batchGenerateBill(): warn: totalPrice < 0 !!!. order:{}", order);
            }
            //3.
            bill.setBillFee(totalPrice);
            bill.setActualFee(actualFee);
            // billFee2 is the actual fee rounded half-up to cents, the base batchDiscountFromUC
            // subtracts payments from.
            bill.setBillFee2(actualFee.setScale(2, RoundingMode.HALF_UP));
            bill.setPayFee(BigDecimal.ZERO);
            bill.setCouponFee(BigDecimal.ZERO);
            bill.setDisFee(BigDecimal.ZERO);
            // resize order total price is 0 too,so add resize filter
            if (actualFee.compareTo(BigDecimal.ZERO) == 0
                    && isResizeOrder(order)==false) {
                // A zero fee needs no deduction and is closed at once with status 1, except on
                // resize orders, which stay at status 2 like chargeable bills.
                bill.setStatus(1);
            } else if (actualFee.compareTo(BigDecimal.ZERO) < 0) {//refund bill
                bill.setStatus(4);
            } else {
                bill.setStatus(2);
            }
            bill.setCreateTime(now); //createTime用于上传uc，即使ae-switch基于新订单插入账单也不应该更改
            bill.setUpdateTime(now);//updateTime用于多表关联查询用，数据库表中不能为空
            bill.setSettlementTime(settlementDate); //settlementTime为ae-switch时需要改变
            bill.setLogicallyDeleted(0);//default valid
            assert mappingOrderMidAndBillOpType != null;
            // The op type is read by orderMid and is null when the map lacks the key; the assert
            // above only runs with assertions enabled.
            bill.setOpType(mappingOrderMidAndBillOpType.get(order.getOrderMid()));
        }
        logger.debug("buildBaseBill(): return=>{}",billList);
        return billList;
    }

    /**
     * 通过订单的RequestId，判断是否有过变配操作
     * @param order
     * @return
     */
    private Boolean isResizeOrder(Order order){
        logger.debug("isResizeOrder(): order=>{}",order.toString());
        // Any order of type 7 under the same request id marks this order as resized, and a null or
        // empty result means not resized; callers unbox the result when comparing it with false.
        Boolean result = false;
        //看订单中有没有存在类型是7(rs),如果有那么认为该资源有变配操作
        List<Order> list = orderService.getOrders(order.getRequestId(),
            7);
        if (list != null && list.size() >0){
            result = true;
        }
        return result;
    }
    /**
     *
     * 分月扣费生成明细账单
     * @param billStatus
     * @param order
     * @param bill
     * */
    @Override
    public void recordUpdateMonthBill(int billStatus, Order order, Bill bill,Date startTime,Date endTime) {
        logger.info("recordUpdateMonthBill - begin billStatus:{},order:{},bill:{},startTime:{},endTime:{}",
            billStatus,order,bill,startTime,endTime);
        try {
            //billStatus 1扣款成功
            if (billStatus == 1 && bill.getId() > 0) {
                // Splits the bill's pay fee over the calendar months from startTime to endTime and
                // writes one EBS row per month; only billStatus 1 with a positive bill id does
                // anything.
                LocalDate endDate = new LocalDate(endTime);
                LocalDate startDate = new LocalDate(startTime);
                LocalDate min = startDate;

                double totalDays = TimeUtils.betweenDays(startDate, endDate);
                System.out.println(totalDays);
                boolean first = true;
                // Each pass takes the span from min to TimeUtils.maxMonth(min), counts its days
                // inside startDate..endDate with TimeUtils.between, charges that share of payFee
                // and moves min on with TimeUtils.minMonth.
                while (min.isBefore(endDate) || min.equals(endDate)) {
                    LocalDate max = TimeUtils.maxMonth(min);
                    int day = TimeUtils.between(min, max, startDate, endDate);
                    // The day ratio is truncated to six decimals and, unlike recordMonthBill, the
                    // slices are not reconciled against payFee, so their sum can fall short by the
                    // truncated fractions.
                    BigDecimal fee = bill.getPayFee()
                        .multiply(BigDecimal.valueOf(day).divide(BigDecimal.valueOf(totalDays), 6, RoundingMode.DOWN));
                    Date chargeDate = bill.getBillStart();
                    // The first slice is dated at the later of bill start and update time,
                    // compared by day, with ties going to the update time; later slices are dated
                    // on the first day of min's month.
                    if (first) {
                        LocalDate sd = new LocalDate(bill.getBillStart());
                        LocalDate ud = new LocalDate(bill.getUpdateTime());
                        chargeDate = ud.isBefore(sd) ? bill.getBillStart() : bill.getUpdateTime();
                        first = false;
                    } else {
                        chargeDate = min.dayOfMonth().withMinimumValue().toDate();
                    }
                    recordSubEbsBill(billStatus, order, bill,fee,chargeDate, order.getId());
                    min = TimeUtils.minMonth(min);
                    logger.debug(min.toString("yyyy-MM-dd") + "-------->" + endDate.toString("yyyy-MM-dd"));
                }
            }
            logger.info("recordUpdateMonthBill end!");
        } catch (Exception ex) {
            // Errors are logged with their message only and swallowed, so a caller cannot tell a
            // partial split from a complete one.
            logger.error("recordUpdateMonthBill error:{} bill:{}", ex.getMessage(), bill);
        }
    }

    /**
     * Spreads a paid bill over calendar months ending at billEnd, with the start computed back
     * from billEnd and the order type by CommonUtils.calculateBillStartTime, writing one EBS row
     * per month through recordSubEbsBill.
     */
    @Override
    public void recordMonthBill(int billStatus, Order order, Bill bill) {
        logger.info("recordMonthBill - begin , billStatus:{},order:{}, bill:{}", billStatus, order, bill);
        try {
            //billStatus 1扣款成功
            if (billStatus == 1 && bill.getId() > 0) {
                LocalDate endDate = new LocalDate(bill.getBillEnd());
                Date billStart = CommonUtils.calculateBillStartTime(bill.getBillEnd(),order.getOrderType());
                LocalDate startDate = new LocalDate(billStart);
                LocalDate min = startDate;
                double totalDays = TimeUtils.betweenDays(startDate, endDate);
                System.out.println(totalDays);
                boolean first = true;
                BigDecimal totalAmount = BigDecimal.valueOf(0.0);
                logger.info("recordMonthBill detail params min:{},startDate:{},endDate:{}", min, startDate, endDate);
                while (min.isBefore(endDate) || min.equals(endDate)) {
                    LocalDate max = TimeUtils.maxMonth(min);
                    int day = TimeUtils.between(min, max, startDate, endDate);
                    BigDecimal fee;
                    // While the next step still falls on or before endDate, the slice is payFee ×
                    // days / totalDays, ratio to ten decimals and fee truncated to six; the last
                    // slice takes payFee minus the slices so far, so the rows add up to payFee.
                    // With payFee 100 and three 30-day slices of 90 days: 33.333333, 33.333333 and
                    // 33.333334.
                    if (TimeUtils.minMonth(min).isBefore(endDate) || TimeUtils.minMonth(min).equals(endDate)) {
                        fee = bill.getPayFee()
                            .multiply(BigDecimal.valueOf(day).divide(BigDecimal.valueOf(totalDays), 10, RoundingMode.DOWN));
                        fee = fee.setScale(6, RoundingMode.DOWN);
                        totalAmount = totalAmount.add(fee);
                    } else {
                        fee = bill.getPayFee().subtract(totalAmount);
                    }
                    Date chargeDate = bill.getBillStart();
                    // The first slice is dated at the update time, or one day after the start date
                    // when the update time falls on an earlier day; later slices are dated on the
                    // first day of min's month.
                    if (first) {
                        LocalDate sd = new LocalDate(billStart);
                        LocalDate ud = new LocalDate(bill.getUpdateTime());
                        if (ud.isBefore(sd)) {
                            sd = sd.plusDays(1);
                            chargeDate = sd.toDate();
                        } else {
                            chargeDate = bill.getUpdateTime();
                        }
                        first = false;
                    } else {
                        chargeDate = min.dayOfMonth().withMinimumValue().toDate();
                    }
                    logger.info("recordMonthBill detail params billStatus:{},order:{},bill:{},fee:{}", billStatus, order, bill, fee);
                    recordSubEbsBill(billStatus, order, bill, fee, chargeDate, order.getId());
                    min = TimeUtils.minMonth(min);
                }
            }
            logger.info("recordMonthBill end");
        } catch (Exception ex) {
            // Failures are logged and swallowed, so generateBill and updateBillAndEbs4PaySuccess
            // carry on even when some month rows were not written.
            logger.error("recordMonthBill error:{} bill:{}", ex.getMessage(), bill);
        }
    }

    /**
     * Writes one EBS row with the given separate amount and the bill's pay fee as total, unless
     * nothing was paid, the user is whitelisted, or billStatus is not 1 with a positive bill id;
     * errors are logged, not rethrown.
     */
    @Override
    public void recordEbsBill(int billStatus, Order order, Bill bill, BigDecimal separateAmount, Date chargeDate) {
        logger.info("recordEbsBill - begin, billStatus:{} order:{}, bill:{}, separateAmount:{}, chargeDate:{}",
                billStatus, order, bill, separateAmount, chargeDate);
        try {
            //pay_fee = 0 skip
            if (bill.getPayFee().compareTo(BigDecimal.ZERO) == 0) {
                logger.info("recordEbsBill - message: payFee =0");
                return;
            }

            //white_list pin skip
            String pin = order.getPin();
            if (isWhiteListUser(pin)) {
                logger.info("recordEbsBill - message: white list pin:{} billId:{}", pin, bill.getId());
                return;
            }

            //billStatus 1扣款成功
            if (billStatus == 1 && bill.getId() > 0) {
                EbsBill ebsBill = new EbsBill();
                // The row points at its bill through parentId and is written with org "1".
                ebsBill.setParentId(bill.getId());
                ebsBill.setOrderType(order.getOrderType());
                ebsBill.setSeparateAmount(separateAmount);
                ebsBill.setOrderId(order.getId());
                ebsBill.setChargeDate(chargeDate);
                ebsBill.setTotalAmount(bill.getPayFee());
                ebsBill.setOrg("1");
                logger.info("recordEbsBill - ebs_bill :{}", ebsBill);
                ebsBillMapper.add(ebsBill);
            }
            logger.info("recordEbsBill - end!");
        } catch (Exception ex) {
            logger.error("recordEbsBill - error:{} bill:{}", ex, bill);
        }
    }


    /**
     * 插入分月的ebs子账单
     * @param billStatus
     * @param order
     * @param bill
     * @param separateAmount
     * @param chargeDate
     * @param orderId
     * */
    private void recordSubEbsBill(int billStatus, Order order, Bill bill, BigDecimal separateAmount, Date chargeDate,long orderId) {
        // Uses the same filters and fields as recordEbsBill except that the order id is passed in;
        // it runs once per month slice, so each slice repeats the whitelist lookup against the
        // user center.
        try {
            logger.info("recordSubEbsBill - begin ,billStatus:{},order:{},bill:{},separateAmount:{},chargeDate:{},orderId:{}",
                billStatus,order,bill,separateAmount,chargeDate,orderId);
            //pay_fee = 0 skip
            if (bill.getPayFee().compareTo(BigDecimal.ZERO) == 0) {
                logger.info("record sub ebs bill , pay_fee is zero!");
                return;
            }

            //white_list pin skip
            String pin = order.getPin();
            if (isWhiteListUser(pin)) {
                logger.info("record sub ebs bill ,white list pin:{} billId:{}", pin, bill.getId());
                return;
            }

            //billStatus 1扣款成功
            if (billStatus == 1 && bill.getId() > 0) {
                EbsBill ebsBill = new EbsBill();
                ebsBill.setParentId(bill.getId());
                ebsBill.setOrderType(order.getOrderType());
                ebsBill.setSeparateAmount(separateAmount);
                ebsBill.setOrderId(orderId);
                ebsBill.setChargeDate(chargeDate);
                ebsBill.setTotalAmount(bill.getPayFee());
                ebsBill.setOrg("1");
                logger.info("record sub ebs_bill :{}", ebsBill);
                ebsBillMapper.add(ebsBill);
            }
            logger.info("recordSubEbsBill - end!");
        } catch (Exception ex) {
            logger.error("record sub ebs bill error:{} bill:{}", ex.getMessage(), bill);
        }
    }


    private void recordOriginalEbsBill(int billStatus, Order order, Bill bill) {
    }



    /**
     * Implemented by subclasses to perform one deduction. generateBill and generateUpdateBill pass
     * the amount rounded to cents, the order guid and the bill id as a string, and on success read
     * balancePay and couponPay from getData().
     */
    protected abstract BaseResponseVo<PaymentResVo> discountedPrice(
            String pin,
            String appCode, String serviceCode, BigDecimal totalFee,
            int orderType, String guid, String billId);

    /**
     * 按计费规则获取totalPrice
     */
    @Override
    public BigDecimal getTotalPriceX(String appCode, String serviceCode,
        Map<String, Number> formulas, int orderType, String region, int networkOperator,
        int typeConfigured) {

        logger.info("getTotalPriceX - begin, appCode:{}, serviceCode:{}, formulas:{},"
            + "orderType:{}, region:{}, networkOperator:{}, typeConfigured:{}", appCode, serviceCode, formulas, orderType,
            region, networkOperator, typeConfigured);

        // Config-billed quotes take their duration from typeConfigured because there is no bucket
        // to measure; other types go through calculateBillTimeBucket with a null bucket, where the
        // day time unit has no effect.
        BillingTimePairs timePair = orderType == Constant.ORDER_TYPE_CONFIG ?
                getConfiguredPreTimePairs(typeConfigured) :
                calculateBillTimeBucket(orderType, null, Constant.TIME_UNIT_DAY);

        // Month types are collapsed only after the duration was computed, so a multi-month type
        // keeps its month count while prices are looked up under ORDER_TYPE_MONTHS.
        if (CommonUtils.isBillingByMonths(orderType))
            orderType = Constant.ORDER_TYPE_MONTHS;

        // Unlike order billing, a quote uses the current unit prices from PriceService rather than
        // a stored snapshot.
        Map<String, BigDecimal> unitPrices = priceService.getUnitPrice(appCode, serviceCode, orderType, region, networkOperator);

        BigDecimal totalPrice = getTotalPrice(unitPrices, formulas, timePair.getTimes(), timePair.getTimesPerUnit(), serviceCode);

        BigDecimal result = BigDecimal.ZERO;
        // Quotes are rounded half-up to cents, whereas getTotalPrice itself returns four decimals.
        result = totalPrice.setScale(2, RoundingMode.HALF_UP);

        logger.info("getTotalPriceX - end, result:{}", result);

        return result;
    }

    /**
     * 计算订单的实际总价
     * @param mappingServiceAndPrice
     * @param mappingResourceElements
     * @param times 时长
     * @param timesPerUnit 每个计费单位的时长
     * @return
     */
    @Override
    public BigDecimal getTotalPrice(Map<String, BigDecimal> mappingServiceAndPrice,
        Map<String, Number> mappingResourceElements, long times, long timesPerUnit, String serviceCode) {

        logger.info("getTotalPrice - begin, mappingServiceAndPrice:{}, mappingResourceElements:{}, times:{},"
                + "timesPerUnit:{}, serviceCode:{}", mappingServiceAndPrice, mappingResourceElements,
                times, timesPerUnit, serviceCode);

        // Flavor services may have their elements converted to bill elements first; see
        // getBillElements.
        Map<String, Number> billElements = getBillElements(serviceCode, mappingServiceAndPrice, mappingResourceElements);

        // With no elements or no prices the result is zero and only an error is logged.
        if (billElements.isEmpty() || mappingServiceAndPrice.isEmpty()) {
            logger.error("getTotalPrice - error: element map empty and/or unitPrices map empty.");
            return BigDecimal.ZERO;
        }

        logger.debug("______getTotalPrice(): times = {}, timesPerUnit = {}", times, timesPerUnit);

        BigDecimal total = BigDecimal.ZERO;
        // For the "ip" service with "bd" or "rt" elements, each element's amount, truncated to an
        // int, costs the "bd" price up to 5, and above 5 the "bd" price plus the "rt" price per
        // extra unit: bd 10, rt 2 and amount 8 give 10 + 2 × 3 = 16. Every element in the map is
        // priced this way, not only those two.
        if (serviceCode.equals("ip") && (billElements.containsKey("bd") || billElements.containsKey("rt"))) {
            int baseNumber = 5;
            for (String alias : billElements.keySet()) {
                int elementNumber = billElements.get(alias).intValue();
                if (elementNumber <= baseNumber) {
                    BigDecimal elementPrice = mappingServiceAndPrice.get("bd");
                    total = total.add(elementPrice);
                } else {
                    BigDecimal elementPriceBD = mappingServiceAndPrice.get("bd");
                    BigDecimal diff = BigDecimal.valueOf(elementNumber - baseNumber);
                    BigDecimal elementPriceRT = mappingServiceAndPrice.get("rt").multiply(diff);
                    total = total.add(elementPriceBD).add(elementPriceRT);
                }
            }
        } else {
            total = getTotalPriceTimeless(mappingServiceAndPrice, billElements, serviceCode);
        }

        // 一个单元的价格乘以总时长
        if (times != 1L) {
            total = total.multiply(BigDecimal.valueOf(times));
        }

        if (timesPerUnit != 1L) {
            total = total.divide(BigDecimal.valueOf(timesPerUnit), 8, RoundingMode.HALF_UP);
        }

        BigDecimal result = BigDecimal.ZERO;
        result = total.setScale(4, RoundingMode.HALF_UP);

        logger.info("getTotalPrice - end, result:{}", result);

        return result;
    }

    /**
     * 与时间无关的元素价格
     * @param unitPrices
     * @param elements
     */
    private BigDecimal getTotalPriceTimeless(Map<String, BigDecimal> unitPrices, Map<String, Number> elements, String serviceCode) {

        BigDecimal total = BigDecimal.ZERO;
        // Names already priced are collected so that the partner of a ".1"/".2" pair is not priced
        // a second time when the loop reaches it.
        List<String> useless = new ArrayList<>();//charged elements

        for (String alias : elements.keySet()) {

            logger.debug("____ handling " + alias);

            if (useless.contains(alias)) {
                logger.debug("____ " + alias + " found in 'useless'; skipped.");
                continue;
            }

            // A pair such as cpu.1 and cpu.2 gives the lower and upper values of a tiered range
            // for cpu; when either half is missing the pair is logged and skipped.
            if (alias.endsWith(".1") || alias.endsWith(".2")) {//tiered pricing

                String alias0 = alias.substring(0, alias.length() - 2); //alias0 = alias-".1"[-".2"]
                String alias1 = alias0 + ".1";
                String alias2 = alias0 + ".2";

                logger.debug("____ alias0: " + alias0 + ", alias1: " + alias1 + ", alias2: " + alias2);

                useless.add(alias1);
                useless.add(alias2);

                Number v1 = elements.get(alias1);
                Number v2 = elements.get(alias2);

                if (v1 == null) {
                    logger.error("WRONG: '{}' given but '{}' not given. ignored.", v2, v1);
                    continue;
                }

                if (v2 == null) {
                    logger.error("WRONG: '{}' given but '{}' not given. ignored.", v1, v2);
                    continue;
                }
                // tiered pricing
                BigDecimal ep = calculateTiered(unitPrices, alias0, new BigDecimal(String.valueOf(v1)), new BigDecimal(String.valueOf(v2)));
                total = total.add(ep);

            } else {
                useless.add(alias);

                // A plain element is priced by the first rule that applies: an exact unit price
                // times the amount, else tiered prices keyed "name.<number>", else range prices
                // keyed "name~<number>"; with none it is logged and adds nothing.
                BigDecimal price = unitPrices.get(alias);
                // The amount goes through String.valueOf so a double such as 0.1 becomes exactly
                // 0.1 rather than its binary expansion.
                BigDecimal amount = new BigDecimal(String.valueOf(elements.get(alias)));

                if (price != null) { //regular pricing
                    BigDecimal ep = price.multiply(amount);
                    total = total.add(ep);
                } else if (isTieredPricing(alias, unitPrices)) { // tiered
                    BigDecimal ep = calculateTiered(unitPrices, alias, amount, null);
                    total = total.add(ep);
                } else if (isRangePricing(alias, unitPrices)) { //range pricing
                    BigDecimal ep = calculateRange(unitPrices, alias, amount);
                    total = total.add(ep);
                } else {
                    logger.error("getTotalPriceTimeless - error, unitPrice not defined for '{}'. ignored.",
                            alias);
                }
            }
        }

        return total;
    }

    /**
     * Tiered pricing exists when some price key is the element name, a dot and a suffix
     * CommonUtils.isNumeric accepts, such as cpu.4.
     */
    private boolean isTieredPricing(String alias0, Map<String, BigDecimal> unitPrices) {

        String prefix = alias0.concat(".");
        int offset = prefix.length();

        for (String alias : unitPrices.keySet()) {
            if (alias.startsWith(prefix) && CommonUtils.isNumeric(alias.substring(offset)))
                return true;
        }

        return false;
    }

    // 查询表中是否包含区间定价
    private boolean isRangePricing(String elementKey, Map<String, BigDecimal> unitPrices) {
        // Range pricing is recognised the same way with a tilde instead of a dot, such as cpu~8.
        String prefix = elementKey.concat("~");
        int offset = prefix.length();

        for (String priceElementKey : unitPrices.keySet()) {
            if (priceElementKey.startsWith(prefix) && CommonUtils.isNumeric(priceElementKey.substring(offset)))
                return true;
        }

        return false;
    }

    /**
     * 区间定价
     * @param unitPrices 计费规则
     * @param element 元素（如cpu）
     * @param value
     * @return 总价
     */
    private BigDecimal calculateRange(Map<String, BigDecimal> unitPrices, String element, BigDecimal value) {
        BigDecimal totalPrice = BigDecimal.ZERO;
        // compareTo returns only -1, 0 or 1, so ">= 1" means the value must be positive; null,
        // zero or negative values cost nothing.
        if (value != null && value.compareTo(BigDecimal.ZERO) >= 1) {
            String rangePrefix;
            String rangeKey;
            String rangeRightLimitStr;
            BigDecimal rangeRightLimit;
            BigDecimal price;
            BigDecimal rangePrice;

            //规则Map<区间右端点,价格>排序
            Map<BigDecimal, BigDecimal> sortedRangeRightLimitAndPriceMap = new TreeMap<>();
            for (Map.Entry<String, BigDecimal> item : unitPrices.entrySet()) {
                rangeKey = item.getKey();
                price = item.getValue();
                rangePrefix = element.concat("~");
                // Removing the "element~" prefix leaves just the right limit; keys of other
                // elements keep their prefix and fail StringUtils.isNumeric, which accepts digits
                // only, so a decimal limit such as 1.5 is skipped as well.
                rangeRightLimitStr = rangeKey.replace(rangePrefix, "");
                if (!StringUtils.isNumeric(rangeRightLimitStr))
                    continue;

                BigDecimal rightLimit = new BigDecimal(rangeRightLimitStr);
                sortedRangeRightLimitAndPriceMap.put(rightLimit, price);
            }

            // The TreeMap orders limits ascending, and the first limit at or above the value gives
            // a fixed price for the whole range: with cpu~4 = 10 and cpu~8 = 18, a value of 6
            // costs 18 and a value of 4 costs 10.
            for (Map.Entry<BigDecimal, BigDecimal> entry : sortedRangeRightLimitAndPriceMap.entrySet()) {
                rangeRightLimit = entry.getKey();
                rangePrice = entry.getValue();
                if (value.compareTo(rangeRightLimit) < 1) {//区间价格固定，totalPrice += rangePrice返回即可
                    totalPrice = totalPrice.add(rangePrice);
                    break;
                }
            }

            // If no limit reaches the value, totalPrice is still the BigDecimal.ZERO instance and
            // a BizException is thrown, e.g. for a value of 9 with limits 4 and 8.
            if (totalPrice == BigDecimal.ZERO) {//容错,value>最大区间右端点时抛出异常
                logger.error("element-" + element + ":" + value + ";couldn't find a price range");
                throw new BizException("element-" + element + ":" + value + ";couldn't find a price range");
            }

            return totalPrice.setScale(8, RoundingMode.HALF_UP);

        }
        return totalPrice;
    }


    /**
     * 梯级定价
     *
     * @param unitPrices 计费规则
     * @param element 元素（如cpu）
     * @param v1 梯级起始值
     * @param v2 梯级结束值
     * @return
     */
    private BigDecimal calculateTiered(Map<String, BigDecimal> unitPrices, String element, BigDecimal v1, BigDecimal v2) {

        logger.debug("unitPrices: {}", unitPrices.toString());

        // A single value v is read as the range 0..v, and a missing lower bound as 0.
        if (v1 == null && v2 != null) {
            v1 = BigDecimal.ZERO;
        } else if (v1 != null && v2 == null) {
            v2 = v1;
            v1 = BigDecimal.ZERO;
        }

        logger.debug("values: {}, {}", v1, v2);

        // An optional base price under "element.b" is added once, whatever the amount.
        String aliasBase = element + ".b"; //base price
        BigDecimal totalPrice = unitPrices.containsKey(aliasBase) ? unitPrices.get(aliasBase) : BigDecimal.ZERO;

        logger.debug("totalPrice init = {}", totalPrice);

        List<BigDecimal> lstTiers = new ArrayList<>();
        Map<BigDecimal, BigDecimal> xPrices = new HashMap<>();
        String aliasDot = element + ".";

        for (String alias : unitPrices.keySet()) {

            // Every key "element.<digits>" defines a threshold with its price, which applies from
            // that threshold up to the next one.
            if (alias.startsWith(aliasDot)) {
                String strTv = alias.replace(aliasDot, "");
                if (!StringUtils.isNumeric(strTv)){
                    continue;
                }

                logger.debug("strTv = " + strTv);
                BigDecimal bigTv = new BigDecimal(strTv);

                lstTiers.add(new BigDecimal(strTv));
                xPrices.put(bigTv, unitPrices.get(alias));
            }
        }

        if (lstTiers.isEmpty()) {
            logger.error("calculateTiered(): tiered unit price not defined for '{}': unitPrices: '{}'. ignored.",
                    element, unitPrices);
            return BigDecimal.ZERO;
        }
        logger.debug(" tiers:        {}", lstTiers.toString());

        // A zero threshold priced at zero is added when absent, so amounts below the lowest
        // defined threshold are free.
        if (!lstTiers.contains(BigDecimal.ZERO)) {// ensure 0 in xPrices
            lstTiers.add(BigDecimal.ZERO);
            xPrices.put(BigDecimal.ZERO, BigDecimal.ZERO);
        }

        Collections.sort(lstTiers);

        BigDecimal[] tiers = new BigDecimal[lstTiers.size()];
        tiers = lstTiers.toArray(tiers);
        logger.debug(" tiers sorted: " + lstTiers.toString());
        logger.debug(" tiers array : " + Arrays.toString(tiers));
        logger.debug(" xPrices:      " + xPrices.toString());

        // The math string only records the computation for the debug log.
        String math = totalPrice.toString();

        int i;
        // Walking the sorted thresholds, each one above v1 charges the previous threshold's price
        // for the part up to v2 or that threshold, whichever comes first, and moves v1 up. With
        // cpu.0 = 1, cpu.4 = 0.8 and the range 0..6, this charges 1 × 4 and the loop runs out.
        for (i = 1; i < tiers.length; i++) {
            if (v1.compareTo(tiers[i]) < 0) {
                BigDecimal p = xPrices.get(tiers[i - 1]);
                if (v2.compareTo(tiers[i]) <= 0) {
                    totalPrice = totalPrice.add(p.multiply(v2.subtract(v1)));
                    math += (" + " + p.toString() + " * (" + v2.toString() + " - " + v1.toString() + ")");
                    break;
                } else {
                    totalPrice = totalPrice.add(p.multiply(tiers[i].subtract(v1)));
                    math += (" + " + p.toString() + " * (" + tiers[i].toString() + " - " + v1.toString() + ")");
                    v1 = tiers[i];
                }
            }
        }

        // Running past the end means v2 lies beyond the last threshold, charged at that
        // threshold's price: 0.8 × (6 − 4) = 1.6, giving 5.6 plus any base price.
        if (i >= tiers.length) {// v2 > last tier
            BigDecimal p = xPrices.get(tiers[tiers.length - 1]);
            totalPrice = totalPrice.add(p.multiply(v2.subtract(v1)));
            math += (" + " + p.toString() + " * (" + v2.toString() + " - " + v1.toString() + ")");
        }

        logger.debug("math: {}", math);
        logger.debug("result: {}", totalPrice);

        return totalPrice.setScale(8, RoundingMode.HALF_UP);
    }

    /**
     * 获取最新的账单
     *
     * @return 账单，如果不存在则为null
     */
    @Override
    public Bill getNewestBill(String appCode, String serviceCode,
        String resourceId, String pin) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appCode", appCode);
        params.put("serviceCode", serviceCode);
        params.put("resourceId", resourceId);
        params.put("pin", pin);
        // One bill sorted on create_time is requested; the sort direction is left to the mapper,
        // and null is returned when none matches.
        params.put("offset", 0);
        params.put("count", 1);
        params.put("sortColumn", "create_time");
        List<Bill> bills = billMapper.getBills(params);
        return bills.size() > 0? bills.get(0) : null;
    }

    @Override
    public List<Bill> getBills(Map<String, Object> params) {
        return billMapper.getBills(params);
    }

    @Override
    public List<Bill> getBillsToUC(Map<String, Object> params) {
        return billMapper.getBillsToUC(params);
    }

    @Override
    public List<Bill> getBills2(Map<String, Object> params) {
        return billMapper.getBills2(params);
    }

    @Override
    public List<Bill> getBillsByFilter(Map<String, Object> params){
        return billMapper.getBillsByFilter(params);
    }

    @Override
    public int getBillsCountByFilter(Map<String, Object> params){
        return billMapper.getBillsCountByFilter(params);
    }

    @Override
    public int getBillCount2(Map<String, Object> params) {
        return billMapper.getCount2(params);
    }

    @Override
    public int getBillCount(Map<String, Object> params) {
        return billMapper.getCount(params);
    }

    @Override
    public int getBillCountToUC(Map<String, Object> params) {
        return billMapper.getCountToUC(params);
    }

    @Override
    public Bill getBill(long id, String pin) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("id", id);
        // The pin is passed along with the id as a second filter for the lookup.
        params.put("pin", pin);
        return billMapper.getBill(params);
    }

    /**
     * 按结算日期，分组聚合用户账单的payFee
     *
     * @return map<servicecode, sum(pay_fee)>
     */
    @Override
    public Map<String, BigDecimal> getServiceCount(String pin, Date settlementTime) {

        logger.info("getServiceCount - begin, pin:{}, settlementTime:{}", pin, settlementTime);

        Map<String, Object> params = new HashMap<>(2);
        params.put("pin", pin);
        // The window is the whole calendar day of settlementTime, from CommonUtils.beginTime to
        // CommonUtils.endTime.
        params.put("settlementTimeStart", CommonUtils.beginTime(settlementTime));
        params.put("settlementTimeEnd", CommonUtils.endTime(settlementTime));
        List<Bill> bills = billMapper.getBills(params);
        Map<String, BigDecimal> grouped = new HashMap<>();

        // Pay fees are summed per service code; with no bills the map comes back empty.
        for (Bill bill : bills) {

            if (grouped.containsKey(bill.getServiceCode())) {
                BigDecimal current = grouped.get(bill.getServiceCode());
                current = bill.getPayFee().add(current);
                grouped.put(bill.getServiceCode(), current);
            } else {
                grouped.put(bill.getServiceCode(), bill.getPayFee());
            }
        }

        logger.info("getServiceCount - end, result:{}", grouped);

        return grouped;
    }

    /**
     * 获取欠费数据
     *
     * @return 欠费用户名列表
     */
    @Override
    public List<String> getAllName4Arrearage() {
        return billMapper.getBills4Arrearage();
    }

    @Override
    public List<Bill> getEbsBills(Date begin,Date end) {
        Map<String,Object> params = new HashMap<String,Object>();
        params.put("begin",begin);
        params.put("end",end);
        return  billMapper.getEbsBills(params);
    }

    /**
     * 获取订单的折扣
     * @param pin .
     * @param appCode .
     * @param serviceCode .
     * @param orderType
     * @return 折扣，如果未获取到折扣则返回Discount.None()
     */
    @Override
    public Discount getDiscount(String pin, String appCode, String serviceCode, int orderType, String region) {
        logger.info("getDiscount params, pin=>{}, appCode=>{}, serviceCode=>{}, orderType=>{}, region=>{}", pin, appCode, serviceCode, orderType, region);
        try{
            DiscountInfoReqVo params = new DiscountInfoReqVo();
            params.setPin(pin);
            params.setAppCode(appCode);
            params.setServiceCode(serviceCode);
            params.setOrderType(CommonUtils.billingOrderType2UCEnum(orderType));
            // Package orders also send a billing period, the month count from
            // CommonUtils.calculateBillingByMonths.
            if(params.getOrderType().getIndex() == OrderTypeEnum.PACKAGE.getIndex()){
                params.setBillPeriod(CommonUtils.calculateBillingByMonths(orderType));
            }
            params.setRegion(region);

            logger.info("getMinDiscount start params=>{}",params.toString());
            BaseResponseVo<DiscountInfoResVo> d = billingApi.getMinDiscount(params);
            logger.info("getMinDiscount end result=>{}",d.toString());
            // Only a successful response with data yields a discount, its value cut to an int by
            // intValue(). Any exception is logged and, like an empty answer, ends in
            // Discount.None(), so billing continues without a discount.
            if(d.isSuccess() &&  d.getData() != null){
                logger.info("getMinDiscount data id=>{}, discount=>{}",d.getData().getId(),d.getData().getDiscount());
               return new Discount(d.getData().getId().longValue(), d.getData().getDiscount().intValue());
            }
        }catch (Exception ex){
            logger.error("getDiscount error: pin=>{}, appCode=>{}, serviceCode=>{}, orderType=>{}, region=>{}",pin, appCode, serviceCode, orderType, region,ex);
        }
        return Discount.None();
    }



    @Override
    public Bill getLastBill(long orderId) {
        return billMapper.getLastBill(orderId);
    }

    @Override
    public Bill getLastBillByGuid(String guid){
        return billMapper.getLastBillByGuid(guid);
    }

    /**
     * 从账单表计算某段时间内某个资源的总费用
     * @param pin 用户名
     * @param serviceCode 资源名（服务类型名）
     * @param startTime 起始时间
     * @param endTime 结束时间
     * @return vo
     */
    @Override
    public DailyBillInfoVo dailyBillInfo(String pin, String serviceCode, Date startTime, Date endTime) {
        logger.info("dailyBillInfo - begin, pin:{}, serviceCode:{}, startTime:{}, endTime:{}", pin, serviceCode, startTime, endTime);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        params.put("serviceCode", serviceCode);
        params.put("pin", pin);
        DailyBillInfo info = billMapper.dailyBillInfo(params);
        DailyBillInfoVo vo = new DailyBillInfoVo();
        // With no row the caller gets an empty vo rather than null; BeanUtils.copyProperties
        // copies the properties whose names and types match.
        if (null != info) {
            BeanUtils.copyProperties(info, vo);
        }
        logger.info("dailyBillInfo - end, vo:{}", vo);
        return vo;
    }

    /**
     * 从账单表计算某段时间内某个资源的总费用
     * @param condition 统计用的条件
     * @return vo
     */
    @Override
    public DailyBillInfoVo dailyBillInfo2UC(BillCountCondition condition) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Business start and end go in as startTime and endTime, while the condition's bill start
        // and end bound the settlement time.
        params.put("startTime", condition.getBizStartTime());
        params.put("endTime", condition.getBizEndTime());
        params.put("serviceCode", condition.getServiceCode());
        params.put("pin", condition.getPin());
        params.put("settlementTimeStart", condition.getBillStart());
        params.put("settlementTimeEnd", condition.getBillEnd());
        DailyBillInfo info = billMapper.dailyBillInfo(params);
        DailyBillInfoVo vo = new DailyBillInfoVo();
        if (null != info) {
            BeanUtils.copyProperties(info, vo);
        }
        return vo;
    }

    /**
     * 根据用户获取用户的当前欠费金额
     *
     * @param pin 用户名
     * @return 欠费金额，如果不存在则为0
     */
    @Override
    public BigDecimal getOutstandingFeeByPin(String pin) {
        BigDecimal result = billMapper.getOutstandingFeeByPin(pin);
        // A null from the mapper is returned as zero.
        return result == null ? BigDecimal.ZERO : result;
    }

    /**
     * 生成修改订单(退款)的账单
     *
     * @param cp             当前订单1
     * @param order          待修改订单2
     * @param price          新增价款
     * @param totalPrice     新订单价款
     * @return 生成的账单唯一编码
     */
    @Override
    public long generateUpdateBill(Order cp, Order order,
                                   BigDecimal price, BigDecimal totalPrice) {

        logger.info("generateUpdateBill - begin, cp:{}, order:{}, price:{}, totalPrice:{}", cp, order, price, totalPrice);

        BigDecimal balancePay = BigDecimal.ZERO;
        BigDecimal disPay = BigDecimal.ZERO;
        BigDecimal couponPay = BigDecimal.ZERO;

        long billId = -1L;
        try {
            // A negative new total marks the bill as status 4 and skips deduction; otherwise it
            // starts at 2 like other unpaid bills.
            int billStatus = 2;
            if (totalPrice.compareTo(BigDecimal.ZERO) < 0) {
                billStatus = 4;
            }

            logger.info("--------------------->order id:{} price:{}", order.getId(), price);
            Date now = new Date();
            Bill bill = new Bill();
            bill.setOrderId(order.getId());
            bill.setOrderMid(order.getOrderMid());
            bill.setOpType(Constant.BILL_OP_TYPE_OLD_DATA);
            bill.setPin(order.getPin());
            bill.setResourceId(order.getResourceId());
            bill.setAppCode(order.getAppCode());
            bill.setServiceCode(order.getServiceCode());
            // The bill records price, the added amount, as its fee, while the deduction below
            // charges totalPrice.
            bill.setBillFee(price);
            bill.setBillFee2(price.setScale(2, RoundingMode.HALF_UP));
            bill.setActualFee(price);
            bill.setPayFee(balancePay);
            bill.setCouponFee(couponPay);
            bill.setDisFee(disPay);
            bill.setStatus(billStatus);
            bill.setCreateTime(now);
            bill.setUpdateTime(now);
            bill.setSettlementTime(new Date());
            bill.setBillStart(order.getStartTime());
            bill.setBillEnd(order.getEndTime());
            // The discount is copied from the current order cp, not from the order being changed.
            Discount discount = new Discount(cp.getDiscountId(), cp.getDiscountValue());
            bill.setDiscountId(discount.discountId);
            bill.setDiscountValue(BigDecimal.valueOf(discount.discountValue));
            try {
                billMapper.add(bill);
                billId = bill.getId();
            } catch (Exception e) {
                logger.error("generateBill(): 生成新(初始)bill记录失败: orderid={}", order.getId(), e);
                throw new RemoteException("add initial bill error");
            }

            // Only status-2 bills are deducted; a failed deduction leaves the row at status 2
            // without raising an error.
            if (billStatus == 2) {
                BaseResponseVo<PaymentResVo> resVoBaseResponseVo = this.discountedPrice(order.getPin(), order.getAppCode(),
                    order.getServiceCode(), totalPrice.setScale(2, RoundingMode.HALF_UP),
                    order.getOrderType(), order.getGuid(), String.valueOf(billId));

                logger.info("resVoBaseResponseVo {},{},{}", order.getId(),
                    resVoBaseResponseVo.isSuccess(), resVoBaseResponseVo.getErrorCode());
                if (resVoBaseResponseVo.isSuccess()) {
                    // Discount fee = price rounded to cents − balance − coupon, e.g. 5.00 − 4.00 −
                    // 0.50 = 0.50, kept at four decimals.
                    disPay = price.setScale(2, RoundingMode.HALF_UP)
                        .subtract(resVoBaseResponseVo.getData().getBalancePay())
                        .subtract(resVoBaseResponseVo.getData().getCouponPay())
                        .setScale(4, RoundingMode.HALF_UP);
                    Map<String, Object> closeBill = new HashMap<>();
                    closeBill.put("id", billId);
                    closeBill.put("status", 1);
                    closeBill.put("payFee", resVoBaseResponseVo.getData().getBalancePay());
                    closeBill.put("disFee", disPay);
                    closeBill.put("couponFee", resVoBaseResponseVo.getData().getCouponPay());
                    closeBill.put("discountId", discount.discountId);
                    closeBill.put("discountValue", discount.discountValue);
                    if (resVoBaseResponseVo.getData().getBalancePay().compareTo(BigDecimal.ZERO) != 0 && !isWhiteListUser(bill.getPin())) {
                        closeBill.put("ebs", 1);
                    }
                    billMapper.update(closeBill);
                    logger.info("generateBill(): 扣费成功，更新bill记录成功: orderId={}, billId={}, discount:{}",
                        order.getId(), billId, discount);
                    logger.info("record ebs bill bill id:{}", billId);
                    bill.setPayFee(resVoBaseResponseVo.getData().getBalancePay());

                    String serviceCode = order.getServiceCode();
                    // Services other than storage and CDN, compared case-insensitively, that are
                    // not config-billed split the payment over the months from now to the order's
                    // end; the rest get one EBS row dated at the update time.
                    if (!serviceCode.equalsIgnoreCase("storage")
                        && !serviceCode.equalsIgnoreCase("CDN")
                        && !CommonUtils.isBillingByConfig(order.getOrderType())) {
                        recordUpdateMonthBill(1, order, bill, new Date(), order.getEndTime());
                    } else {
                        recordEbsBill(1, order, bill, bill.getPayFee(), bill.getUpdateTime());
                    }
                }
            }
            billId = bill.getId();

        } catch (Exception e) {
            // Every failure inside, including the insert's own RemoteException, is rethrown as a
            // new RemoteException with the message "discountedPrice error".
            logger.error("discountedPrice remote interface error:billGuid is {},orderid is{}", String.valueOf(billId), order.getId(), e);
            throw new RemoteException("discountedPrice error");
        }

        logger.info("generateUpdateBill - end, billId:{}", billId);

        return billId;
    }


    /**
     * 根据资源查询最早的欠费账单
     */
    @Override
    public Bill getEarliestBillInArrearByResource(String appCode, String serviceCode, String resourceId) {
        // The lookup filters by resource, app code and service code but not by pin.
        Map<String, Object> m = new HashMap<>();
        m.put("resourceId", resourceId);
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        return billMapper.getEarliestBillInArrear(m);
    }

    /**
     * 根据资源查询最新的欠费账单
     */
    @Override
    public Bill getLatestBillInArrearByResource(String appCode, String serviceCode, String resourceId) {
        Map<String, Object> m = new HashMap<>();
        m.put("resourceId", resourceId);
        m.put("appCode", appCode);
        m.put("serviceCode", serviceCode);
        return billMapper.getLatestBillInArrear(m);
    }

    /**
     * 订单退款
     *
     * @param order 订单
     * @param settlementDate 结息日，若为null，则使用当前时间
     * @param refundFee 退款金额
     * @param command 订单的操作命令，ORDER_OP
     * @return
     */
    @Override
    @Transactional
    public long generateRefundBill(Order order, Date settlementDate,
                                   BigDecimal refundFee, String command) {

        logger.info("generateRefundBill - begin, order:{}, settlementDate:{}, refundFee:{}, command:{}",
            order, settlementDate, refundFee, command);

        // Guava's checkArgument throws IllegalArgumentException with the given message when the
        // condition is false.
        Preconditions.checkArgument(order != null, "generateRefundBill():order can't be null");
        Preconditions.checkArgument(order.getId() != 0,
            "generateRefundBill():order id can't be 0");

        if (settlementDate == null)
            settlementDate = new Date();

        // The refund bill covers the settlement date to the order's end, stores refundFee as given
        // in each amount column, gets status 4 and is not deducted; its create, update and
        // settlement times all equal the settlement date.
        Date billStartTime = settlementDate;
        Date billEndTime = order.getEndTime();
        Bill bill = new Bill();
        bill.setOrderId(order.getId());
        bill.setOrderMid(order.getOrderMid());
        bill.setOpType(Constant.BILL_OP_TYPE_END_BILL);
        bill.setPin(order.getPin());
        bill.setResourceId(order.getResourceId());
        bill.setAppCode(order.getAppCode());
        bill.setServiceCode(order.getServiceCode());
        bill.setBillFee(refundFee);
        bill.setBillFee2(refundFee.setScale(2, RoundingMode.HALF_UP));
        bill.setActualFee(refundFee);
        bill.setPayFee(BigDecimal.ZERO);
        bill.setCouponFee(BigDecimal.ZERO);
        bill.setDisFee(BigDecimal.ZERO);
        bill.setStatus(4);
        bill.setCreateTime(settlementDate);
        bill.setUpdateTime(settlementDate);
        bill.setSettlementTime(settlementDate);
        bill.setBillStart(billStartTime);
        bill.setBillEnd(billEndTime);

        long billId = 0;

        try {
            // The id read back from the bill after insertSelective is what the method returns.
            billMapper.insertSelective(bill);
            billId = bill.getId();
        } catch (Exception e) {
            logger.error("generateRefundBill - error, order:{}, e:{}", order, e);
            throw new RemoteException("add refund bill error");
        }

        logger.info("generateRefundBill - end, result:{}", bill);

        return billId;
    }

    @Override
    public Bill getRefundBill(long orderId) {
        Map<String, Object> params = new HashMap<>();
        // The first status-4 bill of the order is returned, in whatever order the mapper yields,
        // or null when there is none.
        params.put("orderId", orderId);
        params.put("status", 4);
        List<Bill> bills = billMapper.getBills(params);
        if (bills == null || bills.size() == 0) {
            return null;
        } else {
            return bills.get(0);
        }
    }

    @Override
    public void calculateAndSetTotalFee(List<Order> orderList,
        Map<String, HashMap<String, BigDecimal>> servicePriceSnapshot) {
        logger.info("calculateAndSetTotalFee - begin,orderList:{},servicePriceSnapshot:{}",
            orderList,servicePriceSnapshot);

        for(Order order : orderList) {
            String appCode = order.getAppCode();
            String serviceCode = order.getServiceCode();

            Map<String, Date> billTimeBucket = new HashMap<String, Date>();
            // Month-billed orders span from their start to that many months later; others are
            // priced over the calendar day of their start, with both ends overwritten by beginTime
            // and endTime.
            billTimeBucket.put("startTime", order.getStartTime());//汇总总费用表时 订单所有都汇总
            // Month types collapse to ORDER_TYPE_MONTHS only in the price-snapshot key; the
            // duration below still uses the full type.
            int orderTypeShort = CommonUtils.isBillingByMonths(order.getOrderType()) ?
                    Constant.ORDER_TYPE_MONTHS : order.getOrderType();//季包和 月包 无法区分
            if (CommonUtils.isBillingByMonths(order.getOrderType())) {
                Date endTime = CommonUtils.datePlusMonths(order.getStartTime(), CommonUtils.calculateBillingByMonths(order.getOrderType()));
                billTimeBucket.put("endTime", endTime);
            } else {
                billTimeBucket.put("startTime",CommonUtils.beginTime(order.getStartTime()));
                billTimeBucket.put("endTime",CommonUtils.endTime(order.getStartTime()));
            }

            // 获取所有的配额参数
            Map<String, Number> mapFormulas = JSON.parseObject(order.getFormula(), HashMap.class);

            //订单计费时的付费时间段
            int timeUnit = mapFormulas.containsKey("timeUnit") ? mapFormulas.remove("timeUnit").intValue() : Constant.TIME_UNIT_SECOND;
            // As in calculateTimedPriceForOrder, timeUnit was removed from the formula first, but
            // here the formula is read from getFormula.
            BillingTimePairs timePairs = calculateBillTimeBucket(order.getOrderType(), billTimeBucket, timeUnit);
            logger.debug("______timePairs: {}", timePairs);
            StringBuilder sb = new StringBuilder();
            // The lookup key is appCode, serviceCode, the collapsed order type, region and network
            // operator joined with hyphens.
            sb.append(appCode).append("-")
                .append(serviceCode).append("-")
                .append(orderTypeShort).append("-")
                .append(order.getRegion()).append("-")
                .append(order.getNetworkOperator());

            Map<String, BigDecimal> mappingServiceAndPrice = servicePriceSnapshot.get(sb.toString());
            // A missing price set aborts with code 501; orders handled earlier in the loop keep
            // the totals already written onto them.
            if (mappingServiceAndPrice == null) {
                throw new BizException(501,"获取不到对应的价格信息");
            }
            BigDecimal totalPrice = getTotalPrice(mappingServiceAndPrice,
                mapFormulas, timePairs.getTimes(), timePairs.getTimesPerUnit(), order.getServiceCode());

            // The total is rounded up to cents, so 12.3401 becomes 12.35.
            order.setTotalFee(totalPrice.setScale(2, RoundingMode.UP));

            //mappingServiceAndPrice = snapshot of each price - for modify price with future
            order.setPriceSnapshot(JSON.toJSONString(mappingServiceAndPrice));
        }
        logger.info("calculateAndSetTotalFee - end");
    }

    @Override
    public List<Bill> getLastBillByOrderIds(List<Long> orderIds,Integer billStatus) {
        return billMapper.getLastBillByOrderIds(orderIds,billStatus);
    }

    @Override
    @Transactional
    public void batchDeductFromUC4BillsAsync(List<Bill> billListWithId,
        Map<Long,Order> mappingIdAndOrder,
        int aeOp) {
        try {
            logger.info("batchDeductFromUC4BillsAsync - begin,bills:{},"
                + "mappingIdAndOrder:{},aeOp:{}",
                billListWithId, mappingIdAndOrder,aeOp);
            // Works on bills that already exist with ids: discounts are recomputed as for daily
            // bills, one billing-API call per order, and strategy 0 then deducts bill by bill.
            List<Order> orderList = new ArrayList<>(mappingIdAndOrder.values());

            //计算出折扣
            validateAndSetDiscount4BaseBill(orderList,billListWithId,2);

            List<Bill> billListWithIdAndDiscount = billListWithId;

            List<Bill> succeedBillList = new ArrayList<>();
            List<Order> failedOrder = new ArrayList<>();
            logger.info("批量扣款");
            batchDiscountFromUC(orderList,0,billListWithIdAndDiscount,
                succeedBillList,failedOrder);

            //deduction success
            if (succeedBillList != null && succeedBillList.size() > 0) {
                logger.info("扣款成功的，更新账单状态及写入EBS");
                updateBillAndEbs4PaySuccess(mappingIdAndOrder,succeedBillList);
            }
            //deduction failed
            if (failedOrder != null && failedOrder.size() > 0) {
                logger.info("扣款失败的的，触发欠费过期检查");
                updateAe4PayFailed(aeOp,failedOrder);
            }
        } catch (Exception e) {
            // Every exception is logged at info level and swallowed, so the caller receives no
            // signal of failure.
            logger.info("扣除尾款失败",e);
        }

        logger.info("batchDeductFromUC4BillsAsync - end");
    }

    @Override
    public Bill getFirstBill(String guid) {
        return billMapper.getFirstBill(guid);
    }

    @Override
    public List<Bill> getAllBillListByParametes(String pin, String appCode, String serviceCode,
            String resourceId) {
        logger.info("getAllBillListByParametes - begin,pin:{},appCode:{},serviceCode:{},resourceId:{}",
                        pin,
                        appCode,
                        serviceCode,
                        resourceId);
        List<Bill> result = null;
        Map<String, Object> params = new HashedMap();
        // Only non-empty arguments become filters, so empty arguments widen the query.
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
        try {
            // The count only decides a log message and the list is fetched regardless; a query
            // error leaves the result null rather than an empty list.
            Integer totals = billMapper.countAllBillListByParameters(params);
            if (totals < 1) {
                logger.info("BillService - getAllBillListByParametes no records found!");
            }
            result = billMapper.getAllBillListByParameters(params);
        } catch (Exception e) {
            logger.error("BillService - getAllBillListByParametes - error", e);
        }

        logger.info("BillService - getAllBillListByParametes - end,result:{}", result);
        return result;
    }

    @Override
    public boolean batchUpdateBillResourceId(List<Bill> updateBillList) {
        logger.info("BillService - batchUpdateBillResourceId - begin,updateBillList:{}",
                        updateBillList);
        Boolean result = false;
        // An empty list succeeds without touching the database; otherwise true is returned after
        // the batch update, and mapper errors propagate to the caller.
        if (updateBillList.size() < 1) {
            result = true;
            return result;
        }
        billMapper.batchUpdateResourceId(updateBillList);
        result = true;

        logger.info("BillService - batchUpdateBillResourceId - end,result:{}", result);
        return result;
    }

    /**
     * 判断用户是否为白名单用户
     *
     * @param pin
     * @return
     */
    private boolean isWhiteListUser(String pin) {
        // Asks the user center on every call; only a user group equal to 8 counts as whitelisted,
        // and a missing user or group does not.
        UserVo vo = userCenterService.getUser(pin);
        if(vo != null && vo.getUserGroup() != null && vo.getUserGroup() == 8){
            return true;
        }
        return false;
    }

    /**
     * 根据serviceCode返回对应的账单formula
     */
    private Map<String, Number> getBillElements(String serviceCode, Map<String, BigDecimal> priceSnapshotMap,
        Map<String, Number> resourceElements) {
        // Services without flavor support are priced on their resource elements as given.
        if(!CommonUtils.isServiceSupportFlavor(serviceCode)) {
            return resourceElements;
        }

        Map<String, Number> billElements = flavorService.convertResourceFormulaToBillFormula(
            "taltevik", serviceCode, resourceElements);
        // The converted elements are used only when CommonUtils.isMapContainAllKeys confirms the
        // price snapshot covers them; otherwise pricing falls back to the raw resource elements.
        boolean priceSnapshotContainsAllBillElementKeys = CommonUtils.isMapContainAllKeys(priceSnapshotMap,
            resourceElements.keySet(), billElements.keySet());
        return priceSnapshotContainsAllBillElementKeys ? billElements : resourceElements;
    }

    @Override
    public TotalFeeInfoVo getTotalFeeInfoByCondition(String pin, Date bizStartTime, Date bizEndTime, Date start, Date end, String appCode, String serviceCode) {
        TotalFeeInfo info = new TotalFeeInfo();
        Map<String, Object> params = new HashMap<>();
        params.put("pin", pin);
        params.put("bizStartTime", bizStartTime);
        params.put("bizEndTime", bizEndTime);
        params.put("settlementTimeStart", start);
        params.put("settlementTimeEnd", end);
        params.put("appCode", appCode);
        params.put("serviceCode",serviceCode);
        // The object created above is replaced by the mapper's result, and a null result by an
        // empty TotalFeeInfo.
        info = billMapper.getTotalFeeInfoByPin(params);
        if (info == null){
            info = new TotalFeeInfo();
        }
        // Arrear and update fees default to zero when the mapper returns null.
        BigDecimal arrearFee = billMapper.getArrearFeeByPin(params);
        BigDecimal updateFee = billMapper.getUpdateFeeByPin(params);
        if (arrearFee == null){
            arrearFee = BigDecimal.ZERO;
        }
        if (updateFee == null){
            updateFee = BigDecimal.ZERO;
        }
        info.setArrearFee(arrearFee);
        // Update fees are added to the discount fee, and the total is pay + coupon + arrear, e.g.
        // 80 + 5 + 15 = 100.
        info.setDisFee(info.getDisFee().add(updateFee));
        info.setTotalFee(info.getPayFee().add(info.getCouponFee()).add(info.getArrearFee()));
        TotalFeeInfoVo infoVo = new TotalFeeInfoVo();
        if (info != null) {
            BeanUtils.copyProperties(info, infoVo);
        }
        return infoVo;
    }

}
