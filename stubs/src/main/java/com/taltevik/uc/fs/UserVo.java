// Stand-in for the user center's user info (com.taltevik.uc.fs); not the real client.
package com.taltevik.uc.fs;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pin;

    private String phone;

    /** 用户组，8 表示余额被调整过的用户 */
    private Integer userGroup;

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Integer getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(Integer userGroup) {
        this.userGroup = userGroup;
    }

    @Override
    public String toString() {
        return "UserVo{" +
                "pin='" + pin + '\'' +
                ", phone='" + phone + '\'' +
                ", userGroup=" + userGroup +
                '}';
    }
}
