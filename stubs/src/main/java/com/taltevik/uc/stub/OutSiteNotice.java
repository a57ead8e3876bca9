// Part of the stand-in for the user center (com.taltevik.uc): an e-mail/SMS notice kept by InMemoryUserCenter; not the real client.
package com.taltevik.uc.stub;

import com.taltevik.uc.client.dictionary.NotifyBusinessTypeEnum;

import java.io.Serializable;

/**
 * 已发送的邮件/短信通知
 */
public class OutSiteNotice implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private NotifyBusinessTypeEnum businessType;

    private String pin;

    private String title;

    private String emailContent;

    private String smsContent;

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

    public String getEmailContent() {
        return emailContent;
    }

    public void setEmailContent(String emailContent) {
        this.emailContent = emailContent;
    }

    public String getSmsContent() {
        return smsContent;
    }

    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    @Override
    public String toString() {
        return "OutSiteNotice{" +
                "id=" + id +
                ", businessType=" + businessType +
                ", pin='" + pin + '\'' +
                ", title='" + title + '\'' +
                '}';
    }
}
