// Stand-in for the user center (UserCenterApi, BillingApi and NoticeService of com.taltevik.uc); not the real client.
// Everything it answers comes from what it holds in memory; it starts empty.
package com.taltevik.uc.stub;

import com.taltevik.uc.beans.OrderTypeEnum;
import com.taltevik.uc.client.dictionary.NotifyBusinessTypeEnum;
import com.taltevik.uc.client.message.WebsiteMsgInfo;
import com.taltevik.uc.client.service.NoticeService;
import com.taltevik.uc.fs.BillingApi;
import com.taltevik.uc.fs.OccupiedProtocal;
import com.taltevik.uc.fs.OccupiedResultVo;
import com.taltevik.uc.fs.UserCenterApi;
import com.taltevik.uc.fs.UserVo;
import com.taltevik.uc.vo.BaseResponseVo;
import com.taltevik.uc.vo.BulkPaymentResVo;
import com.taltevik.uc.vo.DiscountInfoReqVo;
import com.taltevik.uc.vo.DiscountInfoResVo;
import com.taltevik.uc.vo.PaymentReqVo;
import com.taltevik.uc.vo.PaymentResVo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * 内存中的用户中心：用户、白名单、余额、预占款、折扣和已发送的通知
 *
 * 扣费从余额中扣除，可用金额 = 余额 - 其他订单的预占款；扣费的订单号与某预占款的 guid
 * （及 pin、appCode、serviceCode）相同时，该预占款随扣费一起释放。
 */
public class InMemoryUserCenter implements UserCenterApi, BillingApi, NoticeService {

    /** 余额不足 */
    public static final String ERROR_BALANCE_NOT_ENOUGH = "BALANCE_NOT_ENOUGH";

    /** 参数错误 */
    public static final String ERROR_INVALID_PARAM = "INVALID_PARAM";

    /** 逐条扣费：成功 */
    public static final int DEDUCT_STATUS_SUCCESS = 0;

    /** 逐条扣费：余额不足 */
    public static final int DEDUCT_STATUS_BALANCE_NOT_ENOUGH = 1;

    /** 逐条扣费：参数错误 */
    public static final int DEDUCT_STATUS_INVALID_PARAM = 2;

    /** 预占款：成功 */
    public static final int OCCUPIED_STATUS_SUCCESS = 1;

    /** 预占款：余额不足 */
    public static final int OCCUPIED_STATUS_BALANCE_NOT_ENOUGH = 2;

    /** 预占款：参数错误 */
    public static final int OCCUPIED_STATUS_INVALID_PARAM = 3;

    private final Map<String, UserVo> users = new HashMap<>();

    private final Set<String> whiteList = new HashSet<>();

    private final Map<String, BigDecimal> balances = new HashMap<>();

    /** key: [pin, appCode, serviceCode, guid] */
    private final Map<List<String>, BigDecimal> occupied = new LinkedHashMap<>();

    private final List<DiscountRule> discounts = new ArrayList<>();

    private final List<WebsiteMsgInfo> websiteNotices = new ArrayList<>();

    private final List<OutSiteNotice> outSiteNotices = new ArrayList<>();

    private long noticeSeq = 0;

    // ---------------------------------------------------------------- 数据准备与查询

    public synchronized void addUser(UserVo user) {
        if (user == null || user.getPin() == null) {
            throw new IllegalArgumentException("user and user.pin can not be null");
        }
        users.put(user.getPin(), user);
    }

    public synchronized void addToWhiteList(String pin) {
        whiteList.add(pin);
    }

    public synchronized void removeFromWhiteList(String pin) {
        whiteList.remove(pin);
    }

    public synchronized void setBalance(String pin, BigDecimal balance) {
        if (pin == null || balance == null) {
            throw new IllegalArgumentException("pin and balance can not be null");
        }
        balances.put(pin, balance);
    }

    /**
     * 充值，返回充值后的余额
     */
    public synchronized BigDecimal recharge(String pin, BigDecimal amount) {
        if (pin == null || amount == null) {
            throw new IllegalArgumentException("pin and amount can not be null");
        }
        BigDecimal balance = getBalance(pin).add(amount);
        balances.put(pin, balance);
        return balance;
    }

    public synchronized BigDecimal getBalance(String pin) {
        BigDecimal balance = balances.get(pin);
        return balance == null ? BigDecimal.ZERO : balance;
    }

