/*
 * Declares the billing auto-renew operations. Auto-renewal can be modified or cancelled for
 * batches of resources, from protocol or condition lists. Auto-renew records or resource ids can
 * be looked up by a parameter map or a condition object. An auto-renew processing record can be
 * added, and a single auto-renew entry updated.
 */
package com.taltevik.billing.service;

import com.taltevik.billing.domain.AutoRenew;
import com.taltevik.billing.domain.AutoRenewProcessRecord;
import com.taltevik.billing.fs.vo.AutoRenewCondition;
import com.taltevik.billing.fs.vo.AutoRenewProtocol;
import com.taltevik.billing.fs.vo.AutoRenewVo;

import java.util.List;
import java.util.Map;

public interface AutoRenewService {

    /**
     * 批量修改自动续费信息
     * @param autoRenewProtocols
     */
    void batchModifyResourceAutoRenew(List<AutoRenewProtocol> autoRenewProtocols);

    /**
     * 批量取消自动续费
     * @param autoRenewConditions
     */
    void batchCancelResourceAutoRenew(List<AutoRenewCondition> autoRenewConditions);

    AutoRenewVo getAutoRenewByResource(Map<String, Object> paramMap);

    List<AutoRenewVo> getAutoRenewListByResourceIds(Map<String, Object> paramMap);

    List<String> getAutoRenewResourceIds(Map<String, Object> paramMap);

    List<AutoRenew> queryAutoRenewListByCondition(AutoRenewCondition condition);

    /**
     * 新增自动续费处理记录
     * @param record
     */
    void addAutoRenewProcessRecord(AutoRenewProcessRecord record);

    /**
     * 更新自动续费信息
     * @param autoRenew
     */
    void updateAutoRenew(AutoRenew autoRenew);


}
