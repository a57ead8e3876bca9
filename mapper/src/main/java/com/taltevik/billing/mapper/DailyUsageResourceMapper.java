/*
 * Declares storage for daily usage resources: row operations by key, map-driven count and list
 * queries, a lookup by id list, a batch insert and a logical delete.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.DailyUsageResource;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface DailyUsageResourceMapper {
    int deleteByPrimaryKey(@Param("id")Long id);

    int insert(DailyUsageResource record);

    int insertSelective(DailyUsageResource record);

    DailyUsageResource selectByPrimaryKey(@Param("id")Long id);

    int updateByPrimaryKeySelective(DailyUsageResource record);


    int countByParameters(Map<String, Object> params);

    List<DailyUsageResource> selectListByParameters(Map<String, Object> params);

    List<DailyUsageResource> selectListByIds(List<Long> idList);

    int batchInsert(List<DailyUsageResource> resourceList);

    /**
     * The caller supplies the flag value, bound as isLogicalDeleted, together with the row id;
     * both are bound by name.
     */
    int logicalDelete(@Param("id")Long id,@Param("isLogicalDeleted")Integer isLogicalDeleted);
}
