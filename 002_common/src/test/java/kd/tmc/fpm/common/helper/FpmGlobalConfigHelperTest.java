/*
 * Saves fpm_global_config rows through the platform save service, then reads them back through
 * FpmGlobalConfigHelper to check how a stored text becomes a boolean switch and what an absent key
 * gives.
 */
package kd.tmc.fpm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The global switches the upgrade and analysis services read from stored fpm_global_config rows. */
class FpmGlobalConfigHelperTest {

    /**
     * Each call saves a new row, and the test's three keys are distinct, so no lookup has two rows
     * to choose between.
     */
    private static void store(String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("fpm_global_config");
        row.set("configkey", key);
        row.set("configvalue", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    void readsASwitchAsTrueOnlyForTheTextTrue() {
        // "TRUE" in capitals is expected to read as true, so the match ignores case, while "yes"
        // is expected to read as false.
        store("cfg.on", "TRUE");
        store("cfg.yes", "yes");
        store("cfg.text", "shrek");
        assertTrue(FpmGlobalConfigHelper.getBooleanConfigByKey("cfg.on"));
        assertFalse(FpmGlobalConfigHelper.getBooleanConfigByKey("cfg.yes"));
        // A key with no stored row is expected to give false from the boolean read and null from
        // loadConfig rather than an exception.
        assertFalse(FpmGlobalConfigHelper.getBooleanConfigByKey("cfg.missing"));
        assertEquals("shrek", FpmGlobalConfigHelper.loadConfig("cfg.text"));
        assertNull(FpmGlobalConfigHelper.loadConfig("cfg.missing"));
    }
}
