// Stand-in for the JMQ client's producer (com.jd.jmq.client.producer); not the real client.
// Messages are not sent anywhere: each one is kept under its topic for the caller to read.
package com.jd.jmq.client.producer;

import com.jd.jmq.common.exception.JMQException;
import com.jd.jmq.common.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息生产者
 */
public class MessageProducer {

    private final Map<String, List<Message>> messages = new HashMap<>();

    /**
     * 发送消息；消息为空或没有主题时抛出 JMQException
     */
    public synchronized void send(Message message) throws JMQException {
        if (message == null) {
            throw new JMQException("message can not be null");
        }
        if (message.getTopic() == null || message.getTopic().trim().isEmpty()) {
            throw new JMQException("topic can not be empty");
        }
        messages.computeIfAbsent(message.getTopic(), k -> new ArrayList<>()).add(message);
    }

    /**
     * 某主题下已发送的消息，按发送顺序
     */
    public synchronized List<Message> getMessages(String topic) {
        List<Message> list = messages.get(topic);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
