/*
 * Resolves detail-dimension values for a batch of bill mapping parameters and hands each result to
 * that parameter's callback. getMatchMapList turns each parameter's match rule and bill business
 * properties into a MatchMap, which holds one MatchValue per usable detail-dimension mapping. The
 * MatchValues that point at a base-data entity are batched into a single MatchValueProvider, which
 * runs all its queries up front. doProcess then walks the MatchMaps in order. For each value it
 * passes on either the raw string or the list of matched base-data ids, and fires a success or
 * failure event on the parameter's listener. Within one parameter, the counterparty-name mapping
 * depends on the counterparty-type value resolved before it.
 */
package kd.tmc.fpm.business.mvc.service.dimmapping.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.DimMatchEvent;
import kd.tmc.fpm.business.provider.FpmBaseDataProvider;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * The generic type is Object because the callback receives either a String or a List of Long ids,
 * depending on how the value resolved.
 */
public class DetailDimensionMappingManager extends AbstractDimensionMemberMappingManager<Object> {

    @Override
    protected void doProcess(List<DimensionMemberMappingParam<Object>> dimensionMemberMappingParamList) {
        // Building every MatchMap first lets the base-data values of all parameters be looked up
        // through one provider instead of one per parameter.
        List<MatchMap> matchMapList = getMatchMapList(dimensionMemberMappingParamList);
        List<MatchValue> matchValueList = matchMapList.stream()
                .map(MatchMap::getMatchValueList)
                .flatMap(Collection::stream)
                .filter(MatchValue::isBaseData)
                .collect(Collectors.toList());

        // The provider runs its queries in its constructor, so the lookups below only read its
        // cached maps.
        MatchValueProvider matchValueProvider = new MatchValueProvider(matchValueList);

        for (MatchMap matchMap : matchMapList) {
            List<MatchValue> allMatchValueList = matchMap.getMatchValueList();
            BiConsumer<Dimension, Object> callBack = matchMap.getMemberMappingParam().getCallBack();

            for (MatchValue matchValue : allMatchValueList) {
                String value = matchValue.getMatchValue();
                // Values with no entity name count as matched as they are: non-base-data members,
                // empty bill values, and base-data members whose entity resolved to empty. An
                // empty bill value is therefore reported as a success with an empty string.
                if (!matchValue.isBaseData()) {
                    callBack.accept(matchValue.getDimension(), value);
                    notifySuccess(matchMap.getMemberMappingParam().getDimMatchListener(),
                            () -> DimMatchEvent.builder()
                            .billMatchRule(matchMap.getMemberMappingParam().getBillMatchRule())
                            .fundPlanSystem(matchMap.getMemberMappingParam().getFundPlanSystem())
                            .matchMapping(matchValue.getMatchMapping())
                            .dimension(matchValue.dimension)
                            .matchedValue(value)
                            .originalStringValue(value)
                            .build());
                    continue;
                }
                // Lookup uses the raw value against the entity chosen when the MatchValue was
                // built; a value not found in that entity gives an empty list.
                List<DynamicObject> baseDataList = matchValueProvider.getBaseDataListByName(matchValue.getEntityName(), value);
                // On a miss the callback still receives the raw string, so the caller gets
                // something for the dimension, but the listener is told the match failed and no
                // matchedValue is set.
                if (EmptyUtil.isEmpty(baseDataList)) {
                    callBack.accept(matchValue.getDimension(), value);
                    notifyFailed(matchMap.getMemberMappingParam().getDimMatchListener(),
                            () -> DimMatchEvent.builder().billMatchRule(matchMap.getMemberMappingParam().getBillMatchRule())
                            .fundPlanSystem(matchMap.getMemberMappingParam().getFundPlanSystem())
                            .matchMapping(matchValue.getMatchMapping())
                            .dimension(matchValue.dimension)
                            .originalStringValue(value)
                            .build());
                    continue;
                }
                // Several rows can share one field value, so all their ids are passed together;
                // for example, two records with the same name give a two-element list.
                List<Long> dataId = baseDataList.stream()
                        .map(dy -> dy.getLong("id"))
                        .collect(Collectors.toList());
                callBack.accept(matchValue.getDimension(), dataId);
                notifySuccess(matchMap.getMemberMappingParam().getDimMatchListener(), () ->
                        DimMatchEvent.builder().billMatchRule(matchMap.getMemberMappingParam().getBillMatchRule())
                        .fundPlanSystem(matchMap.getMemberMappingParam().getFundPlanSystem())
                        .matchMapping(matchValue.getMatchMapping())
                        .dimension(matchValue.dimension)
                        .matchedValue(dataId)
                        .originalStringValue(value)
                        .build());
            }
        }
    }


