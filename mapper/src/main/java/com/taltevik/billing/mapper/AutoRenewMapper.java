/*
 * Declares storage for auto-renew settings: insert and update of one record, lookups by resource
 * or by resource-id list, and a query built from a typed condition object.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.AutoRenew;
import com.taltevik.billing.fs.vo.AutoRenewCondition;

import java.util.List;
import java.util.Map;

public interface AutoRenewMapper {

	int insertAutoRenew(AutoRenew autoRenew);

	int updateAutoRenew(AutoRenew autoRenew);
	
	AutoRenew selectByResource(Map<String,Object> params);
	
	List<AutoRenew> getAutoRenewListByResourceIds(Map<String,Object> params);

	List<String> getAutoRenewResourceIds(Map<String,Object> params);

	List<AutoRenew> queryByCondition(AutoRenewCondition autoRenewCondition);


}
