/*
 * Inserts JmqFailMessage records; it declares no read or update operations.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.JmqFailMessage;

public interface JmqFailMessageMapper {

	int insertJmqFailMessage(JmqFailMessage jmqFailMessage);
	
}
