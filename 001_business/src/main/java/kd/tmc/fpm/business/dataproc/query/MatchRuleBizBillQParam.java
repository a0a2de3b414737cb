/*
 * Carries the parameters of a rule-based bill query: the entity type, an optional base condition,
 * required values per field, match types, dimension member mappings, linked assist fields and
 * extra fields to read. MatchRuleBizBillQueryService reads all of them, and it also writes into
 * the match type map and the extra field list.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;

public class MatchRuleBizBillQParam implements Serializable {

    /**
     * 业务单据实体类型标识
     */
    private String entityType;

    /**
     * 基础查询限制
     */
    private String baseCondition;

    /**
     * 原始维度成员值 ： 业务单据字段名 -> 值
     */
    private Map<String, List<Object>> bizPropNameAndVal;

    /**
     * 业务属性与属性类型
     */
    private Map<String, MatchPropType> bizPropAndPropType = new HashMap<>();

    /**
     * 业务属性与维度成员映射
     */
    private Map<String, DimMemberMapping> bizPropAndDimMemberMapping;

    /**
     * 业务属性与关联业务属性
     */
    private Map<String, String> bizPropAndAssistBizProp;

    /**
     * EXT扩展需查询属性名称
     */
    private List<String> otherQueryPropS = new ArrayList<>();

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    /**
     * Holds the JSON of a CRCondition; an empty value adds no base filter.
     */
    public String getBaseCondition() {
        return baseCondition;
    }

    public void setBaseCondition(String baseCondition) {
        this.baseCondition = baseCondition;
    }

    /**
     * For a date field the list must hold exactly two values, a lower and an upper bound; for
     * other fields the list gives the values a match may take.
     */
    public Map<String, List<Object>> getBizPropNameAndVal() {
        return bizPropNameAndVal;
    }

    public void setBizPropNameAndVal(Map<String, List<Object>> bizPropNameAndVal) {
        this.bizPropNameAndVal = bizPropNameAndVal;
    }

    /**
     * The query service stores derived match types for linked fields in this map.
     */
    public Map<String, MatchPropType> getBizPropAndPropType() {
        return bizPropAndPropType;
    }

    public void setBizPropAndPropType(Map<String, MatchPropType> bizPropAndPropType) {
        this.bizPropAndPropType = bizPropAndPropType;
    }

    /**
     * The query service appends every matched field, every assist field and id to this list on
     * each call.
     */
    public List<String> getOtherQueryPropS() {
        return otherQueryPropS;
    }

    public void setOtherQueryPropS(List<String> otherQueryPropS) {
        this.otherQueryPropS = otherQueryPropS;
    }

    public Map<String, DimMemberMapping> getBizPropAndDimMemberMapping() {
        return bizPropAndDimMemberMapping;
    }

    public void setBizPropAndDimMemberMapping(Map<String, DimMemberMapping> bizPropAndDimMemberMapping) {
        this.bizPropAndDimMemberMapping = bizPropAndDimMemberMapping;
    }

    public Map<String, String> getBizPropAndAssistBizProp() {
        return this.bizPropAndAssistBizProp;
    }

    public void setBizPropAndAssistBizProp(Map<String, String> bizPropAndAssistBizProp) {
        this.bizPropAndAssistBizProp = bizPropAndAssistBizProp;
    }
}
