/*
 * Resolves base data records by display name instead of by id. For each entity type it takes a
 * list of names and queries the name field for matching ids. It then loads the full records and
 * stores them keyed by name in the inherited map, so getBaseData(entityType, name) returns the
 * record.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class BaseDataByNameProvider extends FpmBaseDataProvider {

    public BaseDataByNameProvider(Map<String, List<String>> baseDataMap) {
        initDataMap(baseDataMap);
    }

    private void initDataMap(Map<String, List<String>> baseDataMap) {
        for (Map.Entry<String, List<String>> entry : baseDataMap.entrySet()) {
            String entityType = entry.getKey();
            List<String> idSet = entry.getValue();
            // Entity types with an empty name list get no entry, so lookups for them return null
            // or an empty list.
            if (idSet.size() > 0) {
                List<Object> collect = idSet.stream().filter(item -> item != null).collect(Collectors.toList());
                DynamicObject[] load = new DynamicObject[0];
                if(CollectionUtils.isNotEmpty(collect)){
                    DynamicObjectCollection queryColl = QueryServiceHelper.query(entityType,"id",new QFilter[]{new QFilter("name","in",collect)});
                    if(CollectionUtils.isNotEmpty(queryColl)){
                        collect = queryColl.stream().map(item->item.getLong("id")).collect(Collectors.toList());
                        load = TmcDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType(entityType));
                    }
                }
                // Keyed by the name field; when two loaded records share a name, the first is
                // kept. If no names matched, load stays empty and an empty map is still stored for
                // the type.
                Map<Object, DynamicObject> dataMap = Arrays.stream(load).collect(Collectors.toMap( item -> item.getString("name"), o1 -> o1,(k1,k2)->k1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}
