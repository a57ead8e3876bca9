/*
 * Declares storage for bills in two styles: primary-key and example-object methods over Bill and
 * BillExample, and map-driven queries and batch writes returning bills, counts, DailyBillInfo,
 * TotalFeeInfo and BigDecimal values. Each count method takes the same map type as its list
 * partner, such as getCount with getBills or countAllBillListByParameters with
 * getAllBillListByParameters, so one map can drive both.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.BillExample;
import com.taltevik.billing.domain.DailyBillInfo;
import com.taltevik.billing.domain.TotalFeeInfo;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BillMapper {

	int countByExample(BillExample example);

	int deleteByExample(BillExample example);

	int deleteByPrimaryKey(Long id);

	int insert(Bill record);

	int insertSelective(Bill record);

	List<Bill> selectByExample(BillExample example);

	Bill selectByPrimaryKey(Long id);

	/**
	 * Both arguments are bound by name, so the statement reaches the new values as record.* and
	 * the filter as example.*.
	 */
	int updateByExampleSelective(@Param("record") Bill record, @Param("example") BillExample example);

	int updateByExample(@Param("record") Bill record, @Param("example") BillExample example);

	int updateByPrimaryKeySelective(Bill record);

	int updateByPrimaryKey(Bill record);
	
	public long add(Bill bill);
	public int getCount(Map<String, Object> params);
	public int getCountToUC(Map<String, Object> params);
	public int getCount2(Map<String, Object> params);
	public Bill getBill(Map<String, Object> params);
	public List<Bill> getBills(Map<String, Object> params);
	public List<Bill> getBillsToUC(Map<String, Object> params);
	public List<Bill> getBills2(Map<String, Object> params);
	public List<Bill> getBillsByFilter(Map<String, Object> params);
	public int getBillsCountByFilter(Map<String, Object> params);
	public int update(Map<String, Object> params);
	public List<String> getBills4Arrearage();
	
	public List<Bill> getEbsBills(Map<String, Object> params);
	
	public Bill getLastBill(long orderId);

	public Bill getLastBillByGuid(String guid);

	public DailyBillInfo dailyBillInfo(Map<String, Object> params);

	/**
	 * The result is a BigDecimal reference, so callers should check it for null before doing
	 * arithmetic.
	 */
	public BigDecimal getOutstandingFeeByPin(String pin);

	public Bill getEarliestBillInArrear(Map<String, Object> params);

	public Bill getLatestBillInArrear(Map<String, Object> params);
    
    int batchInsert(List<Bill> billList);

	/**
	 * Unlike the single-record update methods, this returns void, so no affected-row count reaches
	 * the caller.
	 */
	void batchUpdateByPrimaryKeySelective(List<Bill> billList);
    
    /**
     * The status is a boxed Integer and may be passed as null; the list is bound as orderIds.
     */
    List<Bill> getLastBillByOrderIds(@Param("orderIds")List<Long> orderIds, @Param("status")Integer status);
    
    List<Bill> getLastBillByOrderMids(List<String> orderMidList);
    
    Bill getFirstBill(@Param("guid")String guid);

	/**
	 * The result is a boxed Integer, so unboxing it without a null check can throw
	 * NullPointerException.
	 */
	Integer countAllBillListByParameters(Map<String, Object> params);

	List<Bill> getAllBillListByParameters(Map<String, Object> params);

	void batchUpdateResourceId(List<Bill> newBillList);

    TotalFeeInfo getTotalFeeInfoByPin(Map<String, Object> param);

	BigDecimal getArrearFeeByPin(Map<String, Object> parameters);
	
	BigDecimal getUpdateFeeByPin(Map<String, Object> parameters);

}
