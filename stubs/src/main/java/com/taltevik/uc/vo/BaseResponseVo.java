// Stand-in for the user center's response wrapper (com.taltevik.uc.vo); not the real client.
package com.taltevik.uc.vo;

import java.io.Serializable;

/**
 * 用户中心接口返回值
 */
public class BaseResponseVo<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean isSuccess;

    private String errorCode;

    private String errorMsg;

    private T data;

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BaseResponseVo{" +
                "isSuccess=" + isSuccess +
                ", errorCode='" + errorCode + '\'' +
                ", errorMsg='" + errorMsg + '\'' +
                ", data=" + data +
                '}';
    }
}
