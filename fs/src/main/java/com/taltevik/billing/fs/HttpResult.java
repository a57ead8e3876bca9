/*
 * Carries one HTTP call's outcome as text. It is built only through the three-argument constructor
 * and can then be changed by the setters.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

/**
 * http请求结果
 */
public class HttpResult implements Serializable {

    /**
     * http状态码
     */
    private int code;

    /**
     * 状态描述
     */
    private String codeMessage;

    /**
     * 响应内容
     */
    private String data;

    /**
     * The only constructor, so every instance starts with all three values set, though any of them
     * may be null.
     */
    public HttpResult(int code, String codeMessage, String data) {
        this.code = code;
        this.codeMessage = codeMessage;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCodeMessage() {
        return codeMessage;
    }

    public void setCodeMessage(String codeMessage) {
        this.codeMessage = codeMessage;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Includes the whole response body, so large bodies give long strings.
        return "HttpResult{" +
                "code=" + code +
                ", codeMessage='" + codeMessage + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
}
