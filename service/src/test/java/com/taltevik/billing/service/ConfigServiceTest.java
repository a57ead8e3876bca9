/*
 * Checks ConfigService against the test database. A stored value can be read back by key and
 * updated, and invalid input makes insert and update return false without writing a row. Each test
 * uses a fresh key from uid, so rows left by other tests or runs do not interfere.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taltevik.billing.domain.Config;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 配置值
 */
class ConfigServiceTest extends BillingTestBase {

    @Autowired
    private ConfigService configService;

    private static Config config(String key, Integer value) {
        Config config = new Config();
        config.setKey(key);
        config.setValue(value);
        return config;
    }

    @Test
    void valueIsInsertedReadAndUpdated() {
        String key = uid("cfg");
        assertNull(configService.selectByKey(key));
        assertTrue(configService.insert(config(key, 3)));
        assertEquals(3, configService.selectByKey(key).getValue().intValue());
        assertTrue(configService.updateByKey(config(key, 0)));
        assertEquals(0, configService.selectByKey(key).getValue().intValue());
        assertEquals(key, configService.selectByKey(key).getKey());
    }

    @Test
    void blankKeysMissingValuesAndDuplicatesAreRefused() {
        String key = uid("cfg");
        // A blank key reads as null and is refused for both insert and update. None of the refused
        // inserts for the fresh key leave a row behind.
        assertNull(configService.selectByKey(" "));
        assertFalse(configService.insert(config(" ", 1)));
        assertFalse(configService.insert(config(key, null)));
        // A value of 0 is refused on insert, although updateByKey accepts 0 in the other test.
        assertFalse(configService.insert(config(key, 0)));
        assertFalse(configService.insert(null));
        assertFalse(configService.updateByKey(config("", 1)));
        assertNull(configService.selectByKey(key));

        assertTrue(configService.insert(config(key, 5)));
        // A second insert of an existing key fails, and a null update leaves the stored 5 in
        // place.
        assertFalse(configService.insert(config(key, 6)));
        assertFalse(configService.updateByKey(config(key, null)));
        assertEquals(5, configService.selectByKey(key).getValue().intValue());
    }
}
