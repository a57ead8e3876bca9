package com.taltevik.billing.service;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.LockSupplier;
import com.taltevik.billing.common.ZKLock;
import com.taltevik.billing.domain.AeState;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.fs.AeConst;
import com.taltevik.billing.mapper.AeStateMapper;
import com.taltevik.billing.mapper.OrderMapper;
import com.taltevik.uc.client.message.WebsiteMsgInfo;
import com.taltevik.uc.fs.UserCenterApi;
import com.taltevik.uc.vo.BaseResponseVo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService {

    private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());

    @Autowired(required = false)
    private OrderMapper orderMapper;
    @Autowired(required = false)
    private AeStateMapper aeStateMapper;


    @Resource
    private ZKLock zkLock;
    @Resource
    private ResourceService resourceService;
    @Autowired
    private UserCenterApi userCenterService;

    @Transactional
    public boolean updateExpireStateX(Order od, int op, Order renewedOrder) {
        AeState oe = getAeStateByType(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion(),"expire");
        logger.debug("______updateExpireStateX() prev state: {}", oe == null ? "null" : oe.toString());
        final long prevStateId = (oe == null) ? 0 : oe.getId();

        if (op == 5) {
            logger.debug("________________ updateExpireStateX() op == AeConst.OP_EXPIRE_DETECT");
            int newState = 12;
            int prevState = (oe == null) ? 0 : oe.getState();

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
                case 0:
                case 1:
                    if (getSysConfigValue("sys_ae_halted_flag") == 1) {
                        if (canDelay) {
                            newState = 17;
                        } else {
                            newState = 13;
                        }
                    } else {
                        if (canDelay) {
                            newState = 17;
                        } else {
                            newState = 12;
                        }
                    }
                    logger.debug("_____newState:",new Object[]{newState});
                    newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                            od.getRegion(), od.getPin(), od.getId(), newState,
                            new Date(), op, 0L, prevStateId);
                    logger.debug("_____newState:",new Object[]{newState});
                    aeStateMapper.add(newAe);
                    logger.debug("资源AE状态转换 '{}' -> '{}'; {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString());
                    if (newState == 17) {
                        logger.debug("need do nothing");
                    } else if (newState == 13) {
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
                    } else if (newState == 12) {
                        logger.debug("need do nothing");
                    }
                    break;


                case 12:
                case 17:
                    if (getSysConfigValue("sys_ae_halted_flag") == 1) {
                        if (canDelay) {
                            newState = 17;
                        } else {
                            newState = 13;
                        }

                        if (newState == 17) {
                            logger.debug("need do nothing");
                            if (prevState == 12) {
                                newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                        od.getRegion(), od.getPin(), od.getId(), newState,
                                        new Date(), op, 0L, prevStateId);
                                aeStateMapper.add(newAe);
                                logger.debug("资源AE状态转换 '{}' -> '{}'; {}",
                                        AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString());
                            }
                        } else if (newState == 13) {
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
                        } else if (newState == 12) {

                            // 非欠费停机状态变为过期状态
                            if (prevState != 12) {
                                newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                        od.getRegion(), od.getPin(), od.getId(), newState,
                                        new Date(), op, 0L, prevStateId);
                                aeStateMapper.add(newAe);
                            }
                        }
                    } else {
                        if (canDelay) {
                            newState = 17;
                        } else {
                            newState = 12;
                        }
                        if (newState != prevState) {
                            newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                                    od.getRegion(), od.getPin(), od.getId(), newState,
                                    new Date(), op, 0L, prevStateId);
                            aeStateMapper.add(newAe);

                        }
                    }
                    break;


                case 13:
                    if (canDelay) {
                        newState = 17;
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
                                    newState = 14;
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
                            newState = 14;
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
                        newState = 13;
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

                case 14:
                case 15:
                    logger.debug("订单已过期，保持其AE状态 '{}' 不变", AeConst.STAT_DESC[oe.getState()], od.aeIndexToString());
                    break;

                default:
                    logger.debug("订单AE状态不能从'{}'转为'{}'. {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], od.aeIndexToString());
                    break;
            }
        } else if (op == 6) {
            int newState = 1;
            if (oe != null && (oe.getState() != 1)) {
                int prevState = oe.getState();
                switch (prevState) {

                    case 2:
                    case 3:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                        // 启动资源
                        if (prevState == 13 || prevState == 3) {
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

                    case 14:
                        logger.error("资源AE状态为'{}'，无法续费，不能转为'{}'状态. {}",
                                AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], od.aeIndexToString());
                        break;

                    default:
                        logger.debug("订单AE状态不能从'{}'转为'{}'. {}", AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], od.aeIndexToString());
                        break;
                }
            } else { // prevState = 0 || prevState = 1
                int prevState = (oe == null) ? 0 : oe.getState();

                int missState = 12;
                // 自动补一条过期状态，再进入正常状态
                AeState missingAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                        od.getRegion(), od.getPin(), renewedOrder.getId(), missState,
                        renewedOrder.getEndTime(), 7, 0L, prevStateId);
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
            return 1;
        }

        String lockPath = "/taltevik_billing/lock_resource_ae_state_update_" + resourceId;
        return (int) (zkLock.run(lockPath, "adminSetAeState", new LockSupplier<Integer>() {
            @Override
            public Integer get() {
                return adminSetAeStateX(od, state);

            }
        }));
    }

    private int adminSetAeStateX(Order od, int adminState) {
        if (adminState != 23 &&
                adminState != 24 &&
                adminState != 25) {
            logger.error("WRONG: adminSetAeStateX(): 参数 adminState = {}, 错误.", new Object[]{adminState});
            return 3;
        }

        final int op = 1;
        AeState ae = getAeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(), od.getRegion());
        logger.debug("____ adminSetAeStateX(): prev ae state: {}", new Object[]{ae == null ? "NULL" : ae.toString()});
        final int prevState = (ae == null) ? 1 : ae.getState();
        final long prevStateId = (ae == null) ? 0 : ae.getId();
        int newState = adminState;

        boolean valid = false;
        switch (prevState) {
            case 2:
                newState = adminState - 20;
                switch (adminState) {
                    case 23:
                    case 24:
                    case 25:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                newState = adminState - 20;
                switch (adminState) {
                    case 24:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;

            case 5:
                newState = adminState - 20;
                switch (adminState) {
                    case 23:
                    case 24:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;

            case 12:
                newState = adminState - 10;
                switch (adminState) {
                    case 23:
                    case 24:
                    case 25:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                newState = adminState - 10;
                switch (adminState) {
                    case 24:
                        valid = true;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                newState = adminState - 10;
                switch (adminState) {
                    case 23:
                    case 24:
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
            return 3;
        }

        AeState newAe = new AeState(od.getAppCode(), od.getServiceCode(), od.getResourceId(),
                od.getRegion(), od.getPin(), od.getId(), newState, ae.getStateTime(),
                op, ae.getBillId(), prevStateId);
        aeStateMapper.add(newAe);
        logger.debug("运营手工设置资源AE状态: '{}' -> '{}'; {}, {}",
                AeConst.STAT_DESC[prevState], AeConst.STAT_DESC[newState], newAe.toString(), od.toString());

        return 0;
    }

}
