// Stand-in for the user center's order type (com.taltevik.uc.beans); not the real client.
package com.taltevik.uc.beans;

/**
 * 用户中心的计费类型
 */
public enum OrderTypeEnum {

    CONFIG(1, "按配置"),
    PACKAGE(2, "包年包月"),
    ONETIME(3, "一次性");

    private final int index;

    private final String name;

    OrderTypeEnum(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
