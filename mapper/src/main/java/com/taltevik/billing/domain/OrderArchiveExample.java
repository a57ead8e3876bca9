package com.taltevik.billing.domain;

/**
 * 订单归档的查询条件：只在 mapper 接口未被调用的方法签名中出现，无条件方法
 */
public class OrderArchiveExample {
}
