/*
 * Declares storage for flavor mappings: a list query from a typed condition, single lookups by
 * flavor code, by mapping sign or by id, an insert and an update by id.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.fs.condition.QueryFlavorMappingCondition;
import com.taltevik.billing.fs.model.FlavorMapping;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface FlavorMappingMapper {

    List<FlavorMapping> queryListByCondition(QueryFlavorMappingCondition condition);

    FlavorMapping getByFlavorCode(@Param("flavorCode") String flavorCode);

    FlavorMapping getByMappingSign(@Param("mappingSign") String mappingSign);

    FlavorMapping selectById(Long id);

    int insert(FlavorMapping flavorMapping);

    int updateSelectiveById(FlavorMapping flavorMapping);
}
