// Stand-in for the JMQ client's message (com.jd.jmq.common.message); not the real client.
package com.jd.jmq.common.message;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * JMQ消息
 */
public class Message implements Serializable {

    private static final long serialVersionUID = 1L;

    private String app;

    private String topic;

    private String text;

    private Map<String, String> attributes = new HashMap<>();

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return "Message{" +
                "app='" + app + '\'' +
                ", topic='" + topic + '\'' +
                ", text='" + text + '\'' +
                ", attributes=" + attributes +
                '}';
    }
}
