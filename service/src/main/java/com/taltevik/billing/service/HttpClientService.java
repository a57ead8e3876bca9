package com.taltevik.billing.service;

import com.taltevik.billing.fs.HttpResult;

import java.util.Map;

/**
 * Outbound HTTP calls. No method declares a checked exception, so callers read the outcome from
 * the returned HttpResult; parameters are plain string key-value pairs.
 */
public interface HttpClientService {

    /**
     * 描述：发送Request请求（GET）
     *
     * @param url : ur请求地址
     * @return com.taltevik.billing.fs.HttpResult : 描述请求结果
     */
    HttpResult doGet(String url);

    /**
     * 描述：发送Request请求（GET），带参数
     *
     * @param url : ur请求地址
     * @param params : 请求参数（k,v形式）
     * @return com.taltevik.billing.fs.HttpResult : 描述请求结果
     */
    HttpResult doGet(String url, Map<String, String> params);

    /**
     * 描述：发送Request请求（POST），带参数
     *
     * @param url : ur请求地址
     * @param params : 请求参数（k,v形式）
     * @return com.taltevik.billing.fs.HttpResult : 描述请求结果
     */
    HttpResult doPost(String url, Map<String, String> params);

    /**
     * 描述：发送Request请求（POST）
     *
     * @param url : ur请求地址
     * @return com.taltevik.billing.fs.HttpResult : 描述请求结果
     */
    HttpResult doPost(String url);

    /**
     * 描述：发送Request请求（doPostJson）
     *
     * @param url : ur请求地址
     * @return com.taltevik.billing.fs.HttpResult : 描述请求结果
     */
    HttpResult doPostJson(String url, String json);

}
