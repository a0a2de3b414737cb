/*
 * Preloads the base data referenced by a list of dimension member mappings. The first pass
 * gathers, per entity type, the union of all main ids. For mappings flagged as having an assist
 * entity, it also gathers all assist ids. The second pass loads each entity type's records in one
 * call and stores them keyed by primary key in the inherited map, which getBaseData and
 * getMultiBaseData then read.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;

public class DimMappingBaseDataProvider extends FpmBaseDataProvider {
    public DimMappingBaseDataProvider(List<DimMemberMapping> memberMappingList) {
        initDataMap(memberMappingList);
    }


    private void initDataMap(List<DimMemberMapping> memberMappingList) {
        // Entity type to ids to load. Several mappings may share an entity type, so their ids are
        // merged rather than overwritten.
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>(16);

        for(DimMemberMapping dimMemberMapping : memberMappingList){
            String mainEntityType = dimMemberMapping.getMainEntityType();
            String assistEntityType = dimMemberMapping.getAssistEntityType();
            boolean assistEntity = dimMemberMapping.isAssistEntity();
            List<MappingInfo> mappings = dimMemberMapping.getMappings();
            Set<Object> currMainIdList = mappings.stream().map(item -> item.getMainId()).collect(Collectors.toSet());
            if (currMainIdList != null) {
                // Merges ids already gathered for this type: for example, {1,2} from an earlier
                // mapping plus {2,3} now gives {1,2,3}.
                Set<Object> mainIdSet = baseDataIdMap.get(mainEntityType);
                if(mainIdSet!=null){
                    currMainIdList.addAll(mainIdSet);
                }
                baseDataIdMap.put(mainEntityType, currMainIdList);
            }
            // Assist ids are gathered only when the mapping says it uses an assist entity;
            // otherwise this mapping adds nothing for its assist entity type.
            if(assistEntity){
                Set<Object> currAssistIdList = mappings.stream().map(item -> item.getAssistId()).collect(Collectors.toSet());
                if(currAssistIdList!=null){
                    Set<Object> assistIdList = baseDataIdMap.get(assistEntityType);
                    if(assistIdList!=null){
                        currAssistIdList.addAll(assistIdList);
                    }
                    baseDataIdMap.put(assistEntityType, currAssistIdList);
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Each id is turned into a Long through its string form, so a non-numeric id
                // throws NumberFormatException and aborts the constructor.
                List<Long> collect = idSet.stream().map(item->Long.valueOf(item.toString())).collect(Collectors.toList());
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(item -> item.getPkValue(), o1 -> o1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}
