package com.taltevik.billing.service;

import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.Price;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pricing lookups for billing. Every lookup takes the same five fields: appCode, serviceCode,
 * orderType, region and networkOperator. The list lookup joins these with '-' to form its outer
 * key. Region values may themselves contain '-' (as in cn-hangzhou), so that key cannot be split
 * back into its fields by '-'. The inner map is declared as HashMap, so implementations must
 * return that type.
 */
public interface PriceService {

    /**
     * 根据产品信息、区域信息获取特定的产品单价
     * @param appCode app编码
     * @param serviceCode    服务编码
     * @param orderType 计费类型，即单位
     * @param region 地市
     * @param networkOperator 运营商
     * @return 产品单价
     */
    Map<String,BigDecimal> getUnitPrice(String appCode, String serviceCode, int orderType, String region, int networkOperator);

    /**
     * 返回关心的产品的价格
     * @param serviceList：   例如查询数据库针对ip开包月还需要查询weight
     * 注意：1.可能会存在相同的serviceCode查询价格不同的情况例如ip查有中国ip价格也有专线的ip价格 map容器也需要将其分开不然会覆盖
     *      2. 同一个serviceCode存在包月和按需价格表设计有问题 只能取主要的那一种价格（因此按照本项目需求，估计只能取包月价格）
     * @return  key为 appCode-serviceCode-orderType-region-networkOperator
     *          value为(key,value)代表一条price条目elementxx,bwxx 单价
     *
     * 实例如下
     * 							ip                                |             elb
     *    0                         1                              |        0                          1
     *  'ip-0-1-cn-hangzhou-1',   'ip-0-1-professionalline4-1',    | 'elb-0-5-cn-hangzhou-0',       'elb-0-5-cn-hangzhou-2'
     *   'bw': 0.6000,              'bw': 0.0001,                  | 'weight': 0.0120,               'weight': 0.0120,
     *   'ups': 0.0000,             'ups': 0.0000,                 | 'ipmax': 0.0000,                'ipmax': 0.0000,
     *   'cf': 0.0000,               'cf': 0.0000,                 | 'bdw': 0.0000,                  'bdw': 0.0000,
     *   'vo': 0.0000,              'vo': 0.0000,                  | 'conmax': 0.0000,               'conmax': 0.0000,
     *   'bwh': 0.0000,             'bwh': 0.0000,                 | 'rt': 0.0000,                   'rt': 0.0000,
     */
    Map<String, HashMap<String,BigDecimal>> getUnitPriceForServiceList(List<Map<String, Object>> serviceList);

    /**
     * 返回产品的所有单价元素
     * @param appCode app编码
     * @param serviceCode    服务编码
     * @param orderType 计费类型，即单位
     * @param region 地市
     * @param networkOperator 运营商
     * @return 产品的所有单价元素
     */
    List<Price> getUnitPriceList(String appCode, String serviceCode, int orderType, String region, int networkOperator);

    /**
     * 清除无用的价格快照数据量
     * @param orders
     * @return
     */
    List<Order> removeUselessSnapshot(List<Order> orders);
}
