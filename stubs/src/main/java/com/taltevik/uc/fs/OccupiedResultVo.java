// Stand-in for the user center's pre-occupation result (com.taltevik.uc.fs); not the real client.
package com.taltevik.uc.fs;

import java.io.Serializable;

/**
 * 预占款结果，status 为 1 表示成功
 */
public class OccupiedResultVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int status;

    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "OccupiedResultVo{" +
                "status=" + status +
                ", message='" + message + '\'' +
                '}';
    }
}
