/*
 * Plain unchecked exception carrying only an optional message, with no constructor that takes a
 * cause.
 */
package com.taltevik.billing.service.exception;

/**
 * 不支持当前订单所属产品或者服务
 */
public class UnsupportProductOrServiceException extends RuntimeException {
	public UnsupportProductOrServiceException() {}

	public UnsupportProductOrServiceException(String message) {
		super(message);
	}
}
