/*
 * Builds an analysis template in memory when the base build leaves none, and supplies helpers that
 * fill it. buildTemplate creates an empty fixed statistic template whose layout and page, column
 * and row lists later calls append to, so it must run before addTemplateDim2TemplateInfo.
 * createViAccountDim adds a virtual account-type dimension with one member per FlowEnum constant,
 * and records in subject2SubjectFlowMap which flow member each subject member maps to. The scope
 * helpers derive a template dimension's location and member scope from the analysis header.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.FlowEnum;

/**
 * @description 根据分析条件创建虚拟模板的虚拟报告构建数据服务类
 */
public class AbstractVirtualTemplateAnalysisReportDataBuildService extends AbstractAnalysisReportDataBuildService {



    public AbstractVirtualTemplateAnalysisReportDataBuildService(AnalysisHeader header, FundPlanSystem system) {
        super(header, system);
    }

    @Override
    protected void buildTemplate() {
        // A template set by the base build is kept as is; only when analysisTemplate is still null
        // is an empty one created.
        super.buildTemplate();
        if (Objects.nonNull(analysisTemplate)) {
            return;
        }
        logger.info("创建虚拟模板");
        analysisTemplate = new ReportTemplate();
        analysisTemplate.setTemplateUse(TemplateUseType.STATISTIC);
        analysisTemplate.setTemplateType(TemplateType.FIXED);
        analysisTemplate.setAmountUnit(header.getAmountUnit());
        TemplateLayout templateLayout = new TemplateLayout();
        // Lists start empty and mutable so addTemplateDim2TemplateInfo can append to them.
        templateLayout.setDimLayoutInfoList(new ArrayList<>(16));
        templateLayout.setTemplateType(analysisTemplate.getTemplateType());
        analysisTemplate.setDimLayout(templateLayout);
        analysisTemplate.setPageDimList(new ArrayList<>(4));
        analysisTemplate.setColDimList(new ArrayList<>(4));
        analysisTemplate.setRowDimList(new ArrayList<>(4));
    }

    /**
     * 创建科目流向类型虚拟维度
     */
    protected void createViAccountDim() {
        logger.info("创建科目类型虚拟维度");

        // The flow dimension, with fresh ids, is built before the subject check, but it joins the
        // dimension list only when a subject dimension exists.
        Dimension viSubjectDim = this.createSubjectFlowDim();
        List<Dimension> dimList = this.system.getDimList();
        Optional<Dimension> subjectOptional = dimList.stream().filter(item -> item.getDimType().isSubjectDim()).findFirst();
        if (!subjectOptional.isPresent()) {
            return;
        }
        List<DimMember> memberList = viSubjectDim.getMemberList();
        Map<String, DimMember> virtualSubjectFlowMemberMap = memberList.stream()
                .collect(Collectors.toMap(DimMember::getNumber, Function.identity(), (oldValue, newValue) -> oldValue));
        Dimension subject = subjectOptional.get();
        // 构建科目和科目流向的映射对应
        List<AccountMember> subjectMemberList = subject.getAllDimMemberList().stream().map(AccountMember.class::cast).collect(Collectors.toList());
        for (AccountMember subjectMember : subjectMemberList) {
            FlowType flowType = subjectMember.getFlowType();
            // Matches a subject's flow type to the flow member with the same number; subjects
            // whose flow type has no such member are skipped.
            DimMember virtualSubjectFlowMember = virtualSubjectFlowMemberMap.get(flowType.getNumber());
            if (Objects.isNull(virtualSubjectFlowMember)) {
                continue;
            }
            // putIfAbsent keeps the first mapping if the same subject id appears again.
            this.subject2SubjectFlowMap.putIfAbsent(subjectMember.getId(), virtualSubjectFlowMember.getId());
        }
        // Mutates the list returned by system.getDimList().
        dimList.add(viSubjectDim);
        logger.info("创建出的类型流向虚拟维度id:{}，对应的成员范围：{}", viSubjectDim.getId(), memberList);
    }


    private Dimension createSubjectFlowDim() {
        logger.info("创建科目流向虚拟维度");
        // The id comes from DB.genGlobalLongId, so each call makes a new dimension with a new id.
        long dimId = DB.genGlobalLongId();
        Dimension viSubjectDim = new Dimension();
        viSubjectDim.setId(dimId);
        viSubjectDim.setDimType(DimensionType.ACCOUNTTYPE);
        viSubjectDim.setName(ResManager.loadKDString("科目流向", "AbstractVirtualTemplateAnalysisReportDataBuildService_0", "tmc-fpm-business", new Object[0]));
        viSubjectDim.setVisible(true);
        viSubjectDim.setNumber(DimensionType.ACCOUNTTYPE.getNumber());
        // 设置联查标识
        viSubjectDim.setShrekKey(viSubjectDim.getNumber());
        fillMember(viSubjectDim);
        logger.info("创建出的科目流向维度id：{}，成员范围：{}", viSubjectDim.getId(), viSubjectDim.getMemberList());
        return viSubjectDim;
    }

