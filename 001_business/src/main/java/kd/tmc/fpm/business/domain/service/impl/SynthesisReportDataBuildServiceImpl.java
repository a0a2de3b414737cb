/*
 * Builds the template and query service for a synthesis analysis report. buildTemplate loads the
 * analysis template selected in the header when the parent step has set none, applies the header's
 * amount unit, and narrows each template dimension's member scope to the header's selections
 * through getHeaderMemberScope. getAnalysisReportDataService then picks one of two query services
 * over the built report and attaches header-driven condition processors and member strategies.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.InnerCancelProcessServiceImpl;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;

/**
 * 综合分析表数据构建：以选中的统计分析模板为框架，按抬头选择的成员缩小模板维度范围，
 * 按抬头的单据状态、计划状态查询报告数据
 */
public class SynthesisReportDataBuildServiceImpl extends AbstractAnalysisReportDataBuildService {

    /**
     * Used only to load the analysis template by the header's id.
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();

    public SynthesisReportDataBuildServiceImpl(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    protected void buildTemplate() {
        super.buildTemplate();
        // A template already set by the parent step is kept as is, and all header narrowing below
        // is skipped.
        if (Objects.nonNull(analysisTemplate)) {
            return;
        }
        logger.info("加载统计分析模板：{}", header.getAnalysisTemplateId());
        ReportTemplate template = templateRepository.loadTemplate(header.getAnalysisTemplateId());
        // A load that returns null stops the build with a business exception instead of continuing
        // without a template.
        if (Objects.isNull(template)) {
            throw new KDBizException(ResManager.loadKDString("统计分析模板不存在，请重新选择。",
                    "SynthesisReportDataBuildServiceImpl_0", "tmc-fpm-business"));
        }
        analysisTemplate = template;
        // 抬头选择的金额单位优先
        if (Objects.nonNull(header.getAmountUnit())) {
            analysisTemplate.setAmountUnit(header.getAmountUnit());
        }
        // 抬头选择了成员的维度，以抬头的成员为准（限定在模板范围内）
        for (TemplateDim templateDim : analysisTemplate.getAllTemplateDim()) {
            List<Long> headerScope = getHeaderMemberScope(templateDim);
            // Dimensions with no header selection keep the template's scope unchanged.
            if (EmptyUtil.isEmpty(headerScope)) {
                continue;
            }
            List<Long> templateScope = templateDim.getMemberScope();
            List<Long> memberScope = new ArrayList<>(headerScope.size());
            // Keeps header members in header order and drops those outside the template scope,
            // where an empty template scope admits every member. Example: header [1,2,3] and
            // template [2,3,4] give [2,3]. If no header member fits, the scope becomes empty.
            for (Long memberId : headerScope) {
                if (EmptyUtil.isEmpty(templateScope) || templateScope.contains(memberId)) {
                    memberScope.add(memberId);
                }
            }
            templateDim.setMemberScope(memberScope);
        }
        // Runs after narrowing, so currency creation and addAllMemberIfNeed see the reduced
        // scopes.
        createReportCurrency();
        analysisTemplate.getAllTemplateDim().forEach(this::addAllMemberIfNeed);
    }

    /**
     * 抬头上对应维度选择的成员
     */
    private List<Long> getHeaderMemberScope(TemplateDim templateDim) {
        // A null dimension type counts as no header selection, so the template scope stays.
        if (Objects.isNull(templateDim.getDimType())) {
            return Collections.emptyList();
        }
        switch (templateDim.getDimType()) {
            case ORG:
                return header.getOrg();
            case PERIOD:
                return header.getPeriodId();
            case CURRENCY:
                return header.getCurrency();
            case SUBJECTS:
                return header.getSubjects();
            case COMPANY:
                return header.getCompany();
            case SETTLEMENT_TYPE:
                return header.getSettlementMethod();
            case METRIC:
                return header.getMetricIds();
            case CUSTOM:
                // Matches the system dimension by id, then reads the header's custom map by that
                // dimension's number. No match at either step gives an empty list.
                return system.getDimList().stream()
                        .filter(dimension -> Objects.equals(dimension.getId(), templateDim.getDimensionId()))
                        .findFirst()
                        .map(dimension -> header.getCustomDimension().getOrDefault(dimension.getNumber(), Collections.emptyList()))
                        .orElse(Collections.emptyList());
            default:
                return Collections.emptyList();
        }
    }

    @Override
    AnalysisReportDataService getAnalysisReportDataService() {
        AbstractAnalysisReportDataService dataService;
        // The multi-dimensional source uses the Shrek service. Otherwise the relation service is
        // used, and its condition processor also receives the narrowed template.
        if (isFromMultiDim()) {
            dataService = new SynthesisShrekAnalysisReportDataService(system, analysisReport, queryAllDimensionIds)
                    .addQueryConditionProcessor(new SynthesisShrekQueryConditionProcessor(header));
        } else {
            dataService = new SynthesisRelationAnalysisReportDataService(system, analysisReport, queryAllDimensionIds)
                    .addQueryConditionProcessor(new SynthesisRelationQueryConditionProcessor(header, analysisTemplate));
        }
        // Adds the period, header-org and common member strategies in that order, then the
        // virtual-dimension processor last.
        return dataService.dynamicCalculate()
                .addDimensionMemberStrategy(new SynthesisPeriodMemberStrategy(analysisReport))
                .addDimensionMemberStrategy(new AnalysisOrgMemberStrategy(header.getOrg(), true))
                .addDimensionMemberStrategy(new CommonDimMemberStrategy())
                .addVirtualDimMemberProcessService(new InnerCancelProcessServiceImpl(header, analysisReport, system));
    }
}
