/*
 * Exercises FlavorService on flavor_mapping rows written under a fresh app code. It covers
 * checking a resource formula against the flavors, finding the flavor whose mapping matches a
 * formula, and rewriting a resource formula into a bill formula keyed by that flavor. With the
 * same rows, service code vm requires a match, while rds and ip accept a formula that matches
 * nothing and leave it unchanged. The row with status 1 is not matched.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.taltevik.billing.fs.Formula;
import com.taltevik.billing.service.exception.BizException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 规格校验、匹配规格映射、资源公式转为计费公式
 */
class FlavorServiceTest extends BillingTestBase {

    @Autowired
    private FlavorService flavorService;

    /** flavor rows of a fresh app: "small" cpu 1 mem 2, "large" cpu 2 mem 4, an inactive and an empty one */
    private String app(String serviceCode) {
        String app = uid("app");
        String sql = "INSERT INTO flavor_mapping (app_code, service_code, flavor_code, mapping, status) VALUES (?, ?, ?, ?, ?)";
        jdbc.update(sql, app, serviceCode, "empty", "", 0);
        jdbc.update(sql, app, serviceCode, "small", "{\"cpu\":1,\"mem\":2}", 0);
        jdbc.update(sql, app, serviceCode, "large", "{\"cpu\":2,\"mem\":4}", 0);
        jdbc.update(sql, app, serviceCode, "huge", "{\"cpu\":4,\"mem\":8}", 1);
        return app;
    }

    /**
     * Builds a map from alternating key/value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key or non-Number value throws
     * ClassCastException.
     */
    private static Map<String, Number> formula(Object... keysAndValues) {
        Map<String, Number> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (Number) keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Converts the map into the Formula entries that checkFlavorFormula takes. Their order follows
     * HashMap iteration.
     */
    private static List<Formula> formulaList(Map<String, Number> map) {
        List<Formula> list = new ArrayList<>();
        map.forEach((k, v) -> {
            Formula f = new Formula();
            f.setKey(k);
            f.setValue(v);
            list.add(f);
        });
        return list;
    }

    /**
     * cpu 2 with mem 4.0 matches large, although mem is a Double and disk and bw are extra keys.
     * The conversion replaces cpu and mem with large = 1, keeps disk 40 and leaves out bw, whose
     * value is 0. cpu 1 with mem 2 matches small.
     */
    @Test
    void resourceFormulaBecomesTheBillFormulaOfItsFlavor() {
        String app = app("vm");
        Map<String, Number> resource = formula("cpu", 2, "mem", 4.0, "disk", 40, "bw", 0);
        flavorService.checkFlavorFormula(app, "vm", formulaList(resource));
        assertEquals("large", flavorService.getMatchedFlavorMappingByFormula(app, "vm", resource).getFlavorCode());
        assertEquals(formula("disk", 40, "large", 1), flavorService.convertResourceFormulaToBillFormula(app, "vm", resource));
        assertEquals("small", flavorService.getMatchedFlavorMappingByFormula(app, "vm", formula("cpu", 1, "mem", 2)).getFlavorCode());
    }

    /**
     * A formula that matches only the status-1 row, or that lacks mem, finds no flavor. For vm,
     * both the check and the conversion throw BizException; for rds, the check passes and the
     * conversion returns the formula as given.
     */
    @Test
    void formulasMatchingNoFlavorAreRefusedOnlyWhereFlavorsAreRequired() {
        String vmApp = app("vm");
        String rdsApp = app("rds");
        Map<String, Number> inactive = formula("cpu", 4, "mem", 8);
        Map<String, Number> partial = formula("cpu", 2, "disk", 40);
        for (Map<String, Number> f : List.of(inactive, partial)) {
            assertNull(flavorService.getMatchedFlavorMappingByFormula(vmApp, "vm", f));
            assertThrows(BizException.class, () -> flavorService.checkFlavorFormula(vmApp, "vm", formulaList(f)));
            assertThrows(BizException.class, () -> flavorService.convertResourceFormulaToBillFormula(vmApp, "vm", f));
            flavorService.checkFlavorFormula(rdsApp, "rds", formulaList(f));
            assertEquals(f, flavorService.convertResourceFormulaToBillFormula(rdsApp, "rds", f));
        }
        // a service not sold by flavor, and an app without flavor rows
        Map<String, Number> large = formula("cpu", 2, "mem", 4);
        // Service ip gets no match yet keeps its formula. An app with no rows finds nothing and
        // fails the vm check, and an empty formula list also fails for vm.
        assertNull(flavorService.getMatchedFlavorMappingByFormula(vmApp, "ip", large));
        assertEquals(large, flavorService.convertResourceFormulaToBillFormula(vmApp, "ip", large));
        assertNull(flavorService.getMatchedFlavorMappingByFormula(uid("app"), "vm", large));
        assertThrows(BizException.class, () -> flavorService.checkFlavorFormula(uid("app"), "vm", formulaList(large)));
        assertThrows(BizException.class, () -> flavorService.checkFlavorFormula(vmApp, "vm", Collections.emptyList()));
    }
}
