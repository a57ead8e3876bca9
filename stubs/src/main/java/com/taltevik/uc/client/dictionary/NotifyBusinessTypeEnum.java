// Stand-in for the user center's notice business types (com.taltevik.uc.client.dictionary); not the real client.
package com.taltevik.uc.client.dictionary;

/**
 * 通知业务类型
 */
public enum NotifyBusinessTypeEnum {

    /** 停机等其他通知 */
    QT,
    /** 资源释放 */
    ZYSF
}
