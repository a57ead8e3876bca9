/*
 * Reads and writes key-value configuration through ConfigMapper. Blank keys and invalid values are
 * rejected before the mapper is called. Any mapper exception is logged and turned into a null or
 * false result, so callers get a return value instead of an exception.
 */
package com.taltevik.billing.service;

import com.taltevik.billing.domain.Config;
import com.taltevik.billing.mapper.ConfigMapper;
import org.apache.commons.lang3.StringUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述： Settlement配置接口实现类
 */
@Service
public class ConfigServiceImpl implements ConfigService {

    /**
     * 日志记录器
     */
    protected static Logger logger = LogManager.getLogger(ConfigServiceImpl.class.getName());

    @Autowired
    private ConfigMapper configMapper;

    /**
     * Returns null for a blank key without querying, and also returns null when the query throws,
     * so null does not tell a missing key from a failure.
     */
    @Override
    public Config selectByKey(String key) {
        logger.info("selectByKey - begin, key:{}", key);
        Config config = null;
        if (StringUtils.isBlank(key)) {
            return config;
        }
        try {
            config = configMapper.selectByKey(key);
        } catch (Exception e) {
            logger.error("select by key error:", e);
        }
        logger.info("selectByKey - end, result:{}", config);
        return config;
    }

    @Override
    public boolean insert(Config config) {
        logger.info("insert - begin, config:{}", config);
        boolean result = false;
        // Insert requires a positive value: a value of 0 or -1 is rejected here, while updateByKey
        // accepts the same value because it checks only for null.
        if (config == null || StringUtils.isBlank(config.getKey()) || config.getValue() == null || config.getValue().intValue() <= 0) {
            return result;
        }

        try {
            configMapper.insert(config);
            result = true;
        } catch (Exception e) {
            logger.error("insert config error:", e);
        }
        logger.info("insert - end, result:{}", result);
        return result;
    }

    @Override
    public boolean updateByKey(Config config) {
        logger.info("updateByKey - begin, config:{}", config);
        boolean result = false;
        if (config == null || StringUtils.isBlank(config.getKey()) || config.getValue() == null) {
            return result;
        }
        try {
            // A true result only means the mapper call returned without throwing; whether any row
            // matched the key is not checked here.
            configMapper.updateByKey(config);
            result = true;
        } catch (Exception e) {
            logger.error("updateByKey - error", e);
        }
        logger.info("updateByKey - end, result:{}", result);
        return result;
    }
}
