/*
 * Declares one operation: sending a message, with JMQException left to callers.
 */
package com.taltevik.billing.service;

import com.jd.jmq.common.exception.JMQException;
import com.jd.jmq.common.message.Message;

public interface JMQService {

    void send(Message message) throws JMQException;
}
