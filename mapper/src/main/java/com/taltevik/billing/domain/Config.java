/*
 * Stores one key with an integer value and an id; because the value is an Integer, text or decimal
 * settings cannot be held, and a missing value reads as null.
 */
package com.taltevik.billing.domain;

import java.io.Serializable;

/**
 * 系统配置项
 */
public class Config implements Serializable {

    private Long id;

    private String key;

    private Integer value;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The key is quoted and the value is not.
        return "Config{" +
                "id=" + id +
                ", key='" + key + '\'' +
                ", value=" + value +
                '}';
    }
}
