/*
 * Declares archive storage for orders: an insert and a latest-by-id lookup that work on Order
 * objects, and batch and example-based operations that work on OrderArchive objects.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderArchive;
import com.taltevik.billing.domain.OrderArchiveExample;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderArchiveMapper {
	/**
	 * It takes an Order, not an OrderArchive, so this method and batchInsert accept different
	 * record types.
	 */
	public int add(Order order);
	public List<Order> getLatestById(Map<String,Object> params);

	/*
	 * 数据归档
	 */
	public int batchInsert(List<OrderArchive> orderArchiveList);

	int countByExample(OrderArchiveExample example);

	int deleteByExample(OrderArchiveExample example);

	int insert(OrderArchive record);

	int insertSelective(OrderArchive record);

	List<OrderArchive> selectByExample(OrderArchiveExample example);

	int updateByExampleSelective(@Param("record") OrderArchive record, @Param("example") OrderArchiveExample example);

	int updateByExample(@Param("record") OrderArchive record, @Param("example") OrderArchiveExample example);

}
