/*
 * Publishes messages through the MessageProducer bean named taltevikBillingProducer, logging
 * before and after each send. A JMQException from the producer is not caught and reaches the
 * caller, and in that case the end log line is skipped.
 */
package com.taltevik.billing.service;

import com.jd.jmq.client.producer.MessageProducer;
import com.jd.jmq.common.exception.JMQException;
import com.jd.jmq.common.message.Message;

import javax.annotation.Resource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class JMQServiceImpl implements JMQService {
    private static Logger logger = LogManager.getLogger(JMQServiceImpl.class.getName());
    @Resource(name = "taltevikBillingProducer")
    private MessageProducer producer;

    @Override
    public void send(Message message) throws JMQException {
        logger.info("sendMessage -- begin :{}", message);
        // The null check keeps this topic log line from throwing on a null message.
        logger.info("Message Topic:{}", message == null ? null : message.getTopic());
        producer.send(message);
        logger.info("sendMessage -- end :{}", message);
    }


}
