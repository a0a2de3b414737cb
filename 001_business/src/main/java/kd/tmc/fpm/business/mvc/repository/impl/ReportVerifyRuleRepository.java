/*
 * Loads the enabled report check rules of one fund plan system that apply to any of the given
 * report types, reading the entity "fpm_reportcheckrule" with a fixed field list and converting
 * each loaded object to a ReportVerifyRule.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository;

public class ReportVerifyRuleRepository implements IReportVerifyRuleRepository {

    @Override
    public List<ReportVerifyRule> load(Long systemId, List<Long> reportTypeId) {
        // The three filters are ANDed: the system id, enabled status, and a report type matching
        // any id in reportTypeId.
        QFilter qFilter = new QFilter("bodysysmanage.id", "=", systemId);
        qFilter.and(new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()));
        qFilter.and(new QFilter("reporttype.fbasedataid.id", "in", reportTypeId));
        DynamicObject[] loadResult = TmcDataServiceHelper.load("fpm_reportcheckrule", this.getSelectFields(),
                new QFilter[]{qFilter});
        // One ReportVerifyRule per loaded object, in load order; no match gives an empty list.
        return Arrays.stream(loadResult).map(item -> ConverterUtils
                .convert(ReportVerifyRule.class, item)).collect(Collectors.toList());
    }

    private String getSelectFields(){
        // Comma-joined field list passed to the load; paths ending in ".*" select all fields of
        // those related entries.
        return String.join(",",
                "id",
                "number",
                "name",
                "status",
                "bodysysmanage",
                "reporttype.fbasedataid.*",
                "checktype",
                "templatecheck",
                "templaterange.fbasedataid.*",
                "checkeffect",
                "tolerance",
                "checkreporttype",
                "checkdimension",
                "checkdimensionvalue_tag",
                "valueformula",
                "valueformulavalue_tag",
                "checkedreporttype",
                "checkeddimension",
                "checkeddimensionvalue_tag",
                "valuedformula",
                "valuedformulavalue_tag",
                "duringdeviation",
                "dataverifyrel",
                "expression",
                "duringdeviation",
                "entryentity.dimension",
                "entryentity.mulmembers");
    }
}
