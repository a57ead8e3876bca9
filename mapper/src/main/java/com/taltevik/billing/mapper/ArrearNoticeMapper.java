/*
 * Declares storage operations for arrear notices: an insert, lookups by parameter map, lists of
 * user pins, a bulk update by id list, and a batch resource-id update.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.ArrearNotice;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ArrearNoticeMapper {
	public int add(ArrearNotice arrearNotice);
	public List<ArrearNotice> getListByPin(Map<String,Object> params);
	public List<String> getArrearUserPins(Map<String,Object> params);

	/**
	 * The list is bound under the name ids, which is the name the mapped statement must use to
	 * reach it.
	 */
	void updateByIds(@Param("ids") List<Long> ids);

	int countAllArrearNoticeByParameters(Map<String, Object> params);

	List<ArrearNotice> getAllArrearNoticeByParameters(Map<String, Object> params);

	int batchUpdateResourceId(List<ArrearNotice> newArrearNoticeList);

	List<String> getAllArrearUserPins(Map<String, Object> params);

	List<ArrearNotice> getListByParameters(Map<String, Object> parameters);

	ArrearNotice getArrearNoticeByBillId(Map<String, Object> parameters);

}
