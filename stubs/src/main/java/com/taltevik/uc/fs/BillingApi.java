// Stand-in for the user center's billing API (com.taltevik.uc.fs); not the real client.
package com.taltevik.uc.fs;

import com.taltevik.uc.vo.BaseResponseVo;
import com.taltevik.uc.vo.BulkPaymentResVo;
import com.taltevik.uc.vo.DiscountInfoReqVo;
import com.taltevik.uc.vo.DiscountInfoResVo;
import com.taltevik.uc.vo.PaymentReqVo;
import com.taltevik.uc.vo.PaymentResVo;

import java.util.List;

/**
 * 用户中心扣费接口
 */
public interface BillingApi {

    /**
     * 余额扣费
     */
    BaseResponseVo<PaymentResVo> deductionFee(PaymentReqVo paymentReqVo);

    /**
     * 批量扣费，全部成功或全部失败
     */
    BaseResponseVo<List<PaymentResVo>> batchDeductionFee(List<PaymentReqVo> paymentReqVos);

    /**
     * 批量扣费，逐条扣费，每条结果见 deductStatus
     */
    BaseResponseVo<List<BulkPaymentResVo>> bulkDeductionFee(List<PaymentReqVo> paymentReqVos);

    /**
     * 查询最低折扣，无折扣时 data 为 null
     */
    BaseResponseVo<DiscountInfoResVo> getMinDiscount(DiscountInfoReqVo discountInfoReqVo);
}
