package com.taltevik.billing.service;

import com.taltevik.billing.domain.Config;

/**
 * 描述： 配置key-value
 */
public interface ConfigService {
    /**
     * 描述：通过key获取Config
     *
     * @param key : 配置的唯一key
     * @return com.taltevik.billing.domain.Config : 配置信息
     */
    Config selectByKey(String key);

    /**
     * 描述：添加Config配置
     *
     * @param config : 配置信息
     * @return boolean : true-success false-failure
     */
    boolean insert(Config config);

    /**
     * 描述：修改Config配置
     *
     * @param config : 配置信息
     * @return boolean : true-success false-failure
     */
    boolean updateByKey(Config config);
}
