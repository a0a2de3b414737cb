/*
 * Looks up the metadata property of an entity field, using the fpm_matchrule entity when no entity
 * name is given, and also exposes fixed sets of dimension types and the entry separator.
 * getFieldType first checks a per-entity map held by the helper instance. On a miss it loads the
 * entity metadata and passes it to getAndCacheProperty, which scans either entry entities or
 * non-entry entities and stores every property it passes in that map. Lookups get cheaper on a
 * reused instance, and the cache lives as long as the instance does.
 */
package kd.tmc.fpm.business.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;

import org.apache.commons.lang3.StringUtils;

public class MatchRuleHelper {

    /**
     * 允许使用【维度成员】映射的【维度类型】
     */
    public static final Set<DimensionType> ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET
            = Collections.unmodifiableSet(Arrays.asList(
            DimensionType.ORG, DimensionType.CURRENCY, DimensionType.SUBJECTS,
            DimensionType.SETTLEMENT_TYPE, DimensionType.COMPANY, DimensionType.CUSTOM)
            .stream().collect(Collectors.toSet()));

    /**
     * 系统预定义【维度】中的【维度类型】
     */
    public static final Set<DimensionType> SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET
            = Collections.unmodifiableSet(Arrays.asList(
            DimensionType.ORG, DimensionType.PERIOD, DimensionType.CURRENCY, DimensionType.SUBJECTS
            ).stream()
            .collect(Collectors.toSet()));

    /**
     * 用户自定义【维度】中的【维度类型】
     */
    public static final Set<DimensionType> CUSTOMER_DEFINE_DIMENSION_DIMENSION_TYPE_SET
            = Collections.unmodifiableSet(Arrays.asList(
            DimensionType.SETTLEMENT_TYPE,  DimensionType.COMPANY, DimensionType.CUSTOM)
            .stream()
            .collect(Collectors.toSet()));

    /**
     * 分录分隔符
     */
    public static final String ENTRY_SEPARTOR = ".";

    //缓存，注意泄露问题
    private Map<String, Map<String, IDataEntityProperty>> PROPERTY_MAP_CACHE = new HashMap<>(8);

    /**
     * Returns null when no property has that key. A miss is not stored, so asking for the same
     * name again rescans the metadata.
     */
    public IDataEntityProperty getFieldType(String prop, String entityName) {
        if(StringUtils.isEmpty(entityName)) {
            entityName = "fpm_matchrule";
        }

        // The per-entity map is created on first use and filled by getAndCacheProperty. A later
        // call for any property that was already scanned returns below without touching metadata.
        Map<String, IDataEntityProperty> iDataEntityPropertyMap = PROPERTY_MAP_CACHE.get(entityName);
        if(Objects.isNull(iDataEntityPropertyMap)) {
            iDataEntityPropertyMap = new HashMap<>(128);
            PROPERTY_MAP_CACHE.put(entityName, iDataEntityPropertyMap);
        }

        IDataEntityProperty iDataEntityProperty = iDataEntityPropertyMap.get(prop);
        if(Objects.nonNull(iDataEntityProperty)) {
            return iDataEntityProperty;
        }

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityName);
        Collection<EntityType> entityTypeCollection = dataEntityType.getAllEntities().values();

        // A dot anywhere in the name selects the entry search, so "entry.amount" is matched only
        // against properties of entry entities.
        boolean isEntry = prop.indexOf(MatchRuleHelper.ENTRY_SEPARTOR) != -1;
        return getAndCacheProperty(prop,entityTypeCollection,isEntry, iDataEntityPropertyMap);
    }

    /**
     * The scan stops at the first match. Properties after it in that entity type, and in later
     * entity types, are cached only by a later call.
     */
    private IDataEntityProperty getAndCacheProperty(String prop, Collection<EntityType> entityTypes
            , boolean isEntry, Map<String, IDataEntityProperty> iDataEntityPropertyMap){
        for (EntityType entityType : entityTypes) {
            String name = StringUtils.EMPTY;
            //判断过滤是否是当前分录
            if(isEntry) {
                if(!EntryType.class.isAssignableFrom(entityType.getClass())){
                    continue;
                }
                // Entry keys carry the entry name as a prefix: entry "e1" with property "amt" is
                // stored as "e1.amt", which is the form a caller must pass.
                name = isEntry ? entityType.getName() + MatchRuleHelper.ENTRY_SEPARTOR : StringUtils.EMPTY;
            } else {
                if(EntryType.class.isAssignableFrom(entityType.getClass())){
                    continue;
                }
            }

            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty entityProperty : properties) {
                String propName = name + entityProperty.getName();
                //是否已有缓存
                if(iDataEntityPropertyMap.containsKey(propName)) {
                    // The first property seen under a key is kept; a later entity type with the
                    // same key never replaces it.
                    continue;
                }

                //放入缓存
                iDataEntityPropertyMap.put(propName, entityProperty);
                if(StringUtils.equals(prop, propName)) {
                    return entityProperty;
                }
            }
        }

        // Reached when no scanned property key equals prop.
        return null;
    }
}
