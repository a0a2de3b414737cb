/*
 * Reads settings from fpm_global_config by configkey. loadConfig returns configvalue of the first
 * loaded row, or null when none match. getBooleanConfigByKey parses that value's text, so a
 * missing key or any text other than "true" in any letter case yields false.
 */
package kd.tmc.fpm.common.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 *@description: 配置文件工具类
 */
public class FpmGlobalConfigHelper {

    /***获取bool类型配置
     * @param key
     * @return
     */
    public static boolean getBooleanConfigByKey(String key){
        return Optional.ofNullable(loadConfig(key)).map(item -> Boolean.parseBoolean(item.toString())).orElse(false);
    }

    public static Object loadConfig(String key) {
        DynamicObject[] config = BusinessDataServiceHelper.load("fpm_global_config", "configvalue",
            new QFilter[]{new QFilter("configkey", "=", key)});
        if (config != null && config.length != 0) {
            return config[0].get("configvalue");
        }
        return null;
    }


}