    /**
     * Builds one MatchMap per parameter that has at least one usable detail mapping; a parameter
     * with none produces no MatchMap and therefore no callback or event at all.
     */
    private List<MatchMap> getMatchMapList(List<DimensionMemberMappingParam<Object>> dimensionMemberMappingParamList) {
        List<MatchMap> matchMapList = new ArrayList<>(dimensionMemberMappingParamList.size());

        for (DimensionMemberMappingParam<Object> dimensionMemberMappingParam : dimensionMemberMappingParamList) {
            BillMatchRule billMatchRule = dimensionMemberMappingParam.getBillMatchRule();
            FundPlanSystem fundPlanSystem = dimensionMemberMappingParam.getFundPlanSystem();
            // When dimension ids are duplicated, the first Dimension in the detail list is kept.
            Map<Long, Dimension> detailDimMap = fundPlanSystem.getDetailDimList().stream()
                    .collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));

            // matchAll and dimensionIds come from the base class and narrow the mappings to the
            // requested dimensions. Sorting by dimension-type score fixes whether
            // counterPartyTypeMatchVal is set before the counterparty-name mapping is reached.
            List<MatchMapping> detailMatchMappings =
                    billMatchRule.getMappings()
                    .stream()
                    .filter(matchMapping -> detailDimMap.containsKey(matchMapping.getDimId()))
                    .filter(matchMapping -> matchAll || dimensionIds.contains(matchMapping.getDimId()))
                    .sorted(Comparator.comparing(matchMapping -> DimensionInfoHelper.getScoreByDimensionType(detailDimMap.get(matchMapping.getDimId()))))
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(detailMatchMappings)) {
                continue;
            }

            Map<String, Object> bizPropMap = getBizPropMap(dimensionMemberMappingParam.getBillBizInfo().getBizProps());
            MatchMap matchMap = new MatchMap(dimensionMemberMappingParam);
            matchMapList.add(matchMap);
            // Holds the counterparty-type value seen earlier in this parameter's sorted mappings.
            // It is reset for each parameter and stays null if the type mapping is absent or comes
            // later.
            MatchValue counterPartyTypeMatchVal = null;
            for (MatchMapping matchMapping : detailMatchMappings) {
                String bizProp = matchMapping.getBizProp();

                // A mapping without a bill property produces no MatchValue, so that dimension gets
                // no callback.
                if (EmptyUtil.isEmpty(bizProp)) {
                    continue;
                }

                String stringValue = StringHelper.getStringValue(bizPropMap.get(bizProp));

                Dimension dimension = detailDimMap.get(matchMapping.getDimId());
                if (Objects.isNull(dimension)) {
                    continue;
                }

                DetailDimType detailDimType = dimension.getDetailDimType();
                if (Objects.isNull(detailDimType)) {
                    continue;
                }

                // An empty bill value still yields an entry with an empty string and no entity, so
                // doProcess reports it as matched with an empty value.
                if (EmptyUtil.isEmpty(stringValue)) {
                    matchMap.addMatchValue(new MatchValue(dimension, matchMapping));
                    continue;
                }

                if (dimension.getMemberType() != MemberType.BASE_DATA) {
                    MatchValue matchValue = new MatchValue(dimension, matchMapping, stringValue);
                    // The bill may carry either the key or the display value of a counterparty
                    // type. The enum's extension value is a JSON list of key/value maps, and a hit
                    // on either side normalises the value to the key. For example, with an entry
                    // whose key is K and value is V, a bill value V becomes K; a value matching
                    // neither side is kept unchanged.
                    if (detailDimType == DetailDimType.CONNTERPARTY_TYPE) {
                        String counterPartyTypeExtVal = (String) DetailDimType.CONNTERPARTY_TYPE.getExtVal();
                        List<Map<String, String>> listMap = SerializationUtils.fromJsonString(counterPartyTypeExtVal, List.class);
                        Optional<Map<String, String>> key = listMap.stream()
                                .filter(map -> Objects.equals(map.get("key"), stringValue)
                                || Objects.equals(map.get("value"), stringValue))
                                .findFirst();
                        if (key.isPresent()) {
                            matchValue = new MatchValue(dimension, matchMapping, key.get().get("key"));
                        }
                        counterPartyTypeMatchVal = matchValue;
                    }
                    matchMap.addMatchValue(matchValue);
                    continue;
                }

                // When the detail type's extension value is present, it names the base-data entity
                // to query; otherwise the dimension's own base-data type is used.
                Object extVal = detailDimType.getExtVal();
                // For counterparty names the entity depends on the counterparty type. The earlier
                // type value is looked up in the same key/value list and its key replaces extVal,
                // so a type normalised to K makes the name be searched in entity K. With no
                // earlier type value or no list hit, extVal stays as the enum gives it.
                if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
                    String counterPartyTypeExtVal = (String) DetailDimType.CONNTERPARTY_TYPE.getExtVal();
                    List<Map<String, String>> listMap = SerializationUtils.fromJsonString(counterPartyTypeExtVal, List.class);
                    if (counterPartyTypeMatchVal != null) {
                        MatchValue counterPartyType = counterPartyTypeMatchVal;
                        Optional<Map<String, String>> key = listMap.stream()
                                .filter(map -> Objects.equals(map.get("key"), counterPartyType.getMatchValue())
                                        || Objects.equals(map.get("value"), counterPartyType.getMatchValue()))
                                .findFirst();
                        if (key.isPresent()) {
                            extVal = key.get().get("key");
                        }
                    }
                }
                // If the resolved entity is empty, the four-argument constructor marks the value
                // as not base data, so doProcess later passes it through as a raw string.
                String entity = StringHelper.getStringValue(Objects.isNull(extVal) ? dimension.getBaseDataType() : extVal.toString());
                matchMap.addMatchValue(new MatchValue(dimension, matchMapping, stringValue, entity));
            }
        }
        return matchMapList;
    }


    /**
     * Pairs one mapping parameter with the values derived for it, kept in sorted mapping order.
     */
    private static class MatchMap {
        private DimensionMemberMappingParam<Object> memberMappingParam;
        private List<MatchValue> matchValueList;

        public MatchMap(DimensionMemberMappingParam<Object> memberMappingParam) {
            this.memberMappingParam = memberMappingParam;
            matchValueList = new ArrayList<>(16);
        }


        public void addMatchValue(MatchValue matchValue) {
            matchValueList.add(matchValue);
        }

        public DimensionMemberMappingParam<Object> getMemberMappingParam() {
            return memberMappingParam;
        }

        public void setMemberMappingParam(DimensionMemberMappingParam<Object> memberMappingParam) {
            this.memberMappingParam = memberMappingParam;
        }

        public List<MatchValue> getMatchValueList() {
            return matchValueList;
        }

        public void setMatchValueList(List<MatchValue> matchValueList) {
            this.matchValueList = matchValueList;
        }
    }


    /**
     * One bill value for one dimension; baseData decides whether doProcess looks it up in the
     * provider or passes it through.
     */
    private static class MatchValue {
        private Dimension dimension;
        private boolean baseData;
        private String entityName;
        private String matchValue;
        MatchMapping matchMapping;

        public MatchValue(Dimension dimension, MatchMapping matchMapping) {
            this(dimension, matchMapping, "");
        }

        public MatchValue(Dimension dimension, MatchMapping matchMapping, String matchValue) {
            this(dimension, matchMapping, matchValue, "");
        }

        /**
         * Base-data status comes from the entity name being non-empty, so the two shorter
         * constructors always create pass-through values.
         */
        public MatchValue(Dimension dimension, MatchMapping matchMapping, String matchValue, String entityName) {
            this(dimension, matchMapping, matchValue, entityName, EmptyUtil.isNoEmpty(entityName));
        }

        public MatchValue(Dimension dimension, MatchMapping matchMapping, String matchValue, String entityName, boolean baseData) {
            this.dimension = dimension;
            this.matchMapping = matchMapping;
            this.baseData = baseData;
            this.entityName = entityName;
            this.matchValue = matchValue;
        }

        public Dimension getDimension() {
            return dimension;
        }

        public void setDimension(Dimension dimension) {
            this.dimension = dimension;
        }

        public boolean isBaseData() {
            return baseData;
        }

        public void setBaseData(boolean baseData) {
            this.baseData = baseData;
        }

        public String getMatchValue() {
            return matchValue;
        }

        public void setMatchValue(String matchValue) {
            this.matchValue = matchValue;
        }

        public String getEntityName() {
            return entityName;
        }

        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }

        public MatchMapping getMatchMapping() {
            return matchMapping;
        }

        public void setMatchMapping(MatchMapping matchMapping) {
            this.matchMapping = matchMapping;
        }
    }

    /**
     * Caches base-data rows for all base-data MatchValues in the baseDataMap inherited from
     * FpmBaseDataProvider, keyed by entity and then id. It also keeps its own index from matched
     * field value to ids.
     */
    static class MatchValueProvider extends FpmBaseDataProvider {
        /**
         * Keyed only by the field value, not by entity, so ids from different entities that share
         * a value end up in one set; getBaseDataListByName separates them by entity.
         */
        private Map<String, Set<Long>> namePkListMap;

        public MatchValueProvider(List<MatchValue> matchValueList) {
            namePkListMap = new HashMap<>(matchValueList.size());
            initDataMap(matchValueList);
        }

        private void initDataMap(List<MatchValue> matchValueList) {
            // Groups values as entity, then match property, then distinct values, so that each
            // entity/property pair becomes one IN query.
            Map<String, Map<String, Set<String>>> entityNameOrNumberMap = new HashMap<>(16);
            for (MatchValue matchValue : matchValueList) {
                if (!matchValue.isBaseData()) {
                    continue;
                }
                Map<String, Set<String>> nameOrNumberMap = entityNameOrNumberMap.computeIfAbsent(matchValue.getEntityName(), k -> new HashMap<>(4));
                MatchMapping matchMapping = matchValue.getMatchMapping();
                MatchPropType matchPropType = matchMapping.getMatchPropType();
                // The match property type decides which field of the entity the value is compared
                // with; its prop becomes both the filter field and a selected field.
                Set<String> values = nameOrNumberMap.computeIfAbsent(matchPropType.getProp(), k -> new HashSet<>(16));
                values.add(matchValue.getMatchValue());
            }
            for (Map.Entry<String, Map<String, Set<String>>> entry : entityNameOrNumberMap.entrySet()) {
                String entityName = entry.getKey();
                Map<String, Set<String>> nameNumberMap = entry.getValue();
                for (Map.Entry<String, Set<String>> nameNumberEntry : nameNumberMap.entrySet()) {
                    String nameNumberEntryKey = nameNumberEntry.getKey();
                    // Only id and the matched field are selected, so the cached DynamicObjects
                    // carry just these two properties.
                    String selectFields = String.join(",", "id", nameNumberEntryKey);
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(entityName, selectFields,
                            new QFilter[]{new QFilter(nameNumberEntryKey, "in", nameNumberEntry.getValue())});
                    for (DynamicObject dynamicObject : dynamicObjectCollection) {
                        Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.computeIfAbsent(entityName, k -> new HashMap<>(16));
                        objectDynamicObjectMap.put(dynamicObject.getLong("id"), dynamicObject);
                        // The index key is the field value as read back from the row, and lookups
                        // use the bill value as that key.
                        Set<Long> set = namePkListMap.computeIfAbsent(dynamicObject.getString(nameNumberEntryKey), k -> new HashSet<>(8));
                        set.add(dynamicObject.getLong("id"));
                    }
                }
            }
        }

        /**
         * Returns the cached rows of entityType whose matched field equals key, or an empty list
         * when the value or the entity has no rows.
         */
        public List<DynamicObject> getBaseDataListByName(String entityType, Object key) {
            Set<Long> set = namePkListMap.get(key);
            if (EmptyUtil.isEmpty(set)) {
                return Collections.emptyList();
            }
            Map<Object, DynamicObject> objectDynamicObjectMap = baseDataMap.get(entityType);
            if (EmptyUtil.isEmpty(objectDynamicObjectMap)) {
                return Collections.emptyList();
            }
            // Ids indexed under this value but belonging to another entity are absent from this
            // entity's map and are dropped by the null filter; result order follows the HashSet.
            return set.stream()
                    .map(objectDynamicObjectMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

}
