/*
 * Loads the business bill rows of one entity type that satisfy a matching rule, and turns each row
 * into a BillBizInfo holding the bill id and the value of every queried field. queryBillBizInfoS
 * collects QFilters in a fixed order: the deserialized base condition first, then the per-field
 * value filters, then the filters on assist fields, which merge into any existing filter on the
 * same property. It then widens the field list with name or number subfields and type fields and
 * runs one query. Names for multi-type base data are resolved with one extra query per referenced
 * entity before each row is converted. Several steps write into qParam, so each call changes the
 * parameter object it is given.
 */
package kd.tmc.fpm.business.dataproc.query;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;

/**
 * 取数规则-查询匹配条件下业务单据
 */
public class MatchRuleBizBillQueryService implements IMatchRuleBizBillQueryService{

    private static Log logger = LogFactory.getLog(MatchRuleBizBillQueryService.class);

    /**
     * Each field path is resolved by its last dotted segment, so 'org.name' is looked up in
     * allFields as 'name'. The property type found there decides how the field is filtered and
     * read.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam) {
        logger.info("取数规则查询服务：{}", JSON.toJSONString(qParam));
        String entityType = qParam.getEntityType();
        Map<String,List<Object>> bizPropNameAndVal = qParam.getBizPropNameAndVal();
        Map<String,MatchPropType> bizPropAndPropType = qParam.getBizPropAndPropType();
        // keySet is a live view of the match type map. It is copied into the field list before
        // getBizPropMatchPropType can add derived entries to that map.
        Set<String> bizPropSet = bizPropAndPropType.keySet();

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityType);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        List<QFilter> qFilterList = new ArrayList<>(bizPropNameAndVal.size());

        String baseCondition = qParam.getBaseCondition();
        // The base condition is JSON of a CRCondition. FilterBuilder turns its filter condition
        // into one QFilter, which is added first; an empty string adds nothing.
        if (StringUtils.isNotEmpty(baseCondition)) {
            CRCondition condition = SerializationUtils.fromJsonString(baseCondition, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityType);
            FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, condition.getFilterCondition(), true);
            filterBuilder.buildFilter(true);
            qFilterList.add(filterBuilder.getQFilter());
        }

        // 构建单据字段或关联字段范围限制
        List<DimMemberMapping> dimMemberMappingList = qParam.getBizPropAndDimMemberMapping().values().stream()
                .collect(Collectors.toList());
        DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList);

        // Field filters must be added before assist filters, because the assist step merges its
        // values into any filter already present on the same property.
        Consumer<List<QFilter>> bizPropScopeFilter = setBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider);
        bizPropScopeFilter.accept(qFilterList);

        Consumer<List<QFilter>> assistBizPropScopeFilter = setAssistBizPropScopeFilter(qParam, allFields, dimMappingBaseDataProvider);
        assistBizPropScopeFilter.accept(qFilterList);

        // 需要查询的业务字段
        qParam.getOtherQueryPropS().addAll(new ArrayList(bizPropSet));
        qParam.getOtherQueryPropS().addAll(qParam.getBizPropAndAssistBizProp().values());
        qParam.getOtherQueryPropS().add("id");
        Set<String> queryProps = new HashSet<>(qParam.getOtherQueryPropS());

        // 多类型基础资料集
        Supplier<Map<String, String>> multiTypeBaseDataMapSupplier =
                multiTypeBaseDataMapSupplier(queryProps, qParam, allFields);
        Map<String, String> muTypeBaseDataMap = multiTypeBaseDataMapSupplier.get();

        DynamicObjectCollection dbDataColl = QueryServiceHelper.query(entityType, String.join(",", queryProps),
                qFilterList.toArray(new QFilter[0]));

        Map<String,Map<Long,String>> muTypeBaseDataValMap = new HashMap<>(16);
        // For each multi-type field, the rows are grouped by the value of the field's type field,
        // which names the base data entity. Each group's ids are then queried in that entity for
        // id and name. Example: rows of type X holding ids 1 and 2 and a row of type Y holding id
        // 3 cause two queries, which fill {X:{1,2}, Y:{3}} with names.
        Iterator<Map.Entry<String, String>> muTypeIterator = muTypeBaseDataMap.entrySet().iterator();
        while (muTypeIterator.hasNext()) {
            Map.Entry<String, String> next = muTypeIterator.next();
            String key = next.getKey();
            String value = next.getValue();
            Map<String, List<DynamicObject>> typeMap = dbDataColl.stream()
                    .collect(Collectors.groupingBy(item -> item.getString(value)));
            Iterator<Map.Entry<String, List<DynamicObject>>> currIte = typeMap.entrySet().iterator();
            while (currIte.hasNext()) {
                Map.Entry<String, List<DynamicObject>> currNext = currIte.next();
                String entityKey = currNext.getKey();
                // A row with an empty type names no entity to query, so its field value stays null
                // during conversion.
                if (StringUtils.isEmpty(entityKey)) {
                    continue;
                }
                List<Long> idList = currNext.getValue().stream().map(item -> item.getLong(key)).collect(Collectors.toList());
                DynamicObjectCollection muTypeColl = QueryServiceHelper.query(entityKey, "id,name",
                        new QFilter[] {new QFilter("id", "in", idList)});
                Map<Long,String> muTypeIdAndNameMap = muTypeColl.stream()
                        .collect(Collectors.toMap(item -> item.getLong("id"), item -> item.getString("name")));
                // Results are merged per entity, because several multi-type fields can refer to
                // the same entity.
                muTypeBaseDataValMap.computeIfAbsent(entityKey, k -> new HashMap<>(16)).putAll(muTypeIdAndNameMap);
            }
        }

        logger.info("取数规则查询服务-查询到的结果：{}", dbDataColl.size());
        List<BillBizInfo> billBizInfoList = new ArrayList<>(dbDataColl.size());
        dbDataColl.stream().forEach(item -> {
            BillBizInfo billBizInfo = new BillBizInfo();
            billBizInfo.setEntityType(entityType);
            billBizInfo.setBillId(item.getLong("id"));

            List<BizProps> bizPropsList = new ArrayList<>(queryProps.size());
            // Every queried path becomes a BizProps entry, including the added subfields, the type
            // fields and id.
            for (String bizProp : queryProps) {
                BizProps bizProps = new BizProps();
                String[] split = bizProp.split("\\.");
                bizProps.setBizProp(bizProp);
                Object bizVal = null;
                // The match type may be derived from the field this one is linked to, and in that
                // case it is stored in the parameter.
                MatchPropType matchPropType = getBizPropMatchPropType(bizProp, qParam);
                IDataEntityProperty iDataEntityProperty = allFields.get(split[split.length - 1]);
                // A multi-type field reads the name found under its row's type and id. The value
                // stays null when the type is missing or no name was loaded.
                if (iDataEntityProperty instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp)iDataEntityProperty;
                    Object itemTypeObjKey = item.get(itemClassProp.getTypePropName());
                    if (itemTypeObjKey != null) {
                        String itemTypeKey = (String)itemTypeObjKey;
                        Map<Long,String> typeMap = muTypeBaseDataValMap.get(itemTypeKey);
                        if (typeMap != null) {
                            bizVal = typeMap.get(item.getLong(bizProp));
                        }
                    }
                } else if (iDataEntityProperty instanceof BasedataProp) {
                    // NUMBER reads the number subfield; any other type, null included, reads the
                    // name subfield.
                    if (matchPropType == MatchPropType.NUMBER) {
                        bizVal = item.getString(bizProp + ".number");
                    } else {
                        bizVal = item.getString(bizProp + ".name");
                    }
                } else if (iDataEntityProperty instanceof DateProp) {
                    bizVal = item.getDate(bizProp);
                } else {
                    bizVal = item.getString(bizProp);
                }
                bizProps.setValue(bizVal);
                bizPropsList.add(bizProps);
            }
            billBizInfo.setBizProps(bizPropsList);
            billBizInfoList.add(billBizInfo);
        });
        return billBizInfoList;
    }

    /**
     * 构建单据字段范围过滤
     *
     * @param qParam 查询参数
     * @param bizBillAllFields 单据所有字段
     * @param dimMappingBaseDataProvider 维度映射基础资料提供者
     * @return 字段范围过滤
     */
    private Consumer<List<QFilter>> setBizPropScopeFilter(MatchRuleBizBillQParam qParam, Map<String,
            IDataEntityProperty> bizBillAllFields, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        // Nothing is built until accept runs. Each entry of the required values then adds filters
        // to the given list.
        return qFilterList -> {
            for (Map.Entry<String,List<Object>> next : qParam.getBizPropNameAndVal().entrySet()) {
                String bizProp = next.getKey();
                List<Object> bizPropValList = next.getValue();
                MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
                QFilter qFilter;
                String[] split = bizProp.split("\\.");
                IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
                if (iDataEntityProperty instanceof DateProp) {
                    // Exactly two values form an inclusive range, added as two separate filters;
                    // any other count adds no filter for the date field. Example: [d1, d2] gives
                    // prop >= d1 and prop <= d2.
                    if (bizPropValList.size() == 2) {
                        qFilterList.add(new QFilter(bizProp, ">=", bizPropValList.get(0)));
                        qFilterList.add(new QFilter(bizProp, "<=", bizPropValList.get(1)));
                    }
                } else {
                    // 获取单据字段过滤
                    qFilter = getBizPropFilter(bizProp, bizBillAllFields, matchPropType, bizPropValList);

                    // 构建维度字段值与单据字段值的映射
                    DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);
                    // qFilter is not null here, because getBizPropFilter returns null only for
                    // date fields, which the branch above handles. When the field has a mapping,
                    // each mapping's main id is looked up in the main entity. The number or name
                    // found there, picked by the lowercased number of the match type, is added to
                    // the filter's value set.
                    if (Objects.nonNull(dimMemberMapping)) {
                        Set<String> bizPropValSet = (HashSet)qFilter.getValue();
                        dimMemberMapping.getMappings().stream()
                                .map(MappingInfo::getMainId)
                                .map(mainId -> dimMappingBaseDataProvider.getBaseData(
                                        dimMemberMapping.getMainEntityType(), mainId)
                                        .getString(matchPropType.getNumber().toLowerCase()))
                                .forEach(bizPropValSet::add);
                    }
                    qFilterList.add(qFilter);
                }
            }
        };
    }

    /**
     * 构建关联字段范围过滤
     *
     * @param qParam 查询参数
     * @param bizBillAllFields 单据所有字段
     * @param dimMappingBaseDataProvider 维度映射基础资料提供者
     * @return 关联字段范围过滤
     */
    private Consumer<List<QFilter>> setAssistBizPropScopeFilter(MatchRuleBizBillQParam qParam, Map<String,
            IDataEntityProperty> bizBillAllFields, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        // Applies only to entries whose assist field is set and whose mapping is marked as an
        // assist entity. The values come from looking up each mapping's assist id in the assist
        // entity type.
        return qFilterList -> {
            for (Map.Entry<String, String> next : qParam.getBizPropAndAssistBizProp().entrySet()) {
                String bizProp = next.getKey();
                String assistBizProp = next.getValue();
                DimMemberMapping dimMemberMapping = qParam.getBizPropAndDimMemberMapping().get(bizProp);

                if (!EmptyUtil.isEmpty(assistBizProp) && !Objects.isNull(dimMemberMapping) && dimMemberMapping.isAssistEntity()) {
                    MatchPropType matchPropType = qParam.getBizPropAndPropType().get(bizProp);
                    List<Object> assistBizPropValList = dimMemberMapping.getMappings().stream()
                            .map(MappingInfo::getAssistId)
                            .map(assistId -> dimMappingBaseDataProvider.getBaseData(
                                    dimMemberMapping.getAssistEntityType(), assistId)
                                    .getString(matchPropType.getNumber().toLowerCase()))
                            .collect(Collectors.toList());

                    // A filter built with an empty list serves only to learn the property path,
                    // such as 'dept.number' for a base data field. When it is null, as for a date
                    // field, the assist field name itself is used.
                    String assistFilterProp = Optional.ofNullable(getBizPropFilter(assistBizProp, bizBillAllFields,
                            matchPropType, new ArrayList<>())).map(QFilter::getProperty).orElse(assistBizProp);
                    Optional<QFilter> existQFilter = qFilterList.stream().filter(qFilter ->
                            Objects.equals(qFilter.getProperty(), assistFilterProp)).findAny();
                    // If a filter on that path already exists, from the field step or from an
                    // earlier assist entry, the values are added to its set instead of adding a
                    // second filter.
                    if (existQFilter.isPresent()) {
                        Set<Object> bizPropValSet = (HashSet)existQFilter.get().getValue();
                        bizPropValSet.addAll(assistBizPropValList);
                    } else {
                        qFilterList.add(getBizPropFilter(assistBizProp, bizBillAllFields,
                                matchPropType, assistBizPropValList));
                    }
                }
            }
        };
    }

    /**
     * 获取单据字段过滤对象
     *
     * @param bizProp 单据字段
     * @param bizBillAllFields 单据所有字段
     * @param matchPropType 匹配属性类型
     * @param bizPropValList 单据字段限制值集合
     * @return 过滤对象
     */
    private QFilter getBizPropFilter(String bizProp, Map<String, IDataEntityProperty> bizBillAllFields,
                                     MatchPropType matchPropType, List<Object> bizPropValList) {
        QFilter qFilter;
        String[] split;
        IDataEntityProperty iDataEntityProperty;
        split = bizProp.split("\\.");
        iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
        // Values are turned into strings and collected into a set. NAME filters on the name
        // subfield; any other type, null included, filters on the number subfield. Example: 'org'
        // with NUMBER and values [101, 'A'] gives org.number in {'101', 'A'}.
        if (iDataEntityProperty instanceof BasedataProp) {
            Set<String> bizPropValSet = bizPropValList.stream()
                    .map(Object::toString)
                    .collect(Collectors.toSet());
            qFilter = matchPropType == MatchPropType.NAME ?
                    new QFilter(String.join(".", bizProp, "name"), "in", bizPropValSet) :
                    new QFilter(String.join(".", bizProp, "number"), "in", bizPropValSet);
        } else if (iDataEntityProperty instanceof DateProp) {
            // Two values give one combined inclusive range; any other count returns null, which
            // callers must handle.
            if (bizPropValList.size() == 2) {
                qFilter = new QFilter(bizProp, ">=", bizPropValList.get(0))
                        .and(new QFilter(bizProp, "<=", bizPropValList.get(1)));
            } else {
                qFilter = null;
            }
        } else {
            Set<String> bizPropValSet = bizPropValList.stream()
                    .map(Object::toString)
                    .collect(Collectors.toSet());
            // Any other field is matched by its own path against the string values.
            qFilter = new QFilter(bizProp, "in", bizPropValSet);
        }
        return qFilter;
    }

    /**
     * 多类型基础资料提供者
     *
     * @param otherQueryProps 其他查询字段
     * @param qParam 查询参数
     * @param bizBillAllFields 单据所有字段
     * @return 多类型基础资料集
     */
    private Supplier<Map<String, String>> multiTypeBaseDataMapSupplier(Set<String> otherQueryProps,
                                                                       MatchRuleBizBillQParam qParam,
                                                                       Map<String, IDataEntityProperty> bizBillAllFields) {
        // Nothing runs until get is called. The map it returns links each multi-type field to the
        // name of its type field.
        return () -> {
            Map<String, String> multiTypeBaseDataMap = new HashMap<>(16);
            List<String> fieldS = new ArrayList<>(16);
            for (String otherQueryProp : otherQueryProps) {
                String[] split = otherQueryProp.split("\\.");
                MatchPropType matchPropType = getBizPropMatchPropType(otherQueryProp, qParam);
                IDataEntityProperty iDataEntityProperty = bizBillAllFields.get(split[split.length - 1]);
                if (iDataEntityProperty instanceof ItemClassProp) {
                    ItemClassProp itemClassProp = (ItemClassProp)iDataEntityProperty;
                    multiTypeBaseDataMap.put(otherQueryProp, itemClassProp.getTypePropName());
                    // The type field is queried too, unless it is already in the set, because each
                    // row's type picks the entity whose names are loaded.
                    if (!otherQueryProps.contains(itemClassProp.getTypePropName())) {
                        fieldS.add(itemClassProp.getTypePropName());
                    }
                } else if (iDataEntityProperty instanceof BasedataProp) {
                    // Adds the number or name subfield by the same rule the conversion uses to
                    // read it.
                    if (matchPropType == MatchPropType.NUMBER) {
                        fieldS.add(otherQueryProp + ".number");
                    } else {
                        fieldS.add(otherQueryProp + ".name");
                    }
                }
            }
            // New paths are collected first and added after the loop, because adding to the set
            // while iterating over it would fail.
            otherQueryProps.addAll(fieldS);
            return multiTypeBaseDataMap;
        };
    }

    /**
     * 获取匹配属性类型，其中如果是关联属性，默认取维度属性的匹配属性类型
     *
     * @param bizProp 单据字段
     * @param qParam 查询参数
     * @return 匹配属性类型
     */
    private MatchPropType getBizPropMatchPropType(String bizProp,
                                                  MatchRuleBizBillQParam qParam) {
        // computeIfAbsent keeps a type that is already set. Otherwise it takes the type of the
        // first field whose assist field is this path, and it stores that type in the parameter.
        // Example: assist map {org: org2} and types {org: NAME} give org2 the type NAME. With no
        // link the lookup returns null and nothing is stored.
        return qParam.getBizPropAndPropType().computeIfAbsent(bizProp, key -> {
            String associateBizProp = qParam.getBizPropAndAssistBizProp().entrySet().stream()
                    .filter(entry -> Objects.equals(entry.getValue(), bizProp))
                    .map(Map.Entry::getKey)
                    .findFirst()
                    .orElse(null);
            return qParam.getBizPropAndPropType().get(associateBizProp);
        });
    }
}
