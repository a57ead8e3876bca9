// Stand-in for the JMQ client's exception (com.jd.jmq.common.exception); not the real client.
package com.jd.jmq.common.exception;

/**
 * 发送消息失败
 */
public class JMQException extends Exception {

    private static final long serialVersionUID = 1L;

    public JMQException(String message) {
        super(message);
    }
}
