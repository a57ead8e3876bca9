/*
 * Settles a bill by deducting its final price from the balance held by the user-centre BillingApi,
 * overriding the protected discountedPrice of BillServiceImpl. CommonUtils maps the billing bill
 * type to the user-centre enum before the PaymentReqVo is built. The API response is returned
 * without inspection, so checking it for success is left to the caller.
 */
package com.taltevik.billing.service;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.uc.fs.BillingApi;
import com.taltevik.uc.vo.BaseResponseVo;
import com.taltevik.uc.vo.PaymentReqVo;
import com.taltevik.uc.vo.PaymentResVo;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under the bean name defaultBillServiceTemplate, which by-name injection must use.
 */
@Service("defaultBillServiceTemplate")
public class DefaultBillServiceTemplate extends BillServiceImpl {

    // 用户中心API
    @Autowired
    private BillingApi billingApi;

    /**
     * 调用余额扣费接口进行结算
     * 
     * @param pin
     * @param appCode
     * @param serviceCode
     * @param finalPrice
     * @param billType
     * @param orderNumber
     * @param tradeNo
     */
    @Override
    protected BaseResponseVo<PaymentResVo> discountedPrice(String pin, String appCode, String serviceCode,
            BigDecimal finalPrice, int billType, String orderNumber, String tradeNo) {
        // 账单金额从用户中心扣除
        PaymentReqVo paymentReqVo = new PaymentReqVo(pin, serviceCode, appCode, finalPrice, orderNumber,
                CommonUtils.billingOrderType2UCEnum(billType), tradeNo, "");

        // 记录扣费记录
        logger.info("to call billingApi.deductionFee(): {}", paymentReqVo.toString());

        // 进行余额扣费
        return billingApi.deductionFee(paymentReqVo);
    }
}
