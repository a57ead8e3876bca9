/*
 * Declares storage for daily usage data: single-row operations by key, a map-driven count and list
 * pair, and a batch insert.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.DailyUsageData;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DailyUsageDataMapper {
    /**
     * The id is bound by the name id, the same name selectByPrimaryKey uses.
     */
    int deleteByPrimaryKey(@Param("id")Long id);

    int insert(DailyUsageData record);

    int insertSelective(DailyUsageData record);

    DailyUsageData selectByPrimaryKey(@Param("id")Long id);

    int updateByPrimaryKeySelective(DailyUsageData record);

    int countByParameters(Map<String, Object> params);

    List<DailyUsageData> selectListByParameters(Map<String, Object> params);

    int batchInsert(List<DailyUsageData> usageDataList);
}
