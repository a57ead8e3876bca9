/*
 * Unchecked business error carrying an integer status that stays 500 unless an errCode constructor
 * or setStatus replaces it.
 */
package com.taltevik.billing.service.exception;

public class BizException extends RemoteException {

    private int status = 500;

    public BizException() {
        super();
    }

    public BizException(String message) {
        super(message);
    }


    public BizException(int errCode, String errMsg) {
        super(errMsg);
        status = errCode;
    }

    public BizException(int errCode, Throwable t) {
        super(t);
        status = errCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
