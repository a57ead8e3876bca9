/*
 * Declares storage for orders: primary-key and example-object operations over Order and
 * OrderExample, map-driven lookups for current, expiring, usage and aggregated orders, and batch
 * insert and update calls. Several queries come in count and list pairs that share a parameter
 * type, such as getAggregateOrdersCount with getAggregateOrderList and countAllOrderByParameters
 * with getAllOrderByParameters.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.Order;
import com.taltevik.billing.domain.OrderExample;
import com.taltevik.billing.fs.AggregateOrderCondition;
import com.taltevik.billing.fs.Pagination;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderMapper {

	int countByExample(OrderExample example);

	int deleteByExample(OrderExample example);

	int deleteByPrimaryKey(Long id);

	int insert(Order record);

	int insertSelective(Order record);

	List<Order> selectByExample(OrderExample example);

	Order selectByPrimaryKey(Long id);

	int updateByExampleSelective(@Param("record") Order record, @Param("example") OrderExample example);

	int updateByExample(@Param("record") Order record, @Param("example") OrderExample example);

	int updateByPrimaryKeySelective(Order record);

	int updateByPrimaryKey(Order record);

	public int add(Order order);

	public int replaceUpdate(Order order);

	public int update(Map<String, Object> params);

	public int updateOrder(Map<String, Object> params);

	public int updateOrderStatusById(Map<String, Object> params);

	public Order getOrder(Map<String, Object> params);

	public Order getCurrentOrderByResource(Map<String, Object> params);

	public Order getLatestOnetimeOrderByResource(Map<String, Object> params);

	public List<Order> getOrders(Map<String, Object> params);
	public List<Order> getOrdersByRequestIdAndOpType(Map<String, Object> params);

	public List<Order> getFinishAndDiscardOrders(Map<String, Object> params);

	public int getOrderCount(Map<String, Object> params);

	public int getExpiringOrderCount(Map<String, Object> params);

	public java.util.List<Order> getExpiringOrders(Map<String, Object> params);

	public List<String> getExpiringResourceIds(Map<String, Object> params);

	public java.util.Date getOrderResourceCreateTime(String pin, String resourceId);

	public Order getOrderById(long orderId);

	public List<Order> getExpiredMonthlyOrders(@Param("pin") String pin);

	/**
	 * A single unannotated list reaches the statement under the MyBatis default name list, not a
	 * chosen name.
	 */
	int batchUpdateByPrimaryKeySelective(List<Order> list);

	int batchInsert(List<Order> orderList);

	List<Order> getLastOrderInCreateOpTypeByGuids(List<String> orderGuidList);

	public List<Order> getLastOrderInCreateOpTypeByRequestIds(List<String> requestIdList);

	public int getAggregateOrdersCount(@Param("cond") AggregateOrderCondition cond);

	/**
	 * The condition and the page are bound as cond and page, so the statement reads their fields
	 * as cond.* and page.*; getAggregateOrdersCount uses the same cond name.
	 */
	public List<Order> getAggregateOrderList(@Param("cond") AggregateOrderCondition cond, @Param("page") Pagination page);

	/**
	 * Both lists are bound by name, as requestIds and opTypes.
	 */
	public List<Order> getOrderListGroupByRequestIds(@Param("requestIds")List<String> requestIds, @Param("opTypes")List<Integer> opTypes);

	public Order getBizPreOrder(@Param("guid") String guid);

	List<Order> selectMainOrder4Charge(@Param("pin") String pin, @Param("requestId") String requestId);
	/**
	 * 根据订单RequestId查询子订单集合
	 * @param requestId
	 * @return List<Order>
	 */
	public List<Order> getSubOrders(@Param("requestId") String requestId);

	/**
	 * The result is a boxed Integer, so callers must check it for null before unboxing.
	 */
	Integer countAllOrderByParameters(Map<String, Object> parameters);

	List<Order> getAllOrderByParameters(Map<String, Object> parameters);

	int batchUpdateResourceId(List<Order> orderList);

	List<String> getExpiringServiceList(String pin);

	/**
	 * It returns a single order: when nothing matches, MyBatis returns null, and when more than
	 * one row matches, MyBatis throws instead of picking one.
	 */
	Order selectValidOrderByResourceId(@Param("resourceId") String resourceId);

	Order selectValidOrderByResourceIdFromAll(@Param("resourceId") String resourceId);

	int countAllUsageOrdes(Map<String, Object> parameters);

	List<Order> getAllUsageOrdes(Map<String, Object> parameters);

}
