/*
 * Prepares an execution-bias analysis report's template in place. It loads the enabled auxiliary
 * fields of use type execDeviationAnalysis for the report's system. It keeps only the remark
 * entities of that use type and appends the loaded fields. It narrows the metric dimension to the
 * given metric ids when any are given, and it cuts the period dimension down to its first member.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IExecBiasAnalysService;

/**
 * description: 执行偏差分析方案数据与模板
 *
 */
public class ExecBiasAnalysService implements IExecBiasAnalysService {

    private static Log logger = LogFactory.getLog(ExecBiasAnalysService.class);

    @Override
    public void transfer(Report report, List<Long> metricMemberIds) {
        ReportTemplate template = report.getTemplate();
        // 加载 “执行偏差分析允许录入维度”的辅助标识
        DynamicObject[] execDeviationAnalysis = TmcDataServiceHelper.load("fpm_auxiliaryfields", "id", new QFilter[]{new QFilter("bodysys", "=", report.getSystemId()),
                new QFilter("usetype", "=", "execDeviationAnalysis"),new QFilter("enable","=","1")});
        // The first load fetches only ids; reloading by those ids with the full entity type makes
        // other fields, such as name, readable in the loop below.
        execDeviationAnalysis = TmcDataServiceHelper.load(Arrays.stream(execDeviationAnalysis)
                        .map(auxField -> auxField.getLong("id"))
                        .toArray(),
                MetadataServiceHelper.getDataEntityType("fpm_auxiliaryfields"));
        List<AuxiliaryField> remarkEntityList = new ArrayList<>(2);
        template.setRemarkVisible(true);
        for (DynamicObject auxiliaryField : execDeviationAnalysis) {
            // Each copy carries only the id and name; its use type is not set here.
            AuxiliaryField auxiliaryField1 = new AuxiliaryField();
            auxiliaryField1.setId(auxiliaryField.getLong("id"));
            auxiliaryField1.setName(auxiliaryField.getString("name"));
            remarkEntityList.add(auxiliaryField1);
        }

        // 根据 useType 过滤出 execDeviationAnalysis 的辅助标识
        template.getRemarkEntityList().removeIf(entity -> entity.getUseType() != AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS);

        // Added after the removeIf, so these new entries are not passed through the use-type
        // filter.
        if (EmptyUtil.isNoEmpty(remarkEntityList)) {
            template.getRemarkEntityList().addAll(remarkEntityList);
        }
        //全部指标情况下则不更新指标范围
        if (EmptyUtil.isNoEmpty(metricMemberIds)) {
            // A null or empty id list stands for all metrics and leaves the template's existing
            // metric scope untouched.
            TemplateDim templateDim = template.getMetricTplDim();
            templateDim.setMemberScope(metricMemberIds);
            template.setMetricTplDim(templateDim);
        }

        //方案期间维取第一个
        TemplateDim templatePeriodDim = template.getAllTemplateDim().stream()
                .filter(dim -> dim.getDimType() == DimensionType.PERIOD)
                .findFirst().get();
        // Needs at least one period template dimension with a non-empty scope, because
        // findFirst().get() throws NoSuchElementException otherwise and get(0) throws on an empty
        // list. A scope of three periods becomes a one-element list holding the first of them.
        templatePeriodDim.setMemberScope(Collections.singletonList(templatePeriodDim.getMemberScope().get(0)));

    }
}
