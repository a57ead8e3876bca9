// Stand-in for the user center's user API (com.taltevik.uc.fs); not the real client.
package com.taltevik.uc.fs;

import com.taltevik.uc.vo.BaseResponseVo;

import java.util.List;

/**
 * 用户中心接口
 */
public interface UserCenterApi {

    /**
     * 用户是否在白名单（欠费/过期可延迟停服）
     */
    BaseResponseVo<Boolean> isInWhiteList(String pin);

    /**
     * 用户信息，未找到时为 null
     */
    UserVo getUser(String pin);

    /**
     * 批量预占款，全部成功或全部失败
     */
    OccupiedResultVo batchPreOccupied(List<OccupiedProtocal> protocals);

    /**
     * 取消某订单的预占款
     */
    boolean discardOccupied(String guid, String appCode, String serviceCode, String pin);
}
