/*
 * Wraps a call's result together with an integer code and a message, and T must be Serializable so
 * the whole response can be serialized. Static factories build a response from a raw code and
 * message, from the ResponseCode.SUCCESSED entry, or through SUCCESS and FAIL with a payload.
 * isSuccessed tests the stored code against ResponseCode.SUCCESSED.
 */
package com.taltevik.billing.fs;

import com.taltevik.billing.fs.constant.ResponseCode;

import java.io.Serializable;

public class ReturnResponse <T extends Serializable>  implements Serializable {
	/**
	 * Local code constants. SUCCESS uses SUCCESSED from here, while getSuccessedInstance and
	 * isSuccessed read ResponseCode.SUCCESSED instead.
	 */
	public static final int SUCCESSED = 0;		//成功
	public static final int ILLEGAL_ARGUMENT = 1; //非法的请求参数
	public static final int BIZ_ERROR = 2;		//业务处理失败
	public static final int SYSTME_ERROR = 3;	//内部异常
	
    private Integer code;
    private String msg;
    private T result;
    
    
    public static <T extends Serializable> ReturnResponse<T> getResponseInstance(int code , String msg) {
		return new ReturnResponse<>(code, msg);
	}
    
    
    public static <T extends Serializable> ReturnResponse<T> getResponseInstance(int code , String msg, T obj)  {
    	ReturnResponse<T> response = new ReturnResponse<>(code, msg);
    	response.setResult(obj);
    	return response;
    }
    
    
    public static <T extends Serializable> ReturnResponse<T> getSuccessedInstance()  {
		return new ReturnResponse<>(ResponseCode.SUCCESSED.getCode(), ResponseCode.SUCCESSED.getMsg());
	}
    
	public static <T extends Serializable> ReturnResponse<T> getSuccessedInstance(T obj)  {
		// Reuses the no-payload factory so the code and message come from ResponseCode, then
		// attaches the payload.
		ReturnResponse<T> resp =  getSuccessedInstance();
		resp.setResult(obj);
		return resp;
	}


    
    
    public ReturnResponse() {
    	super();
    }
    
    public ReturnResponse(int code , String msg) {
    	this.code = code ;
    	this.msg = msg ;
    }
    
    /**
     * A null ResponseCode leaves both code and msg null, so isSuccessed returns false for that
     * response.
     */
    public ReturnResponse(ResponseCode responseCode ) {
    	if(null != responseCode) {
    		this.code = responseCode.getCode();
    		this.msg = responseCode.getMsg();
    	}
    }
    
    
    
    
	public ReturnResponse(Integer code, String msg, T result) {
		super();
		this.code = code;
		this.msg = msg;
		this.result = result;
	}

	public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getResult() {
        return result;
    }
    
    public void setResult(T result) {
        this.result = result;
    }

    public static <T extends Serializable> ReturnResponse<T> SUCCESS(T result) {
        // The message is null here, unlike getSuccessedInstance, which copies ResponseCode's
        // message.
        return new ReturnResponse<>(SUCCESSED, null, result);
    }

    public static <T extends Serializable> ReturnResponse<T> FAIL(int code,String msg, T result) {
        return new ReturnResponse<>(code, msg, result);
    }

    /**
     * 是否处理成功
     */
    public boolean isSuccessed() {
        // A null code yields false before the comparison is reached.
        return (code != null) && (ResponseCode.SUCCESSED.getCode() == code);
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("ReturnResponse{");
        sb.append("code=").append(code);
        sb.append(", msg='").append(msg).append('\'');
        sb.append(", result=").append(result);
        sb.append('}');
        return sb.toString();
    }
}
