/*
 * One key/value pair of a formula. The value is a Number, so integer and decimal amounts both fit.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class Formula implements Serializable {

    private String key;

    private Number value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Number getValue() {
        return value;
    }

    public void setValue(Number value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // For example, key vo with value 10 prints Formula{key='vo', value=10}.
        return "Formula{" +
                "key='" + key + '\'' +
                ", value=" + value +
                '}';
    }
}
