/*
 * Reads the billing types that match a parameter map; this lookup is the only operation declared.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.BillingType;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface BillingTypeMapper {
	public List<BillingType> getBillingTypes(Map<String, Object> params);
}
