package com.taltevik.billing.service;

import com.taltevik.billing.fs.Formula;
import com.taltevik.billing.fs.model.FlavorMapping;

import java.util.List;
import java.util.Map;

/**
 * Flavor checks and lookups for one app and service. Formula maps hold numeric values keyed by
 * name.
 */
public interface FlavorService {

    /**
     * 验证规格公式
     *
     * @param appCode
     * @param serviceCode
     * @param formulaList
     */
    void checkFlavorFormula(String appCode, String serviceCode, List<Formula> formulaList);

    /**
     * 计算订单使用量 匹配到的规格
     *
     * @param appCode
     * @param serviceCode
     * @param formulaMap
     * @return
     */
    FlavorMapping getMatchedFlavorMappingByFormula(String appCode, String serviceCode, Map<String, Number> formulaMap);

    Map<String, Number> convertResourceFormulaToBillFormula(String appCode, String serviceCode, Map<String, Number> resourceFormula);
}
