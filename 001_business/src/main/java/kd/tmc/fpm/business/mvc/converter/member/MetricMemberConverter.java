/*
 * Builds MetricMember objects by adding the metric's preset type, data type, preset flag and
 * formula string to the common fields.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricDataType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

public class MetricMemberConverter extends AbstractMemberConverter{

    @Override
    protected DimMember createMember() {
        return new MetricMember();
    }

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        MetricMember metricMember = (MetricMember) super.convertToMember(memberPO);
        // Both enum fields are resolved by number through ITypeEnum for the given enum class, one
        // for the preset metric type and one for the data type.
        metricMember.setTemplateMetricType(ITypeEnum.getByNumber(memberPO.getString("metricpresettype"), TemplateMetricType.class));
        metricMember.setDataType(ITypeEnum.getByNumber(memberPO.getString("metricdatatype"), TemplateMetricDataType.class));
        metricMember.setPreSet(memberPO.getBoolean("preset"));
        metricMember.setValStr(memberPO.getString("computeformulavalue_tag"));
        return metricMember;
    }

}
