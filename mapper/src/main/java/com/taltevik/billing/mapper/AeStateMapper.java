/*
 * Declares storage operations for AeState records: an insert, list and count lookups driven by a
 * key-value parameter map, and a batch resource-id update over a list of records.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.AeState;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public interface AeStateMapper {

	public int add(AeState aeState);

	public List<AeState> getListByResource(Map<String,Object> params);

	public List<AeState> getListByParams(Map<String,Object> params);

	public int getCountByParams(Map<String,Object> params);

	List<AeState> getAllAeStatesByParameters(Map<String, Object> parameters);

	int countAllAeStatesByParameters(Map<String, Object> parameters);

    int batchUpdateResourceId(List<AeState> aeStates);

}
