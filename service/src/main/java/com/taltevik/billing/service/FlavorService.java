package com.taltevik.billing.service;

import com.taltevik.billing.fs.Formula;
import com.taltevik.billing.fs.model.FlavorMapping;

import java.util.List;
import java.util.Map;

public interface FlavorService {

    /**
     * 验证规格公式
     *
     * @param pin
     * @param appCode
     * @param formulaList
     */
    void checkFlavorFormula(String pin, String appCode, List<Formula> formulaList);

    /**
     * 计算订单使用量 匹配到的规格
     *
     * @param pin
     * @param appCode
     * @param instanceTimedDatas
     * @return
     */
    FlavorMapping getMatchedFlavorMappingByFormula(String pin, String appCode, Map<String, Number> instanceTimedDatas);

    Map<String, Number> convertResourceFormulaToBillFormula(String pin, String appCode, Map<String, Number> instanceTimedDatas);
}
