/*
 * Builds BillMatchRule domain objects from match rule entity records through static, stateless
 * methods. The header fields of each rule are copied, and each row of its mapping entry becomes a
 * MatchMapping that carries the dimension id, the business bill fields, the null-skip flag, the
 * match property type, the match relation and an optional dimension member mapping. Member
 * mappings are not loaded here; they are looked up in the map the caller passes in, keyed by
 * mapping id.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.enums.ControlMatchType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;

import org.apache.commons.lang3.StringUtils;

public class BillMatchRuleConverter {

    private static final Log logger = LogFactory.getLog(BillMatchRuleConverter.class);

    /**
     * Null records produce no rule, so the result can be shorter than the input array; the
     * remaining rules keep the input order.
     */
    public static List<BillMatchRule> batchConvertToBillMatchRule(DynamicObject[] matchRules, Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        List<BillMatchRule> matchRuleList = new ArrayList<>(matchRules.length);
        for (DynamicObject matchRuleDy : matchRules) {
            BillMatchRule matchRule = singleConvertToBillMatchRule(matchRuleDy, memberMappingInfoMaps);
            if (matchRule == null) {
                continue;
            }

            matchRuleList.add(matchRule);
        }
        return matchRuleList;
    }

    public static BillMatchRule singleConvertToBillMatchRule(DynamicObject matchRuleDy, Map<Long, List<DimMemberMapping>> memberMappingInfoMaps) {
        if (matchRuleDy == null) {
            return null;
        }
        BillMatchRule matchRule = new BillMatchRule();
        Long id = matchRuleDy.getLong("id");
        // When the id property reads 0, the primary key value is parsed as the id instead.
        if (id.equals(0L)) {
            id = Long.valueOf(matchRuleDy.getPkValue().toString());
        }
        matchRule.setId(id);
        // The system id is read through the id of the referenced bodysys object.
        matchRule.setSystemId(matchRuleDy.getLong(String.join(".", "bodysys", "id")));
        matchRule.setName(matchRuleDy.getString("name"));
        matchRule.setNumber(matchRuleDy.getString("number"));
        matchRule.setEntityType(matchRuleDy.getString("businessbill.number"));
        matchRule.setExtraCondition(matchRuleDy.getString("abnormalcondition_real_TAG"));
        matchRule.setMappingEntryNumber(matchRuleDy.getString("linkentity"));
        matchRule.setApplyCondition(matchRuleDy.getString("applycondition_real_TAG"));
        matchRule.setEnable(matchRuleDy.getBoolean("enable"));

        // 匹配规则映射分录
        DynamicObjectCollection mappingEntrys = matchRuleDy.getDynamicObjectCollection("entryentity");
        // Stays null, not an empty list, when the rule has no mapping rows, so callers of
        // getMappings must allow for null.
        List<MatchMapping> matchMappings = null;
        if (null != mappingEntrys && mappingEntrys.size() > 0) {
            matchMappings = new ArrayList<>(mappingEntrys.size());
            for (DynamicObject mappingEntryDy : mappingEntrys) {
                MatchMapping matchMapping = new MatchMapping();
                matchMapping.setDimId(mappingEntryDy.getLong(String.join(".", "entry_dimensiondetail", "id")));
                matchMapping.setBizProp(mappingEntryDy.getString("entry_businessbillfield"));
                matchMapping.setAssistBizProp(mappingEntryDy.getString("entry_secondbusinessbill"));
                matchMapping.setSkipNullVal(mappingEntryDy.getBoolean("entry_allowempty"));
                // Looks up the referenced member mapping by its primary key in the supplied map; a
                // missing reference or a key absent from the map leaves the dimension mapping
                // null.
                DimMemberMapping dimMemberMappingLst =Optional.ofNullable(mappingEntryDy.getDynamicObject("entry_dimensionmembermap"))
                        .map(o->getMemberMMappingById(memberMappingInfoMaps,o.getPkValue()))
                        .orElseGet(()->null);
                String matchProp = mappingEntryDy.getString("entry_matchprop");
                // An empty match property leaves the match property type unset.
                if (StringUtils.isNotEmpty(matchProp)) {
                    matchMapping.setMatchPropType(MatchPropType.getByNumber(matchProp));
                }
                matchMapping.setDimMapping(dimMemberMappingLst);
                String mapRelation = mappingEntryDy.getString("entry_maprelation");
                // Only the equals and contains codes are mapped; any other relation value leaves
                // the match type unset.
                if(MatchRuleMapRelationEnum.EQUALS.getCode().equals(mapRelation)){
                    matchMapping.setMatchType(ControlMatchType.EQUALS);
                }else if(MatchRuleMapRelationEnum.CONTAINS.getCode().equals(mapRelation)){
                    matchMapping.setMatchType(ControlMatchType.CONTAIN);
                }
                matchMappings.add(matchMapping);
            }
        }
        matchRule.setMappings(matchMappings);
        return matchRule;
    }

    /**
     * 获取维度成员映射关系，有多个时取第一个
     */
    private static DimMemberMapping getMemberMMappingById(Map<Long, List<DimMemberMapping>> memberMappingInfoMaps, Object memberId) {
        // When several mappings share one id, the first in the list is used; a null or empty list
        // yields null.
        List<DimMemberMapping> dimMemberMappings = memberMappingInfoMaps.get(memberId);
        if (dimMemberMappings == null || dimMemberMappings.size() == 0) {
            return null;
        }
        return dimMemberMappings.get(0);
    }
}
