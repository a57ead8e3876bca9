// Stand-in for the user center's notice API (com.taltevik.uc.client.service); not the real client.
package com.taltevik.uc.client.service;

import com.taltevik.uc.client.dictionary.NotifyBusinessTypeEnum;
import com.taltevik.uc.vo.BaseResponseVo;

/**
 * 用户通知服务
 */
public interface NoticeService {

    /**
     * 发送站内信，返回通知id
     */
    BaseResponseVo<Long> sendWebSiteNotice(NotifyBusinessTypeEnum businessType, String pin, String title,
            String content, String signature);

    /**
     * 发送邮件和短信，返回通知id
     */
    BaseResponseVo<Long> sendOutSiteNotice(NotifyBusinessTypeEnum businessType, String pin, String title,
            String emailContent, String smsContent);
}
