/*
 * Adds the virtual account-type dimension to queried report rows. For every row it finds the first
 * non-page template dimension of type ACCOUNTTYPE, looks up the row's subject member in the
 * report's subject-to-flow map, and appends that dimension and the flow member id to the row's
 * dimension and value lists at the same position.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;

/**
 * @description 报告处理类型流向维度的虚拟维度成员服务
 */
public class AccountTypeDimProcessServiceImpl implements IVirtualDimMemberProcessService {

    private AnalysisReport analysisReport;

    private ReportTemplate reportTemplate;

    public AccountTypeDimProcessServiceImpl(AnalysisReport analysisReport) {
        this.analysisReport = analysisReport;
        this.reportTemplate = analysisReport.getTemplate();
    }


    @Override
    public void processVirtualDimMember(List<ReportData> reportDataList) {
        for (ReportData reportData : reportDataList) {
            // Recomputed for each row from the same template, so every row gets the same
            // dimension.
            Set<Long> pageDimIds = reportTemplate.getPageDimList().stream()
                    .map(TemplateDim::getDimensionId)
                    .collect(Collectors.toSet());
            // Rows are left unchanged when the template has no ACCOUNTTYPE dimension outside the
            // page area.
            Optional<TemplateDim> first = reportTemplate.getAllTemplateDim().stream()
                    // 过滤掉页面维度
                    .filter(td -> !pageDimIds.contains(td.getDimensionId()))
                    // 存在类型流向虚拟维度，才执行下面维度成员的赋值
                    .filter(td -> td.getDimType() == DimensionType.ACCOUNTTYPE)
                    .findFirst();
            if (!first.isPresent()) {
                continue;
            }
            TemplateDim templateDim = first.get();

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dataDimValList = reportData.getDimValList();
            // A row without a subject value yields null, which has no mapping; rows whose subject
            // has no flow mapping are skipped.
            Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            Long subjectFlowId = analysisReport.getSubjectMapSubjectFlowDimMap().get(subjectId);
            if (EmptyUtil.isEmpty(subjectFlowId)) {
                continue;
            }
            // Appended to both lists together to keep dimension and value positions aligned.
            dimList.add(templateDim);
            dataDimValList.add(subjectFlowId);
        }
    }
}
