/*
 * Builds an InspectionConfig from its configuration DynamicObject. Header codes are resolved to
 * scope, type and handle type enums through ITypeEnum.getByNumber, and the notified staff
 * multi-select is reduced to staff ids. The pre-occupation and actual-occupation entries are
 * turned into rule objects, one per entry row. Each rule takes its business bill, match rule id
 * and three condition strings from its row.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.InspectionHandleType;
import kd.tmc.fpm.business.domain.enums.InspectionScope;
import kd.tmc.fpm.business.domain.enums.InspectionType;
import kd.tmc.fpm.business.domain.model.inspection.InspectionActualOccupyRule;
import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;
import kd.tmc.fpm.business.domain.model.inspection.InspectionPreOccupyRule;
import kd.tmc.fpm.business.mvc.converter.control.Converter;

import org.apache.commons.collections.CollectionUtils;

public class InspectionConfigConverter implements Converter<InspectionConfig> {

    @Override
    public InspectionConfig convert(DynamicObject dynamicObject) {
        InspectionConfig inspectionConfig = new InspectionConfig();
        inspectionConfig.setId(dynamicObject.getLong("id"));
        inspectionConfig.setInspectionScope(ITypeEnum.getByNumber(dynamicObject.getString("inspectionscope"), InspectionScope.class));
        inspectionConfig.setInspectionType(ITypeEnum.getByNumber(dynamicObject.getString("inspectiontype"), InspectionType.class));
        inspectionConfig.setHandleType(ITypeEnum.getByNumber(dynamicObject.getString("handletype"),
                InspectionHandleType.class));
        inspectionConfig.setNumber(dynamicObject.getString("number"));
        inspectionConfig.setName(dynamicObject.getString("name"));
        // The system reference is dereferenced without a null check, so a configuration must have
        // bodysys set before it can be converted.
        inspectionConfig.setSystemId(dynamicObject.getDynamicObject("bodysys").getLong("id"));
        DynamicObjectCollection notifyStaffsColl = dynamicObject.getDynamicObjectCollection("notifiedstaffs");
        // Each notified staff row wraps the staff in its fbasedataid reference, so the id is taken
        // from that inner object. An empty selection leaves the list unset.
        if (CollectionUtils.isNotEmpty(notifyStaffsColl)) {
            List<Long> notifyStaffIdList = notifyStaffsColl.stream().map(item -> item.getDynamicObject("fbasedataid"))
                    .map(item -> (Long) item.getPkValue())
                    .collect(Collectors.toList());
            inspectionConfig.setNotifyObjIdList(notifyStaffIdList);
        }
        inspectionConfig.setPreset(dynamicObject.getBoolean("systempreset"));

        // Both entry collections are read up front, and each rule list is set only when its entry
        // has rows.
        DynamicObjectCollection preOccupyColl = dynamicObject.getDynamicObjectCollection("entry_preoccupation");
        DynamicObjectCollection actualOccupyColl = dynamicObject.getDynamicObjectCollection("entry_actualoccupation");
        // Each pre-occupation row yields one InspectionPreOccupyRule, so three rows give a
        // three-element list sized to the collection.
        if (CollectionUtils.isNotEmpty(preOccupyColl)) {
            List<InspectionPreOccupyRule> preOccupyRuleList = new ArrayList<>(preOccupyColl.size());
            for (DynamicObject preRuleDO : preOccupyColl) {
                InspectionPreOccupyRule preOccupyRule = new InspectionPreOccupyRule();
                preOccupyRule.setBizBill(preRuleDO.getString("entry_preocp_obj"));
                // The match rule reference must be filled on every row, since its id is read
                // without a null check.
                preOccupyRule.setMatchRuleId(preRuleDO.getDynamicObject("entry_preocp_matchrule").getLong("id"));
                // The occupy, cancel and release conditions are stored as the raw tag strings from
                // the row.
                preOccupyRule.setPreOccupyCondition(preRuleDO.getString("e_pocinspectprereal_tag"));
                preOccupyRule.setCancelPreOccupyCondition(preRuleDO.getString("e_pocispcnclprereal_tag"));
                preOccupyRule.setReleasePreOccupyCondition(preRuleDO.getString("e_pocisprlsprereal_tag"));
                preOccupyRuleList.add(preOccupyRule);
            }

            inspectionConfig.setPreOccupyRuleList(preOccupyRuleList);
        }

        if (CollectionUtils.isNotEmpty(actualOccupyColl)) {
            List<InspectionActualOccupyRule> actualOccupyRuleList = new ArrayList<>(preOccupyColl.size());
            // Actual-occupation rows are mapped like the pre-occupation ones, one
            // InspectionActualOccupyRule per row, and the match rule reference is again required
            // on every row.
            for (DynamicObject preRuleDO : actualOccupyColl) {
                InspectionActualOccupyRule actualOccupyRule = new InspectionActualOccupyRule();
                actualOccupyRule.setBizBill(preRuleDO.getString("entry_actocp_obj"));
                actualOccupyRule.setMatchRuleId(preRuleDO.getDynamicObject("entry_actocp_matchrule").getLong("id"));
                actualOccupyRule.setActualOccupyCondition(preRuleDO.getString("e_aocinspectactreal_tag"));
                actualOccupyRule.setCancelActualOccupyCondition(preRuleDO.getString("e_aocispcnclactreal_tag"));
                actualOccupyRule.setReleaseActualOccupyCondition(preRuleDO.getString("e_aocpisprlsactreal_tag"));
                actualOccupyRuleList.add(actualOccupyRule);
            }

            inspectionConfig.setActualOccupyRuleList(actualOccupyRuleList);
        }

        return inspectionConfig;
    }
}
