/*
 * Collects the field names that must be queried to evaluate a bill match rule: the business and
 * assist properties of its mappings, plus every field named in its serialized extra condition. The
 * condition JSON is read into a CRCondition. Its filter rows give field names, which are prefixed
 * with their entry key when the field belongs to a non-header entry. Its expression adds its
 * variables as written. getPropEntryMap builds the field-to-entry lookup from the entity metadata.
 */
package kd.tmc.fpm.business.utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;

/**
 * 单据工具类
 */
public class BillUtils {

    /**
     * Returns a mutable set, so a field named by several mappings or by both a mapping and the
     * condition appears once.
     */
    public static Set<String> getNeedQueryFields(BillMatchRule billMatchRule) {
        Set<String> fields = new HashSet<>(32);
        List<MatchMapping> mappings = billMatchRule.getMappings();
        for (MatchMapping matchMapping : mappings) {
            String bizProp = matchMapping.getBizProp();
            // A mapping without a business property is skipped whole, so its assist property is
            // never read.
            if (EmptyUtil.isEmpty(bizProp)) {
                continue;
            }
            fields.add(bizProp);
            String assistBizProp = matchMapping.getAssistBizProp();
            if (EmptyUtil.isEmpty(assistBizProp)) {
                continue;
            }
            fields.add(assistBizProp);
        }

        // The extra condition's fields are added too, so the condition can be evaluated on the
        // queried rows.
        fields.addAll(parseFieldsFormCondition(billMatchRule.getExtraCondition(), billMatchRule.getEntityType()));
        return fields;
    }


    /**
     * An empty condition string gives an immutable empty set; otherwise the result is the mutable
     * set from doParseFilterCondition with the expression variables added.
     */
    public static Set<String> parseFieldsFormCondition(String conditionStr, String entityType) {
        if (EmptyUtil.isEmpty(conditionStr)) {
            return Collections.emptySet();
        }
        CRCondition condition = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);

        //解析前端选择的过滤条件
        Set<String> fieldNames = doParseFilterCondition(entityType, condition);

        String expression = condition.getExpression();
        if (EmptyUtil.isEmpty(expression)) {
            return fieldNames;
        }
        //解析表达式中的字段
        String[] exprVariables = CalcExprParser.getExprVariables(expression);
        // Expression variables are added without an entry prefix, unlike the filter-row fields.
        Arrays.stream(exprVariables).forEach(fieldNames::add);
        return fieldNames;
    }

    private static Set<String> doParseFilterCondition(String entityType, CRCondition condition) {
        FilterCondition filterCondition = condition.getFilterCondition();
        List<SimpleFilterRow> filterFiledRows = filterCondition.getFilterRow();
        Set<String> set = new HashSet<>(16);
        if (EmptyUtil.isEmpty(filterFiledRows)) {
            return set;
        }
        Map<String, String> propEntryMap = getPropEntryMap(entityType);
        for (SimpleFilterRow simpleFilterRow : filterFiledRows) {
            String fieldName = simpleFilterRow.getFieldName();
            if (EmptyUtil.isEmpty(fieldName)) {
                continue;
            }
            // Example: if field amount belongs to entry entryentity, the row adds
            // "entryentity.amount"; a header field is not in the map and stays bare.
            if (propEntryMap.containsKey(fieldName)) {
                set.add(String.join(".", propEntryMap.get(fieldName), fieldName));
            } else {
                set.add(fieldName);
            }
        }
        return set;
    }

    /**
     * Maps each field name to the key of the entity that holds it; link entries and the bill
     * header entity are skipped, so their fields get no prefix.
     */
    public static Map<String, String> getPropEntryMap(String entityType) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityType);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        Map<String, String> map = new HashMap<>(128);
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryEntityType = entry.getValue();
            if (entryEntityType instanceof LinkEntryType || entryEntityType instanceof BillEntityType) {
                continue;
            }
            String prefix = entry.getKey();
            Map<String, IDataEntityProperty> fields = entryEntityType.getFields();
            fields.keySet().forEach(field -> {
                // putIfAbsent keeps the first entry met when two entries share a field name.
                map.putIfAbsent(field, prefix);
            });
        }
        return map;
    }

}
