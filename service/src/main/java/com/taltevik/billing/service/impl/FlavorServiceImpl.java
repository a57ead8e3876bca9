/*
 * Matches a resource formula, a map of resource keys to numbers, against the flavor mappings
 * stored for an app and service. It uses that match to validate orders and to rewrite formulas for
 * billing. Both checkFlavorFormula and convertResourceFormulaToBillFormula delegate to
 * getMatchedFlavorMappingByFormula, which queries the mapper with status 0 and returns the first
 * mapping whose every key-value pair is found in the formula. Both callers raise BizException when
 * nothing matches and CommonUtils reports that the service must be sold by flavor.
 */
package com.taltevik.billing.service.impl;

import com.taltevik.billing.common.CommonUtils;
import com.taltevik.billing.fs.Formula;
import com.taltevik.billing.fs.condition.QueryFlavorMappingCondition;
import com.taltevik.billing.fs.model.FlavorMapping;
import com.taltevik.billing.mapper.FlavorMappingMapper;
import com.taltevik.billing.service.FlavorService;
import com.taltevik.billing.service.OrderServiceImpl;
import com.taltevik.billing.service.exception.BizException;
import com.alibaba.fastjson.JSONArray;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlavorServiceImpl implements FlavorService {

    private static Logger logger =
        LogManager.getLogger(OrderServiceImpl.class);

    @Autowired
    private FlavorMappingMapper flavorMappingMapper;

    @Override
    public void checkFlavorFormula(String appCode, String serviceCode,
        List<Formula> formulaList) {
        logger.info(
            "checkFlavorFormula - begin, appCode:{}, serviceCode:{}, formulaList:{}",
            appCode, serviceCode, formulaList);
        if (CollectionUtils.isEmpty(formulaList)) {
            throw new BizException("formulaList can't be empty!");
        }
        // Flattens the list into a map for lookup; if two formulas share a key, the later one's
        // value wins.
        Map<String, Number> formulaMap = new HashMap<>();
        for (Formula formula : formulaList) {
            formulaMap.put(formula.getKey(), formula.getValue());
        }
        FlavorMapping matchedFlavor =
            getMatchedFlavorMappingByFormula(appCode, serviceCode, formulaMap);
        boolean matched = matchedFlavor != null;
        logger.info(
            "checkFlavorFormula - end, matchedFlavor:{}, matched:{}",
            matchedFlavor, matched);
        // A missing match is an error only for services that must be sold by flavor; otherwise the
        // check returns normally.
        if (!matched && CommonUtils.isSerivceMustSaledByFlavor(serviceCode)) {
            logger.error(
                "formula don't match any flavor! serviceCode:{}, formulas:{}",
                serviceCode, formulaMap);
            throw new BizException(
                "service_code:" + serviceCode
                    + " must sale by flavor, formula doesn't match any flavor!");
        }
    }

    @Override
    public FlavorMapping getMatchedFlavorMappingByFormula(String appCode,
        String serviceCode, Map<String, Number> formulaMap) {
        logger.info(
            "getMatchedFlavorCodeByFormula - begin, appCode:{}, serviceCode:{}, formula:{}",
            appCode, serviceCode, formulaMap);
        // Returning null here lets callers treat a service without flavor support the same as a
        // formula that matched nothing.
        if (!CommonUtils.isServiceSupportFlavor(serviceCode)) {
            logger.info("serviceCode:{}, doesn't be saled by flavor!",
                serviceCode);
            return null;
        }
        QueryFlavorMappingCondition condition =
            new QueryFlavorMappingCondition();
        condition.setAppCode(appCode);
        condition.setServiceCode(serviceCode);
        condition.setStatus(0);
        List<FlavorMapping> flavorMappingList =
            flavorMappingMapper.queryListByCondition(condition);
        // An empty candidate list or an empty formula yields null, and this is logged as an error.
        if (CollectionUtils.isEmpty(flavorMappingList)
            || MapUtils.isEmpty(formulaMap)) {
            logger.error(
                "getMatchedFlavorCodeByFormula - error, please check flavor_mapping database table!, appCode:{}, serviceCode:{}",
                appCode, serviceCode);
            return null;
        }
        FlavorMapping matchFlavor = null;
        // Candidates are tried in the order the mapper returns them, and the first full match
        // wins, so later mappings that would also match are never considered.
        for (FlavorMapping flavorMapping : flavorMappingList) {
            int matchSize = 0;
            String mappingDetailJsonStr = flavorMapping.getMapping();
            if (StringUtils.isBlank(mappingDetailJsonStr)) {
                logger.error(
                    "flavorMapping mapping should't be empty!, flavorMapping:{}",
                    flavorMapping);
                continue;
            }
            // The mapping column holds a JSON object of resource key to integer amount, for
            // example {"cpu":2,"mem":4}.
            Map<String, Integer> mappingDetail = JSONArray
                .parseObject(mappingDetailJsonStr, HashMap.class);
            for (Entry<String, Integer> item : mappingDetail.entrySet()) {
                String key = item.getKey();
                Integer value = item.getValue();
                // The formula value is truncated with intValue before comparing, so 4.0 and 4.9
                // both equal a mapped 4. The first key that is missing or mismatched stops the
                // inner loop early.
                if (formulaMap.containsKey(key)
                    && value.equals(formulaMap.get(key).intValue())) {
                    matchSize++;
                } else {
                    break;
                }
            }
            // matchSize reaches the mapping's size only when no break happened. For example,
            // mapping {cpu:2, mem:4} against formula {cpu:2, mem:4, disk:100} counts 2 of 2 and
            // matches, because extra formula keys are ignored. A mapping that parses to an empty
            // object counts 0 of 0 and therefore also matches.
            if (matchSize == mappingDetail.size()) {
                matchFlavor = flavorMapping;
                break;
            }
        }
        logger.info("getMatchedFlavorCodeByFormula - end, result:{}",
            matchFlavor);
        return matchFlavor;
    }

    @Override
    public Map<String, Number> convertResourceFormulaToBillFormula(
        String appCode, String serviceCode, Map<String, Number> resourceFormula) {
        logger.info(
            "convertResourceFormulaToBillFormula - begin, appCode:{}, serviceCode:{}, formulaMap:{}",
            appCode, serviceCode, resourceFormula);
        FlavorMapping matchFlavor = getMatchedFlavorMappingByFormula(appCode,
            serviceCode, resourceFormula);
        // Without a match the formula is returned unchanged, unless the service must be sold by
        // flavor.
        if (matchFlavor == null) {
            if (CommonUtils.isSerivceMustSaledByFlavor(serviceCode)) {
                throw new BizException(
                    "resourceFormula doesn't match any flavor!");
            }
            return resourceFormula;
        }
        Map<String, Integer> flavorMappingFormulaMap = JSONArray
            .parseObject(matchFlavor.getMapping(), HashMap.class);
        Map<String, Number> result = new HashMap<>();
        // Keys covered by the flavor are dropped and the rest are copied. For the example above,
        // the result before ignored elements are removed is {disk:100, <flavorCode>:1}.
        for (Entry<String, ? extends Number> item : resourceFormula
            .entrySet()) {
            String key = item.getKey();
            if (flavorMappingFormulaMap.containsKey(key)) {
                continue;
            }
            result.put(key, item.getValue());
        }
        // The matched flavor itself is billed as a single unit under its flavor code.
        result.put(matchFlavor.getFlavorCode(), 1);
        CommonUtils.removeBillIgnoreElements(result);
        logger.info("convertResourceFormulaToBillFormula - end, result:{}",
            result);
        return result;
    }

}
