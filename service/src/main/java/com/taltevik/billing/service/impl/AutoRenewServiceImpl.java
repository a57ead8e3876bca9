/*
 * Keeps per-resource auto-renew records in step with batches of renew and cancel requests. Every
 * write first looks up a record by pin, appCode, serviceCode, region and resourceId through
 * AutoRenewMapper, then inserts or updates it. Cancelling sets status to 0 instead of deleting the
 * row. batchModifyResourceAutoRenew applies each protocol and then enables or cancels its
 * associated resources, asking OrderService for their orders so that only month-billed ones are
 * renewed. The remaining methods are thin reads and writes that pass straight to the mappers or
 * copy records into AutoRenewVo objects.
 */
package com.taltevik.billing.service.impl;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.domain.AutoRenew;
import com.taltevik.billing.domain.AutoRenewProcessRecord;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.vo.AssociateAutoRenewProtocol;
import com.taltevik.billing.fs.vo.AutoRenewCondition;
import com.taltevik.billing.fs.vo.AutoRenewProtocol;
import com.taltevik.billing.fs.vo.AutoRenewVo;
import com.taltevik.billing.mapper.AutoRenewMapper;
import com.taltevik.billing.mapper.AutoRenewProcessRecordMapper;
import com.taltevik.billing.service.AutoRenewService;
import com.taltevik.billing.service.OrderService;
import com.taltevik.billing.service.exception.BizException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AutoRenewServiceImpl implements AutoRenewService {
    private static Logger logger = LogManager.getLogger(AutoRenewServiceImpl.class.getName());

    @Autowired
    private AutoRenewMapper autoRenewMapper;

    @Autowired
    private AutoRenewProcessRecordMapper autoRenewProcessRecordMapper;

    /**
     * Used only to find the order behind an associated resource before enabling its renewal.
     */
    @Autowired
    private OrderService orderService;


    /**
     * Runs in one transaction, and any failure becomes a BizException, which is unchecked; by
     * Spring's default rule the whole batch is rolled back, including protocols already applied.
     */
    @Override
    @Transactional
    public void batchModifyResourceAutoRenew(List<AutoRenewProtocol> protocols) {
        for(AutoRenewProtocol protocol:protocols) {
            logger.info("ModifyResourceAutoRenew - begin, AutoRenewProtocol:{}", new Object[]{protocol});
            try{
                modifyResourceAutoRenew(protocol);
                // Associated resources are touched only when the list is non-empty.
                // ASSOCIATE_RESOURCE_YES enables renewal on each one with the parent's period and
                // pin; any other value cancels each one.
                if(protocol.getAssociateResourceList()!=null && protocol.getAssociateResourceList().size()>0){
                    if(protocol.getAssociateResource() == AutoRenewProtocol.ASSOCIATE_RESOURCE_YES){
                        for(AssociateAutoRenewProtocol associateProtocol:protocol.getAssociateResourceList()) {
                            modifyAssociateResourceAutoRenew(associateProtocol, protocol.getRenewPeriod(), protocol.getPin());
                        }
                    } else {
                        for(AssociateAutoRenewProtocol associateProtocol:protocol.getAssociateResourceList()) {
                            cancelAssociateResourceAutoRenew(associateProtocol, protocol.getPin());
                        }
                    }
                }
            }catch(Exception e){
                // The original exception is logged with its stack but not chained into the
                // BizException, so callers see only the fixed message.
                logger.error("batchModifyResourceAutoRenew error", e);
                throw new BizException("batchModifyResourceAutoRenew error");
            }
            logger.info("ModifyResourceAutoRenew - end");
        }
    }

    /**
     * Upsert for the main resource. A new record copies all key fields plus period and associate
     * flag, while an existing one has only those two replaced, so its status and other stored
     * fields stay as they were.
     */
    private void modifyResourceAutoRenew(AutoRenewProtocol protocol){
        Map<String,Object> params = new HashMap<>();
        params.put("pin",protocol.getPin());
        params.put("appCode",protocol.getAppCode());
        params.put("serviceCode",protocol.getServiceCode());
        params.put("region",protocol.getRegion());
        params.put("resourceId",protocol.getResourceId());
        AutoRenew renew = autoRenewMapper.selectByResource(params);
        if(renew==null){
            renew = new AutoRenew();
            renew.setAppCode(protocol.getAppCode());
            renew.setPin(protocol.getPin());
            renew.setServiceCode(protocol.getServiceCode());
            renew.setRegion(protocol.getRegion());
            renew.setResourceId(protocol.getResourceId());
            renew.setRenewPeriod(protocol.getRenewPeriod());
            renew.setAssociateResource(protocol.getAssociateResource());
            autoRenewMapper.insertAutoRenew(renew);
        } else {
            renew.setRenewPeriod(protocol.getRenewPeriod());
            renew.setAssociateResource(protocol.getAssociateResource());
            autoRenewMapper.updateAutoRenew(renew);
        }
    }

    /**
     * Enables renewal on one associated resource, using the parent's pin and period. It returns
     * quietly when no order is found, or when the order type fails both billing-by-months checks,
     * leaving any existing record untouched.
     */
    private void modifyAssociateResourceAutoRenew(AssociateAutoRenewProtocol protocol, Integer renewPeriod, String pin){
        Order associateOrder = orderService.getAutoRenewOrder(pin, protocol.getResourceId(),
                protocol.getAppCode(), protocol.getServiceCode(), protocol.getRegion(), null, null);
        // 没找到关联的订单
        if(associateOrder == null) {
            logger.info("主机关联下资源为找到订单：{}", new Object[]{protocol.getResourceId()});
            return;
        }

        // 关联机器只有是包月、包年才支持自动续费
        if(!(CommonUtils.isBillingByMonthsObsolete(associateOrder.getOrderType())
                || CommonUtils.isBillingByMonths(associateOrder.getOrderType()))) {
            logger.info("主机关联下资源不是包年包月类型：{}", new Object[]{protocol.getResourceId()});
            return;
        }

        Map<String,Object> params = new HashMap<>();
        params.put("pin",pin);
        params.put("appCode",protocol.getAppCode());
        params.put("serviceCode",protocol.getServiceCode());
        params.put("region",protocol.getRegion());
        params.put("resourceId",protocol.getResourceId());
        // Unlike the main upsert, associateResource is never set here, neither on insert nor on
        // update.
        AutoRenew renew = autoRenewMapper.selectByResource(params);
        if(renew==null){
            renew = new AutoRenew();
            renew.setAppCode(protocol.getAppCode());
            renew.setPin(pin);
            renew.setServiceCode(protocol.getServiceCode());
            renew.setRegion(protocol.getRegion());
            renew.setResourceId(protocol.getResourceId());
            renew.setRenewPeriod(renewPeriod);
            autoRenewMapper.insertAutoRenew(renew);
        } else {
            renew.setRenewPeriod(renewPeriod);
            autoRenewMapper.updateAutoRenew(renew);
        }
    }

    /**
     * Cancels by setting status 0 on the matching record; a missing record is skipped without any
     * log, unlike the batch cancel below.
     */
    public void cancelAssociateResourceAutoRenew(AssociateAutoRenewProtocol protocol, String pin){
        Map<String,Object> params = new HashMap<>();
        params.put("pin",pin);
        params.put("appCode",protocol.getAppCode());
        params.put("serviceCode",protocol.getServiceCode());
        params.put("region",protocol.getRegion());
        params.put("resourceId",protocol.getResourceId());
        AutoRenew renew = autoRenewMapper.selectByResource(params);
        if(renew!=null){
            renew.setStatus(0);
            autoRenewMapper.updateAutoRenew(renew);
        }
    }


    /**
     * Same transaction rule as the batch modify. A missing record only logs and moves on, but any
     * exception rolls back every cancel in the list.
     */
    @Override
    @Transactional
    public void batchCancelResourceAutoRenew(List<AutoRenewCondition> conditions){
        for(AutoRenewCondition condition:conditions){
            logger.info("cancelResourceAutoRenew - begin,AutoRenewCondition:{}",new Object[]{condition});
            try{
                Map<String,Object> params = new HashMap<>();
                params.put("pin",condition.getPin());
                params.put("appCode",condition.getAppCode());
                params.put("serviceCode",condition.getServiceCode());
                params.put("region",condition.getRegion());
                params.put("resourceId",condition.getResourceId());
                AutoRenew renew = autoRenewMapper.selectByResource(params);
                // The row is kept with status 0, so later lookups by the same key still find it
                // and a modify updates it rather than inserting a new one.
                if(renew!=null){
                    renew.setStatus(0);
                    autoRenewMapper.updateAutoRenew(renew);
                } else {
                    logger.error("batchCancelResourceAutoRenew error-not find Auto Renew info:"+params.toString());
                }

            }catch (Exception e){
                logger.error("batchCancelResourceAutoRenew error",e);
                throw new BizException("batchCancelResourceAutoRenew error");
            }
            logger.info("cancelResourceAutoRenew - end");
        }
    }

    @Override
    public void updateAutoRenew(AutoRenew renew){
        // Writes whatever fields the caller set, with no lookup or existence check first.
        autoRenewMapper.updateAutoRenew(renew);
    }

    @Override
    public AutoRenewVo getAutoRenewByResource(Map<String, Object> params){
        // Returns null, not an empty object, when no record matches; BeanUtils copies the
        // properties whose names and types match between AutoRenew and AutoRenewVo.
        AutoRenewVo renewVo = null;
        AutoRenew renew = autoRenewMapper.selectByResource(params);
        if(renew!=null){
            renewVo = new AutoRenewVo();
            BeanUtils.copyProperties(renew,renewVo);
        }
        return renewVo;
    }

    @Override
    public List<AutoRenewVo> getAutoRenewListByResourceIds(Map<String, Object> params){
        // Returns null rather than an empty list when the mapper finds nothing, so callers must
        // check for null.
        List<AutoRenewVo> list = null;
        List<AutoRenew> renews = autoRenewMapper.getAutoRenewListByResourceIds(params);
        if(renews!=null && renews.size()>0){
            list = new ArrayList<>();
            for(AutoRenew autoRenew:renews){
                AutoRenewVo vo = new AutoRenewVo();
                BeanUtils.copyProperties(autoRenew,vo);
                list.add(vo);
            }
        }
        return list;
    }

    @Override
    public List<String> getAutoRenewResourceIds(Map<String, Object> renewParams) {
        return autoRenewMapper.getAutoRenewResourceIds(renewParams);
    }

    @Override
    public List<AutoRenew> queryAutoRenewListByCondition(AutoRenewCondition condition){
        logger.info("queryAutoRenewListByCondition - begin, condition:{}",new Object[]{condition});
        List<AutoRenew> autoRenewList = autoRenewMapper.queryByCondition(condition);
        logger.info("queryAutoRenewListByCondition - end, result:{}",new Object[]{autoRenewList});
        return autoRenewList;
    }

    @Override
    public void addAutoRenewProcessRecord(AutoRenewProcessRecord record){
        autoRenewProcessRecordMapper.insertAutoRenewProcessRecord(record);
    }
}
