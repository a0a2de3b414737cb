/*
 * Looks up the database route key declared in an entity's metadata, found through the metadata
 * cache by entity name.
 */
package kd.tmc.fpm.business.utils;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class DbRouteUtil {

    /**
     * 通过实体获取DBRouteKey
     */
    public static String getDbRouteKey(String entityName) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        return dataEntityType.getDBRouteKey();
    }
}