    private void fillMember(Dimension viSubjectDim) {
        FlowEnum[] values = FlowEnum.values();
        // 科目流向的维度成员取自FlowEnum - longnumber和number是一样的
        List<DimMember> memberList = new ArrayList<>(values.length);
        // One pre-generated id per FlowEnum constant; poll takes them in order, so the deque holds
        // exactly as many ids as members built.
        Deque<Long> deque = CommonUtils.batchGenerateIds(values.length);
        for (FlowEnum flowEnum : values) {
            DimMember inDimMember = new DimMember();
            inDimMember.setId(deque.poll());
            // Number, long number and shrekKey all take the enum value, so createViAccountDim's
            // lookup by number compares against these values.
            inDimMember.setNumber(flowEnum.getValue());
            inDimMember.setLongNumber(flowEnum.getValue());
            inDimMember.setName(flowEnum.getName());
            inDimMember.setMemberType(MemberType.DIM_MEMBER);
            inDimMember.setShrekKey(flowEnum.getValue());
            inDimMember.setDimensionId(viSubjectDim.getId());
            memberList.add(inDimMember);
        }
        viSubjectDim.setMemberList(memberList);
    }

    /**
     * 将templateDim添加到模板及模板的维度布局信息中
     * @param dimension
     * @param templateDim
     */

    protected void addTemplateDim2TemplateInfo(Dimension dimension, TemplateDim templateDim) {
        // The layout entry is always added; the template dimension also goes to the row, page or
        // column list only when its location is set, and any other location adds it nowhere.
        TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
        layoutInfo.setDimensionId(dimension.getId());
        fillLayoutInfo(templateDim, layoutInfo);
        // Needs analysisTemplate with a non-null layout list, as buildTemplate sets up.
        analysisTemplate.getDimLayout().getDimLayoutInfoList().add(layoutInfo);
        if (Objects.isNull(templateDim.getLocation())) {
            return;
        }
        switch (templateDim.getLocation()) {
            case ROW:
                analysisTemplate.getRowDimList().add(templateDim);
                break;
            case PAGE:
                analysisTemplate.getPageDimList().add(templateDim);
                break;
            case COL:
                analysisTemplate.getColDimList().add(templateDim);
                break;
            default:
                break;
        }
    }

    protected void fillLayoutInfo(TemplateDim templateDim, TemplateLayout.LayoutInfo layoutInfo) {
        layoutInfo.setLevel(templateDim.getLevel());
        layoutInfo.setDimLocation(templateDim.getLocation());
        layoutInfo.setVisible(templateDim.isVisible());
    }


    /**
     * 虚拟项目流向和科目流向这两种维度，流向只有一个和无限制两种选择，区别就在于是否需要过滤其中一个
     * @param dimension
     * @param templateDim
     * @param filter
     */
    protected void fillVirtualSubjectFlowMemberScope(Dimension dimension, TemplateDim templateDim, Predicate<DimMember> filter) {
        List<DimMember> memberList = dimension.getMemberList();
        // A single chosen flow overrides the filter: the scope holds ids of members whose number
        // equals header.getFlow(), and is empty if none match. Only with no flow limit does the
        // caller's filter pick the members.
        if (!FlowType.isNonLimit(header.getFlow())) {
            List<Long> memberScope = memberList.stream()
                    .filter(item -> Objects.equals(item.getNumber(), header.getFlow()))
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
            templateDim.setMemberScope(memberScope);
            return;
        }
        List<Long> memberScope = memberList.stream().filter(filter::test)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        templateDim.setMemberScope(memberScope);
    }


    protected void setStatisticsDimOrPage(Dimension dimension, TemplateDim templateDim) {
        DimensionType dimType = dimension.getDimType();
        // Every dimension starts as a level-1 row dimension; the scope set below depends on the
        // dimension type.
        templateDim.setLocation(DimLocation.ROW);
        templateDim.setLevel(1);
        // 公司、结算方式、自定义维度的处理
        switch (dimType) {
            case COMPANY:
                templateDim.setMemberScope(header.getCompany());
                break;
            case SETTLEMENT_TYPE:
                templateDim.setMemberScope(header.getSettlementMethod());
                break;
            case CUSTOM:
                // Custom dimensions are looked up by dimension number in the header map, and a
                // number absent there gives an empty scope; types not listed keep their existing
                // scope.
                List<Long> memberScope = header.getCustomDimension().getOrDefault(dimension.getNumber(), Collections.emptyList());
                templateDim.setMemberScope(memberScope);
                break;
            default:
                break;
        }
        // 处理后不是统计维度，设置到页面维度中
        if (!isStatisticsDim(dimension)) {
            templateDim.setLevel(1);
            templateDim.setLocation(DimLocation.PAGE);
        }
    }
}
