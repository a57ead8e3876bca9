package com.taltevik.billing.service;

/**
 * 资源管理服务
 */
public interface ResourceService {
    /**
     * 管理资源
     * @param pin 用户pin
     * @param serviceCode  服务编码
     * @param resourceId  资源ID
     * @param region  地域
     * @param action  动作：0-开启，1-欠费停机，2-欠费删除，3-到期停机，4-到期删除
     */
    void manageResource(String pin, String serviceCode,String resourceId,String region, int action);

}
