/*
 * Builds a plan-versus-execution analysis report on a virtual template. buildTemplate runs the
 * inherited build, creates the currency and virtual account-type dimensions, and then turns each
 * non-empty main dimension into a template dimension. Each template dimension takes its location,
 * level and member scope from the header, and the metric case also sets the template's metric
 * dimension and metric list. getAnalysisReportDataService wires the data adapter, and afterReBuild
 * puts the header's orgs back as the scope of the first org dimension.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateShowConfig;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.common.enums.FlowEnum;

public class PlanExecAnalysisReportDataBuildServiceImpl extends AbstractVirtualTemplateAnalysisReportDataBuildService {
    public PlanExecAnalysisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    public void buildTemplate() {
        super.buildTemplate();
        // The currency and account-type dimensions are created before fillTemplateInfo walks the
        // main dimension list.
        createReportCurrency();
        createViAccountDim();
        fillTemplateInfo();
    }


    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        // Org members are resolved with the extra true flag on AnalysisOrgMemberStrategy, and only
        // inner-cancel processing is registered as a virtual-dimension processor.
        return new RelationShrekAnalysisReportDataServiceAdapter(system, analysisReport, queryAllDimensionIds)
                .dynamicCalculate()
                .addDimensionMemberStrategy(new AnalysisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(header.getOrg(), true))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport,system));
    }

    /**
     * Subtotals are always made visible. The summary config is set only when the header excludes
     * the detail report type; otherwise the template's existing config is kept. Unlike the
     * multi-analysis build, metric dimensions are not skipped here, only dimensions without
     * members.
     */
    private void fillTemplateInfo() {
        analysisTemplate.setSubSumVisible(true);
        if (!header.isContainDetailReportType()) {
            TemplateShowConfig templateShowConfig = new TemplateShowConfig();
            templateShowConfig.setSummaryShow(true);
            analysisTemplate.setConfig(templateShowConfig);
        }
        List<Dimension> mainDimList = system.getMainDimList();
        for (int i = 0; i < mainDimList.size(); i++) {
            Dimension dimension = mainDimList.get(i);
            //没有任何成员的维度不展示
            if (EmptyUtil.isEmpty(dimension.getAllDimMemberList())) {
                continue;
            }
            doFillTemplateInfo(dimension, i);
        }
    }

    private void doFillTemplateInfo(Dimension dimension, int index) {
        TemplateDim templateDim = new TemplateDim();
        templateDim.setDimensionId(dimension.getId());
        templateDim.setSequence(index + 1);
        templateDim.setDimensionName(dimension.getName());
        DimensionType dimType = dimension.getDimType();
        templateDim.setDimType(dimType);
        // Non-system dimensions are explicitly hidden here.
        templateDim.setVisible(dimType.isSystemDim());
        switch (dimType){
            case CURRENCY:
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(1);
                templateDim.setMemberScope(header.getCurrency());
                break;
            case PERIOD:
                templateDim.setLocation(DimLocation.COL);
                templateDim.setLevel(2);
                templateDim.setMemberScope(header.getPeriodId());
                templateDim.setIncludeSum(true);
                templateDim.setIncludeSubSum(true);
                break;
            case METRIC:
                // The metric dimension gets no location. Its template metrics come from the
                // header's metric members, falling back to the system metric dimension's members,
                // and the list is left unset when both are empty.
                List<Long> metricIds = header.getMetricIds();
                templateDim.setMemberScope(metricIds);
                analysisTemplate.setMetricTplDim(templateDim);
                List<MetricMember> metricMemberList = header.getMetricMember();
                if (EmptyUtil.isEmpty(metricMemberList)){
                    metricMemberList = system.getMainDimensionByDimType(DimensionType.METRIC).getMemberList(MetricMember.class);
                }
                if (EmptyUtil.isEmpty(metricMemberList)) {
                    break;
                }
                analysisTemplate.setMetrics(metricMemberList.stream()
                        .map(TemplateMetric::getByMetricMember).collect(Collectors.toList()));
                break;
            case ORG:
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(1);
                templateDim.setMemberScope(header.getOrg());
                break;
            case SUBJECTS:
                templateDim.setLocation(DimLocation.ROW);
                templateDim.setLevel(2);
                // An empty flow is defaulted to the no-limit value on the header itself, so later
                // readers of the header see it too. Without header subjects, the scope is every
                // enabled subject whose flow type is of no-limit level when the flow is no-limit,
                // or whose flow type number equals the header flow otherwise.
                if (EmptyUtil.isEmpty(header.getFlow())) {
                    header.setFlow(FlowEnum.NONLIMIT.getValue());
                }
                // 如果前端未勾选科目,则根据分析对象取科目维成员
                templateDim.setMemberScope(EmptyUtil.isNoEmpty(header.getSubjects()) ? header.getSubjects() :
                        dimension.getAllDimMemberList()
                                .stream().map(AccountMember.class::cast)
                                .filter(accountMember -> FlowType.isNonLimit(header.getFlow())
                                        ? accountMember.getFlowType().isNonLimitLevel()
                                        : Objects.equals(accountMember.getFlowType().getNumber(), header.getFlow()))
                                .filter(DimMember::isEnable).map(DimMember::getId)
                                .collect(Collectors.toList()));
                break;
            case ACCOUNTTYPE:
                templateDim.setLocation(DimLocation.PAGE);
                templateDim.setLevel(1);
                Set<String> set = new HashSet<>(8);
                set.add(FlowEnum.OUTFLOW.getValue());
                set.add(FlowEnum.INFLOW.getValue());
                set.add(FlowEnum.BALANCE.getValue());
                // The scope is the outflow, inflow and balance members on the page at level 1,
                // whereas the multi-analysis build uses net inflow and puts this dimension in
                // columns.
                fillVirtualSubjectFlowMemberScope(dimension, templateDim, dm -> set.contains(dm.getNumber()));
                break;
            default:
                setStatisticsDimOrPage(dimension, templateDim);
                break;
        }
        addAllMemberIfNeed(templateDim);
        addTemplateDim2TemplateInfo(dimension, templateDim);

    }

    /**
     * 重建模板之后
     */
    @Override
    protected void afterReBuild() {
        super.afterReBuild();
        // Only the first org template dimension is reset to the header's org ids; without one,
        // nothing changes.
        Optional<TemplateDim> first = analysisTemplate.getAllTemplateDim().stream().filter(td -> td.getDimType().isOrgDim())
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        first.get().setMemberScope(header.getOrg());
    }
}
