// Stand-in for the user center's website message (com.taltevik.uc.client.message); not the real client.
package com.taltevik.uc.client.message;

import com.taltevik.uc.client.dictionary.NotifyBusinessTypeEnum;

import java.io.Serializable;

/**
 * 站内信
 */
public class WebsiteMsgInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private NotifyBusinessTypeEnum businessType;

    private String pin;

    private String title;

    private String content;

    private String signature;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public NotifyBusinessTypeEnum getBusinessType() {
        return businessType;
    }

    public void setBusinessType(NotifyBusinessTypeEnum businessType) {
        this.businessType = businessType;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "WebsiteMsgInfo{" +
                "id=" + id +
                ", businessType=" + businessType +
                ", pin='" + pin + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