    /**
     * 某用户所有预占款之和
     */
    public synchronized BigDecimal getOccupied(String pin) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<List<String>, BigDecimal> entry : occupied.entrySet()) {
            if (Objects.equals(entry.getKey().get(0), pin)) {
                total = total.add(entry.getValue());
            }
        }
        return total;
    }

    /**
     * 加一条折扣。appliesTo 中为 null 的字段匹配任意值；查询时取匹配的折扣中最低的一条。
     */
    public synchronized void addDiscount(DiscountInfoReqVo appliesTo, long id, BigDecimal discount) {
        if (appliesTo == null || discount == null) {
            throw new IllegalArgumentException("appliesTo and discount can not be null");
        }
        DiscountRule rule = new DiscountRule();
        rule.pin = appliesTo.getPin();
        rule.appCode = appliesTo.getAppCode();
        rule.serviceCode = appliesTo.getServiceCode();
        rule.orderType = appliesTo.getOrderType();
        rule.billPeriod = appliesTo.getBillPeriod();
        rule.region = appliesTo.getRegion();
        rule.id = id;
        rule.discount = discount;
        discounts.add(rule);
    }

    /**
     * 已发送的站内信，按发送顺序
     */
    public synchronized List<WebsiteMsgInfo> getWebsiteNotices() {
        return new ArrayList<>(websiteNotices);
    }

    /**
     * 已发送的邮件/短信通知，按发送顺序
     */
    public synchronized List<OutSiteNotice> getOutSiteNotices() {
        return new ArrayList<>(outSiteNotices);
    }

    // ---------------------------------------------------------------- UserCenterApi

    @Override
    public synchronized BaseResponseVo<Boolean> isInWhiteList(String pin) {
        if (isBlank(pin)) {
            return failure(ERROR_INVALID_PARAM, "pin can not be empty");
        }
        return success(whiteList.contains(pin));
    }

    @Override
    public synchronized UserVo getUser(String pin) {
        return users.get(pin);
    }

    @Override
    public synchronized OccupiedResultVo batchPreOccupied(List<OccupiedProtocal> protocals) {
        if (protocals == null || protocals.isEmpty()) {
            return occupiedResult(OCCUPIED_STATUS_INVALID_PARAM, "protocals can not be empty");
        }
        // 每个用户：原有预占款 - 本批要替换的预占款 + 本批金额
        Map<List<String>, BigDecimal> batch = new LinkedHashMap<>();
        for (OccupiedProtocal item : protocals) {
            if (item == null || isBlank(item.getPin()) || isBlank(item.getGuid()) || item.getAmount() == null
                    || item.getAmount().signum() < 0) {
                return occupiedResult(OCCUPIED_STATUS_INVALID_PARAM, "invalid protocal: " + item);
            }
            List<String> key = occupiedKey(item.getPin(), item.getAppCode(), item.getServiceCode(), item.getGuid());
            BigDecimal prev = batch.get(key);
            batch.put(key, prev == null ? item.getAmount() : prev.add(item.getAmount()));
        }
        Map<String, BigDecimal> heldAfter = new HashMap<>();
        for (Map.Entry<List<String>, BigDecimal> entry : batch.entrySet()) {
            String pin = entry.getKey().get(0);
            if (!heldAfter.containsKey(pin)) {
                heldAfter.put(pin, getOccupied(pin));
            }
            BigDecimal old = occupied.get(entry.getKey());
            BigDecimal held = heldAfter.get(pin).add(entry.getValue());
            if (old != null) {
                held = held.subtract(old);
            }
            heldAfter.put(pin, held);
        }
        for (Map.Entry<String, BigDecimal> entry : heldAfter.entrySet()) {
            if (entry.getValue().compareTo(getBalance(entry.getKey())) > 0) {
                return occupiedResult(OCCUPIED_STATUS_BALANCE_NOT_ENOUGH,
                        "balance not enough, pin: " + entry.getKey());
            }
        }
        occupied.putAll(batch);
        return occupiedResult(OCCUPIED_STATUS_SUCCESS, "success");
    }

    /**
     * 释放预占款；没有该预占款时返回 false
     */
    @Override
    public synchronized boolean discardOccupied(String guid, String appCode, String serviceCode, String pin) {
        return occupied.remove(occupiedKey(pin, appCode, serviceCode, guid)) != null;
    }

    // ---------------------------------------------------------------- BillingApi

    @Override
    public synchronized BaseResponseVo<PaymentResVo> deductionFee(PaymentReqVo paymentReqVo) {
        String invalid = checkPayment(paymentReqVo);
        if (invalid != null) {
            return failure(ERROR_INVALID_PARAM, invalid);
        }
        if (!covered(paymentReqVo, BigDecimal.ZERO)) {
            return failure(ERROR_BALANCE_NOT_ENOUGH, "balance not enough, pin: " + paymentReqVo.getPin());
        }
        return success(deduct(paymentReqVo));
    }

    @Override
    public synchronized BaseResponseVo<List<PaymentResVo>> batchDeductionFee(List<PaymentReqVo> paymentReqVos) {
        if (paymentReqVos == null || paymentReqVos.isEmpty()) {
            return failure(ERROR_INVALID_PARAM, "paymentReqVos can not be empty");
        }
        for (PaymentReqVo item : paymentReqVos) {
            String invalid = checkPayment(item);
            if (invalid != null) {
                return failure(ERROR_INVALID_PARAM, invalid);
            }
        }
        // 全部够扣才扣：按顺序模拟，每个用户累计本批已扣的金额
        Map<String, BigDecimal> spent = new HashMap<>();
        Set<List<String>> released = new HashSet<>();
        for (PaymentReqVo item : paymentReqVos) {
            BigDecimal before = spent.containsKey(item.getPin()) ? spent.get(item.getPin()) : BigDecimal.ZERO;
            if (!covered(item, before, released)) {
                return failure(ERROR_BALANCE_NOT_ENOUGH, "balance not enough, pin: " + item.getPin()
                        + ", billNumber: " + item.getBillNumber());
            }
            spent.put(item.getPin(), before.add(item.getTotalFee()));
            List<String> key = orderKey(item);
            if (occupied.containsKey(key)) {
                released.add(key);
            }
        }
        List<PaymentResVo> result = new ArrayList<>();
        for (PaymentReqVo item : paymentReqVos) {
            result.add(deduct(item));
        }
        return success(result);
    }

    @Override
    public synchronized BaseResponseVo<List<BulkPaymentResVo>> bulkDeductionFee(List<PaymentReqVo> paymentReqVos) {
        if (paymentReqVos == null || paymentReqVos.isEmpty()) {
            return failure(ERROR_INVALID_PARAM, "paymentReqVos can not be empty");
        }
        List<BulkPaymentResVo> result = new ArrayList<>();
        for (PaymentReqVo item : paymentReqVos) {
            BulkPaymentResVo res = new BulkPaymentResVo();
            res.setBillNumber(item == null ? null : item.getBillNumber());
            res.setBalancePay(BigDecimal.ZERO);
            res.setCouponPay(BigDecimal.ZERO);
            if (checkPayment(item) != null) {
                res.setDeductStatus(DEDUCT_STATUS_INVALID_PARAM);
            } else if (!covered(item, BigDecimal.ZERO)) {
                res.setDeductStatus(DEDUCT_STATUS_BALANCE_NOT_ENOUGH);
            } else {
                PaymentResVo paid = deduct(item);
                res.setDeductStatus(DEDUCT_STATUS_SUCCESS);
                res.setBalancePay(paid.getBalancePay());
                res.setCouponPay(paid.getCouponPay());
            }
            result.add(res);
        }
        return success(result);
    }

    @Override
    public synchronized BaseResponseVo<DiscountInfoResVo> getMinDiscount(DiscountInfoReqVo discountInfoReqVo) {
        if (discountInfoReqVo == null) {
            return failure(ERROR_INVALID_PARAM, "discountInfoReqVo can not be null");
        }
        DiscountRule min = null;
        for (DiscountRule rule : discounts) {
            if (rule.matches(discountInfoReqVo) && (min == null || rule.discount.compareTo(min.discount) < 0)) {
                min = rule;
            }
        }
        if (min == null) {
            return success(null);
        }
        DiscountInfoResVo res = new DiscountInfoResVo();
        res.setId(min.id);
        res.setDiscount(min.discount);
        return success(res);
    }

    // ---------------------------------------------------------------- NoticeService

    @Override
    public synchronized BaseResponseVo<Long> sendWebSiteNotice(NotifyBusinessTypeEnum businessType, String pin,
            String title, String content, String signature) {
        if (businessType == null || isBlank(pin)) {
            return failure(ERROR_INVALID_PARAM, "businessType and pin can not be empty");
        }
        WebsiteMsgInfo msg = new WebsiteMsgInfo();
        msg.setId(++noticeSeq);
        msg.setBusinessType(businessType);
        msg.setPin(pin);
        msg.setTitle(title);
        msg.setContent(content);
        msg.setSignature(signature);
        websiteNotices.add(msg);
        return success(msg.getId());
    }

    @Override
    public synchronized BaseResponseVo<Long> sendOutSiteNotice(NotifyBusinessTypeEnum businessType, String pin,
            String title, String emailContent, String smsContent) {
        if (businessType == null || isBlank(pin)) {
            return failure(ERROR_INVALID_PARAM, "businessType and pin can not be empty");
        }
        OutSiteNotice notice = new OutSiteNotice();
        notice.setId(++noticeSeq);
        notice.setBusinessType(businessType);
        notice.setPin(pin);
        notice.setTitle(title);
        notice.setEmailContent(emailContent);
        notice.setSmsContent(smsContent);
        outSiteNotices.add(notice);
        return success(notice.getId());
    }

    // ---------------------------------------------------------------- 内部

    private static String checkPayment(PaymentReqVo req) {
        if (req == null) {
            return "paymentReqVo can not be null";
        }
        if (isBlank(req.getPin())) {
            return "pin can not be empty";
        }
        if (req.getTotalFee() == null || req.getTotalFee().signum() < 0) {
            return "invalid totalFee: " + req.getTotalFee();
        }
        return null;
    }

    private boolean covered(PaymentReqVo req, BigDecimal alreadySpent) {
        return covered(req, alreadySpent, new HashSet<>());
    }

    /**
     * 余额 - 已扣 - 其他订单的预占款 是否够扣；released 中的预占款视为已释放
     */
    private boolean covered(PaymentReqVo req, BigDecimal alreadySpent, Set<List<String>> released) {
        BigDecimal held = BigDecimal.ZERO;
        List<String> own = orderKey(req);
        for (Map.Entry<List<String>, BigDecimal> entry : occupied.entrySet()) {
            if (Objects.equals(entry.getKey().get(0), req.getPin()) && !entry.getKey().equals(own)
                    && !released.contains(entry.getKey())) {
                held = held.add(entry.getValue());
            }
        }
        BigDecimal available = getBalance(req.getPin()).subtract(alreadySpent).subtract(held);
        return req.getTotalFee().compareTo(available) <= 0;
    }

    private PaymentResVo deduct(PaymentReqVo req) {
        balances.put(req.getPin(), getBalance(req.getPin()).subtract(req.getTotalFee()));
        occupied.remove(orderKey(req));
        PaymentResVo res = new PaymentResVo();
        res.setBillNumber(req.getBillNumber());
        res.setBalancePay(req.getTotalFee());
        res.setCouponPay(BigDecimal.ZERO);
        res.setDiscountPay(BigDecimal.ZERO);
        return res;
    }

    private static List<String> orderKey(PaymentReqVo req) {
        return occupiedKey(req.getPin(), req.getAppCode(), req.getServiceCode(), req.getOrderNumber());
    }

    private static List<String> occupiedKey(String pin, String appCode, String serviceCode, String guid) {
        return Arrays.asList(pin, appCode, serviceCode, guid);
    }

    private static OccupiedResultVo occupiedResult(int status, String message) {
        OccupiedResultVo res = new OccupiedResultVo();
        res.setStatus(status);
        res.setMessage(message);
        return res;
    }

    private static <T> BaseResponseVo<T> success(T data) {
        BaseResponseVo<T> res = new BaseResponseVo<>();
        res.setIsSuccess(true);
        res.setData(data);
        return res;
    }

    private static <T> BaseResponseVo<T> failure(String errorCode, String errorMsg) {
        BaseResponseVo<T> res = new BaseResponseVo<>();
        res.setIsSuccess(false);
        res.setErrorCode(errorCode);
        res.setErrorMsg(errorMsg);
        return res;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static final class DiscountRule {
        private String pin;
        private String appCode;
        private String serviceCode;
        private OrderTypeEnum orderType;
        private Integer billPeriod;
        private String region;
        private long id;
        private BigDecimal discount;

        private boolean matches(DiscountInfoReqVo req) {
            return (pin == null || pin.equals(req.getPin()))
                    && (appCode == null || appCode.equals(req.getAppCode()))
                    && (serviceCode == null || serviceCode.equals(req.getServiceCode()))
                    && (orderType == null || orderType == req.getOrderType())
                    && (billPeriod == null || billPeriod.equals(req.getBillPeriod()))
                    && (region == null || region.equals(req.getRegion()));
        }
    }
}
