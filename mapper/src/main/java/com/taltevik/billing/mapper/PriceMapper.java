/*
 * Declares storage for prices: a map-driven lookup and add, plus primary-key and example-object
 * operations over Price and PriceExample.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.Price;
import com.taltevik.billing.domain.PriceExample;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PriceMapper {
	/**
	 * It returns a list, not a single Price, even when the map identifies one entry.
	 */
	public List<Price> getPrice(Map<String, Object> params);
	public int addPrice(Price price);

	int countByExample(PriceExample example);

	int deleteByExample(PriceExample example);

	int deleteByPrimaryKey(Long id);

	int insert(Price record);

	int insertSelective(Price record);

	List<Price> selectByExample(PriceExample example);

	Price selectByPrimaryKey(Long id);

	/**
	 * The record and the example are bound by name, so the statement reaches them as record.* and
	 * example.*.
	 */
	int updateByExampleSelective(@Param("record") Price record, @Param("example") PriceExample example);

	int updateByExample(@Param("record") Price record, @Param("example") PriceExample example);

	int updateByPrimaryKeySelective(Price record);

	int updateByPrimaryKey(Price record);
}
