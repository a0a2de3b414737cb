/*
 * Builds a multi-dimension statistical analysis report on a virtual template. buildSystem trims
 * the org dimension to the header's orgs, rebuilds its hierarchy, and then adds the currency and
 * virtual account-type dimensions. buildTemplate resets the template to a fixed statistic layout
 * and creates one template dimension for each shown main dimension, placing it by type and scoping
 * its members from the header. getAnalysisReportDataService assembles the data adapter with member
 * strategies and virtual-dimension processors, and the report instance marks the subjects
 * dimension as a sum dimension. The header, system, template and report fields used by every step
 * are inherited.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.common.enums.FlowEnum;

import org.apache.commons.collections.CollectionUtils;

public class MultiAnalysisReportDataBuildServiceImpl extends AbstractVirtualTemplateAnalysisReportDataBuildService {

    public MultiAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    public void buildSystem() {
        rebuildReportOrg();
        createReportCurrency();
        createViAccountDim();
    }

    /**
     * When the header lists orgs, only those members are kept, and getCurrOrgParent looks up each
     * member's parent among the kept members only. Members left with a null parent are relevelled
     * from level 1. The dimension's member list is then replaced by the members at level 1.
     */
    private void rebuildReportOrg() {
        logger.info("重构编报主体");
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<DimMember> dimMemberList = orgDim.getAllDimMemberList();
        List<Long> orgList = header.getOrg();
        if (CollectionUtils.isNotEmpty(orgList)) {
            dimMemberList = dimMemberList.stream()
                    .filter(item -> orgList.contains(item.getId()))
                    .collect(Collectors.toList());
        }
        for (DimMember dimMember : dimMemberList) {
            DimMember currentTopOrg = getCurrOrgParent(dimMember, dimMemberList);
            dimMember.setParent(currentTopOrg);
            dimMember.setParentId(currentTopOrg == null ? null : currentTopOrg.getId());
        }
        List<DimMember> needRebuildLevelList = dimMemberList.stream().filter(item -> item.getParent() == null).collect(Collectors.toList());
        rebuildMemberLevel(needRebuildLevelList, 1);
        orgDim.setMemberList(dimMemberList.stream().filter(item -> item.getLevel() == 1).collect(Collectors.toList()));
    }

    @Override
    protected void buildTemplate() {
        // fillVirtualTemplateInfo must run after the inherited build and before fillTemplateInfo.
        // It sets distSubject to false, and the SUBJECTS case reads that flag, so subjects land in
        // the page area here.
        super.buildTemplate();
        fillVirtualTemplateInfo();
        fillTemplateInfo();
    }


    @Override
    protected void buildAnalysisReport() {
        super.buildAnalysisReport();

    }

    /**
     * Sequence numbers follow each dimension's position in the main list, not a running count. If
     * the first dimension is the metric one and is skipped, the next dimension gets sequence 2.
     * Detail-level members of a period dimension are pruned first when the header excludes the
     * detail report type.
     */
    private void fillTemplateInfo() {
        List<Dimension> mainDimList = system.getMainDimList();
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);
            //计量维度或没有任何成员的维度不展示
            if (dimension.getDimType().isMetric() || EmptyUtil.isEmpty(dimension.getAllDimMemberList())) {
                continue;
            }

            if (dimension.getDimType().isPeriodDim()) {
                ReportPeriodType reportPeriodType = system.getPeriodTypeByPeriodTypeId(header.getReportTypeId());
                cleanDetailMemberIfNeed(header, reportPeriodType, dimension);
            }
            doFillTemplateInfo(dimension, i);
        }
    }

    /**
     * Leaves the tree alone when the header includes the detail report type or the report period
     * type has no detail type. Otherwise it takes each top-list period member of the header's
     * report type. For every descendant whose period type is the detail type, it replaces the
     * parent's children with an empty list, which cuts detail periods out of the tree. This
     * changes the shared dimension objects in place.
     */
    private void cleanDetailMemberIfNeed(AnalysisHeader header, ReportPeriodType reportPeriodType, Dimension periodDimension) {
        if (header.isContainDetailReportType()) {
            return;
        }
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (Objects.isNull(detailPeriodType)) {
            return;
        }
        List<PeriodMember> periodMemberList = periodDimension.getMemberList().stream()
                .map(PeriodMember.class::cast)
                .filter(periodMem -> Objects.equals(header.getReportTypeId(), periodMem.getPeriodTypeId()))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(periodMemberList)) {
            return;
        }
        for (PeriodMember periodMember : periodMemberList) {
            List<DimMember> allChildMemberList = periodMember.getAllChildMember();
            allChildMemberList.stream().map(PeriodMember.class::cast)
                    .filter(childMember -> childMember.getPeriodType() == detailPeriodType)
                    .map(DimMember::getParent)
                    .forEach(parent -> parent.setChildren(Collections.emptyList()));
        }
    }


    /**
     * Sequence is the main-list index plus one, and system dimensions are made visible. Currency,
     * account type and period go to columns at levels 1, 2 and 3. Org goes to rows at level 2.
     * Subjects take level 2 and a column or the page, depending on distSubject. All other types go
     * to setStatisticsDimOrPage.
     */
    private void doFillTemplateInfo(Dimension dimension, int index) {
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        templateDim.setSequence(index + 1);
        templateDim.setDimensionName(dimension.getName());
        DimensionType dimType = dimension.getDimType();
        templateDim.setDimType(dimType);
        if (dimType.isSystemDim()) {
            templateDim.setVisible(true);
        }
        switch (dimType){
            case CURRENCY:
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(1);
                templateDim.setMemberScope(header.getCurrency());
                break;
            case ACCOUNTTYPE: {
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(2);
                Set<String> set = new HashSet<>(8);
                set.add(FlowEnum.OUTFLOW.getValue());
                set.add(FlowEnum.INFLOW.getValue());
                set.add(FlowEnum.NETINFLOW.getValue());
                // Only the outflow, inflow and net-inflow members of the virtual account-type
                // dimension fall in scope.
                fillVirtualSubjectFlowMemberScope(dimension, templateDim, dm -> set.contains(dm.getNumber()));
                break;
            }
            case SUBJECTS:
                templateDim.setLevel(2);
                templateDim.setLocation(analysisTemplate.isDistSubject() ? DimLocation.COL : DimLocation.PAGE);
                templateDim.setMemberScope(header.getSubjects());
                break;
            case PERIOD:
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(3);
                templateDim.setMemberScope(header.getPeriodId());
                templateDim.setIncludeSubSum(true);
                break;
            case ORG:
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(2);
                templateDim.setMemberScope(header.getOrg());
                // The org total is included unless the header's dimension type equals the org
                // dimension type's number.
                templateDim.setIncludeSum(!dimType.getNumber().equals(header.getDimType()));
                break;
            default:
                setStatisticsDimOrPage(dimension, templateDim);
                break;
        }
        addAllMemberIfNeed(templateDim);
        addTemplateDim2TemplateInfo(dimension, templateDim);

    }


    /**
     * Resets the template to a fixed statistic layout with empty page, row and column lists and a
     * fresh layout of the same template type, and turns subject distribution off.
     */
    private void fillVirtualTemplateInfo() {
        analysisTemplate.setTemplateUse(TemplateUseType.STATISTIC);
        analysisTemplate.setDistSubject(false);
        analysisTemplate.setTemplateType(TemplateType.FIXED);
        analysisTemplate.setPageDimList(new ArrayList<>(4));
        analysisTemplate.setRowDimList(new ArrayList<>(4));
        analysisTemplate.setColDimList(new ArrayList<>(4));
        TemplateLayout templateLayout = new TemplateLayout();
        templateLayout.setTemplateType(analysisTemplate.getTemplateType());
        templateLayout.setDimLayoutInfoList(new ArrayList<>(16));
        analysisTemplate.setDimLayout(templateLayout);
    }


    /**
     * Each call builds a new adapter with dynamic calculation. Org members come from the header's
     * orgs, and account-type and inner-cancel processing are registered as virtual-dimension
     * processors.
     */
    @Override
    public AnalysisReportDataService getAnalysisReportDataService() {
        return new RelationShrekAnalysisReportDataServiceAdapter(system, analysisReport, queryAllDimensionIds)
                .dynamicCalculate()
                .addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(header.getOrg()))
                .addDimensionMemberStrategy(new AnalysisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new MultiAnalysisSubjectMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new AccountTypeDimProcessServiceImpl(analysisReport))
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport,system));
    }


    /**
     * Marks the subjects main dimension as a sum dimension on the instance that the parent
     * creates.
     */
    @Override
    protected AnalysisReport getAnalysisReportInstance(){
       return  super.getAnalysisReportInstance().addSumDimensionId(system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId());
    }

}
