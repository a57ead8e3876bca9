package com.taltevik.billing.domain;

import java.io.Serializable;

/**
 * 发送失败的 JMQ 消息
 */
public class JmqFailMessage implements Serializable {

}
