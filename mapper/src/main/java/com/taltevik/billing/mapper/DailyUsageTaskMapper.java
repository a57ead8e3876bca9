/*
 * Declares storage for daily usage tasks: batch and single inserts, read, update and delete by
 * key, a newest-task lookup, and a map-driven count and list pair.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.DailyUsageTask;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DailyUsageTaskMapper {
    int batchInsert(List<DailyUsageTask> taskList);

    int deleteByPrimaryKey(@Param("id")Long id);

    int insert(DailyUsageTask record);

    int insertSelective(DailyUsageTask record);

    DailyUsageTask selectByPrimaryKey(@Param("id")Long id);

    int updateByPrimaryKeySelective(DailyUsageTask record);

    /**
     * It takes no parameters, so which task counts as newest is decided entirely by the mapped
     * statement.
     */
    DailyUsageTask selectNewestTask();

    int countByParameters(Map<String, Object> params);

    List<DailyUsageTask> selectListByParameters(Map<String, Object> params);
}
