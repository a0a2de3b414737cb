/*
 * Builds report templates from a fund plan system's dimensions, checks a template against its sub
 * and related templates before release or assignment, and rebuilds a template's dimension
 * placement from a new layout. newTemplate puts each usable dimension at a default page, row or
 * column location and records the same placement as the template's layout. checkTemplate and
 * checkForReleaseOrAssign share doCheck, which gathers every failed rule as a localized message
 * instead of stopping at the first. getScope feeds the scope comparisons by merging dim member
 * scopes with account settings or currency members. updateDimLayout works on the object returned
 * by FpmSerializeUtil.deepCopy, reusing existing template dims by dimension id.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ITemplateService;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * 模板领域服务：新建模板、下达（分配）检查、按维度布局重排模板
 */
public class TemplateService implements ITemplateService {

    /**
     * 编制、汇总模板必须包含的系统维度
     */
    private static final Set<DimensionType> REQUIRED_DIM_TYPES = EnumSet.of(DimensionType.ORG, DimensionType.PERIOD,
            DimensionType.SUBJECTS, DimensionType.CURRENCY);

    /**
     * 新建模板：系统主维度按默认位置放入模板。
     * 固定表：科目为行维度，期间、指标为列维度，其余为页面维度；
     * 明细表：明细维度为列维度，其余为页面维度
     */
    @Override
    public FpmOperateResult<ReportTemplate> newTemplate(FundPlanSystem system, TemplateBaseInfo templateBaseInfo) {
        ReportTemplate template = new ReportTemplate();
        template.fillBaseInfo(templateBaseInfo);
        template.setSystemId(system.getId());
        // A template with no type is treated as a fixed table, so the default-location rules below
        // always have a type to branch on.
        if (template.getTemplateType() == null) {
            template.setTemplateType(TemplateType.FIXED);
        }
        boolean isDetail = template.getTemplateType() == TemplateType.DETAIL;
        List<TemplateLayout.LayoutInfo> layoutInfoList = new ArrayList<>(16);
        int sequence = 0;
        // The main dim list is copied into a new list, so appending detail dims for a detail
        // template changes only this local list and not the one held by the system.
        List<Dimension> dimList = new ArrayList<>(system.getMainDimList());
        if (isDetail) {
            dimList.addAll(system.getDetailDimList());
        }
        for (Dimension dimension : dimList) {
            DimensionType dimType = dimension.getDimType();
            // Dims with no type and virtual dims are never placed, and a detail template leaves
            // out the metric dim; skipped dims do not use up a sequence number.
            if (dimType == null || dimType.isVirtualDim() || (isDetail && dimType == DimensionType.METRIC)) {
                continue;
            }
            TemplateDim templateDim = new TemplateDim();
            templateDim.setDimensionId(dimension.getId());
            templateDim.setDimensionName(dimension.getName());
            templateDim.setDimType(dimType);
            templateDim.setDetailDimType(dimension.getDetailDimType());
            templateDim.setDetailDim(dimType == DimensionType.DETAILDIM);
            templateDim.setBaseDataType(dimension.getBaseDataType());
            templateDim.setVisible(true);
            // Pre-increment makes the first placed dim sequence 1, so sequences stay 1..n over the
            // dims actually placed.
            templateDim.setSequence(++sequence);
            templateDim.setMemberScope(new ArrayList<>(0));
            DimLocation location = getDefaultLocation(dimType, isDetail);
            templateDim.setLocation(location);
            // The level is one more than the number of dims getAllTemplateDim already reports at
            // the same location. For a fixed table with main dims ORG, PERIOD, SUBJECTS, METRIC,
            // PERIOD gets COL level 1 and METRIC then gets COL level 2.
            int level = (int) template.getAllTemplateDim().stream().filter(td -> td.getLocation() == location).count() + 1;
            templateDim.setLevel(level);
            template.setTemplateDim(templateDim, location);
            // Each placed dim is mirrored into a LayoutInfo, so the template's dims and its layout
            // start with the same location and level values.
            layoutInfoList.add(toLayoutInfo(templateDim));
        }
        TemplateLayout templateLayout = new TemplateLayout(template.getTemplateType(), layoutInfoList);
        template.setDimLayout(templateLayout);
        return FpmOperateResult.success(template);
    }

    /**
     * 下达（分配）时检查模板
     */
    @Override
    public FpmOperateResult checkTemplate(TemplateParamDTO param) {
        // The messages are joined with ";" onto the param for callers that read errMsg, and the
        // same list goes into the error result.
        List<String> errMsgList = doCheck(param);
        if (EmptyUtil.isNoEmpty(errMsgList)) {
            param.setErrMsg(String.join(";", errMsgList));
            return FpmOperateResult.error(errMsgList);
        }
        return FpmOperateResult.success();
    }

    /**
     * 按新的维度布局重排模板维度，返回新的模板；布局中没有的维度（指标维度除外）不再保留
     */
    @Override
    public FpmOperateResult<ReportTemplate> updateDimLayout(ReportTemplate old, TemplateLayout layout) {
        // A null layout or one with no layout entries is rejected before any copying, because an
        // empty layout would leave the template with no dims.
        if (layout == null || EmptyUtil.isEmpty(layout.getDimLayoutInfoList())) {
            return FpmOperateResult.error(ResManager.loadKDString("维度布局不能为空。", "TemplateService_0", "tmc-fpm-business"));
        }
        ReportTemplate template = FpmSerializeUtil.deepCopy(old, ReportTemplate.class);
        // Indexes existing dims by dimension id so layout entries can reuse their settings. If two
        // dims share an id, the first is kept.
        Map<Long, TemplateDim> oldDimMap = template.getAllTemplateDim().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        // The metric dim is read before the page, row and column lists are replaced, so it can
        // still be kept when the layout leaves it out.
        TemplateDim metricTplDim = template.getMetricTplDim();
        template.setPageDimList(new ArrayList<>(4));
        template.setRowDimList(new ArrayList<>(4));
        template.setColDimList(new ArrayList<>(4));
        // Null entries are dropped and the rest are sorted by level, with a null level counting as
        // Integer.MAX_VALUE. Levels [2, null, 1] give the order 1, 2, null. Entries with equal
        // levels keep their input order because the stream is ordered.
        List<TemplateLayout.LayoutInfo> layoutInfoList = layout.getDimLayoutInfoList().stream()
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing((TemplateLayout.LayoutInfo info) -> info.getLevel() == null ? Integer.MAX_VALUE : info.getLevel()))
                .collect(Collectors.toList());
        boolean metricInLayout = false;
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            TemplateDim templateDim = oldDimMap.get(layoutInfo.getDimensionId());
            // A dimension id unknown to the old template gets a fresh dim with only its id, name
            // and an empty member scope.
            if (templateDim == null) {
                templateDim = new TemplateDim();
                templateDim.setDimensionId(layoutInfo.getDimensionId());
                templateDim.setDimensionName(layoutInfo.getDimensionName());
                templateDim.setMemberScope(new ArrayList<>(0));
            }
            templateDim.setLocation(layoutInfo.getDimLocation());
            // A null level is stored as 0, even though such entries were sorted last.
            templateDim.setLevel(layoutInfo.getLevel() == null ? 0 : layoutInfo.getLevel());
            templateDim.setVisible(layoutInfo.isVisible());
            templateDim.setExpand(layoutInfo.isExpand());
            templateDim.setIncludeSum(layoutInfo.isIncludeSum());
            templateDim.setFilterDim(layoutInfo.isFilterDim());
            // The scope type is overwritten only when the layout gives one, so an existing dim
            // keeps its scope type otherwise.
            if (layoutInfo.getScopeType() != null) {
                templateDim.setScopeType(layoutInfo.getScopeType());
            }
            // Records whether the metric dim was placed through the layout, which decides below
            // whether it is also kept separately.
            if (metricTplDim != null && Objects.equals(metricTplDim.getDimensionId(), templateDim.getDimensionId())) {
                metricInLayout = true;
            }
            template.setTemplateDim(templateDim, layoutInfo.getDimLocation());
        }
        // 指标维度不在布局中时单独保留
        template.setMetricTplDim(metricInLayout ? null : metricTplDim);
        // The incoming layout object is given the copied template's type and becomes its dim
        // layout.
        layout.setTemplateType(template.getTemplateType());
        template.setDimLayout(layout);
        return FpmOperateResult.success(template);
    }

    /**
     * 报表设计器下达和分配时的检查，返回错误信息，检查通过时为空字符串
     */
    @Override
    public String checkForReleaseOrAssign(TemplateParamDTO param) {
        // When no rule fails the list is empty, and String.join returns an empty string, which
        // callers read as passing.
        List<String> errMsgList = doCheck(param);
        return String.join(";", errMsgList);
    }

    /**
     * Every rule runs and adds its own message, so one call reports all problems; only a null
     * template stops early. The system may be null, because it is used only for dimension names.
     */
    private List<String> doCheck(TemplateParamDTO param) {
        List<String> errMsgList = new ArrayList<>(4);
        ReportTemplate template = param.getTemplate();
        FundPlanSystem system = param.getSystem();
        if (template == null) {
            errMsgList.add(ResManager.loadKDString("模板不存在。", "TemplateService_1", "tmc-fpm-business"));
            return errMsgList;
        }
        String templateName = template.getName();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();

        // 1、必须包含的系统维度
        Set<DimensionType> tplDimTypes = allTemplateDim.stream().map(TemplateDim::getDimType)
                .filter(Objects::nonNull).collect(Collectors.toSet());
        // REQUIRED_DIM_TYPES is an EnumSet, so missing types are listed in enum declaration order.
        // For example, a template with ORG, PERIOD and SUBJECTS yields one message that names only
        // the currency dimension.
        List<String> missingDims = REQUIRED_DIM_TYPES.stream()
                .filter(type -> !tplDimTypes.contains(type))
                .map(type -> getDimensionName(system, type))
                .collect(Collectors.toList());
        if (!missingDims.isEmpty()) {
            errMsgList.add(String.format(ResManager.loadKDString("模板【%1$s】缺少维度：%2$s。", "TemplateService_2", "tmc-fpm-business"),
                    templateName, String.join("、", missingDims)));
        }
        // 2、主维度须设置成员范围（组织、期间按编报组织、编报期间生成，不检查）
        List<String> emptyScopeDims = allTemplateDim.stream()
                .filter(td -> td.getDimType() != null && td.getDimType().isMainDimensionType()
                        && td.getDimType() != DimensionType.PERIOD && td.getDimType() != DimensionType.ORG)
                .filter(td -> EmptyUtil.isEmpty(getScope(template, td.getDimType())))
                .map(TemplateDim::getDimensionName)
                .collect(Collectors.toList());
        // Scopes come from getScope, so a subjects dim counts as set when only account settings
        // hold subjects, and a currency dim counts as set when only the template's currency
        // members are filled.
        if (!emptyScopeDims.isEmpty()) {
            errMsgList.add(String.format(ResManager.loadKDString("模板【%1$s】维度%2$s未设置成员范围。", "TemplateService_3", "tmc-fpm-business"),
                    templateName, String.join("、", emptyScopeDims)));
        }
        // 3、编报类型
        Set<Long> reportTypeIds = template.getReportTypeList() == null ? Collections.emptySet()
                : template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Null report type ids are filtered out, so a list that holds only null ids is reported
        // the same as having no report type.
        if (reportTypeIds.isEmpty()) {
            errMsgList.add(String.format(ResManager.loadKDString("模板【%1$s】未设置编报类型。", "TemplateService_4", "tmc-fpm-business"), templateName));
        }
        // 4、固定主表须设置科目
        if (template.getTemplateType() == TemplateType.FIXED && EmptyUtil.isEmpty(template.getAccountSettings())) {
            // The subjects check applies to fixed templates only, and detail templates may have no
            // account settings.
            errMsgList.add(String.format(ResManager.loadKDString("模板【%1$s】未设置科目。", "TemplateService_5", "tmc-fpm-business"), templateName));
        }
        // 5、子表模板的编报类型须在主表模板的编报类型中
        if (EmptyUtil.isNoEmpty(param.getSubTemplateList())) {
            // Null sub templates are skipped. One sub template can add both messages, one for
            // being a main table and one for its report types.
            for (ReportTemplate subTemplate : param.getSubTemplateList()) {
                if (subTemplate == null) {
                    continue;
                }
                if (subTemplate.isMainTable()) {
                    errMsgList.add(String.format(ResManager.loadKDString("子表模板【%1$s】不能是主表模板。", "TemplateService_6", "tmc-fpm-business"),
                            subTemplate.getName()));
                }
                Set<Long> subReportTypeIds = subTemplate.getReportTypeList() == null ? Collections.emptySet()
                        : subTemplate.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
                // The sub template's report types must be a subset of the main template's. A sub
                // template with no report types always passes this rule.
                if (!reportTypeIds.containsAll(subReportTypeIds)) {
                    errMsgList.add(String.format(ResManager.loadKDString("子表模板【%1$s】的编报类型不在主表模板【%2$s】的编报类型中。", "TemplateService_7", "tmc-fpm-business"),
                            subTemplate.getName(), templateName));
                }
            }
        }
        // 6、汇总模板的编报类型须有汇总参数设置
        if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
            // Only enabled summary configs count, and their report period type id lists are
            // flattened into one set. Every report type of the template must appear in that set.
            Set<Long> configReportTypeIds = param.getSumPlanParamConfigList() == null ? Collections.emptySet()
                    : param.getSumPlanParamConfigList().stream()
                    .filter(SumPlanParamConfig::isEnable)
                    .map(SumPlanParamConfig::getReportPeriodTypeIdS)
                    .filter(Objects::nonNull)
                    .flatMap(List::stream)
                    .collect(Collectors.toSet());
            if (!configReportTypeIds.containsAll(reportTypeIds)) {
                errMsgList.add(String.format(ResManager.loadKDString("汇总模板【%1$s】的编报类型缺少汇总参数设置，请先维护。", "TemplateService_8", "tmc-fpm-business"),
                        templateName));
            }
        }
        // 7、数据汇总到上游模板：上游模板须包含本模板的科目、币别
        if (EmptyUtil.isNoEmpty(param.getUpperRelationTemplates())) {
            // This template's subject and currency scopes are computed once, outside the loop over
            // upper templates.
            Set<Long> subjects = getScope(template, DimensionType.SUBJECTS);
            Set<Long> currencies = getScope(template, DimensionType.CURRENCY);
            for (TemplateParamDTO.RelationTemplate relationTemplate : param.getUpperRelationTemplates()) {
                ReportTemplate upperTemplate = relationTemplate.getMainTemplate();
                if (upperTemplate == null) {
                    continue;
                }
                // Data flows upward, so the upper template must cover every subject and every
                // currency of this template, and one message is added for each upper template that
                // does not.
                if (!getScope(upperTemplate, DimensionType.SUBJECTS).containsAll(subjects)
                        || !getScope(upperTemplate, DimensionType.CURRENCY).containsAll(currencies)) {
                    errMsgList.add(String.format(ResManager.loadKDString("上级汇总模板【%1$s】的科目或币别范围不包含模板【%2$s】的科目或币别，数据无法汇总。", "TemplateService_9", "tmc-fpm-business"),
                            upperTemplate.getName(), templateName));
                }
            }
        }
        // 8、下游模板的数据汇总到本模板：本模板须包含下游模板的科目、币别
        if (EmptyUtil.isNoEmpty(param.getDownRelationTemplates())) {
            // Same scopes as rule 7, but here the direction is reversed: this template must cover
            // what each lower template sends up.
            Set<Long> subjects = getScope(template, DimensionType.SUBJECTS);
            Set<Long> currencies = getScope(template, DimensionType.CURRENCY);
            for (TemplateParamDTO.RelationTemplate relationTemplate : param.getDownRelationTemplates()) {
                ReportTemplate downTemplate = relationTemplate.getMainTemplate();
                if (downTemplate == null) {
                    continue;
                }
                if (!subjects.containsAll(getScope(downTemplate, DimensionType.SUBJECTS))
                        || !currencies.containsAll(getScope(downTemplate, DimensionType.CURRENCY))) {
                    errMsgList.add(String.format(ResManager.loadKDString("模板【%1$s】的科目或币别范围不包含下级模板【%2$s】的科目或币别，数据无法汇总。", "TemplateService_10", "tmc-fpm-business"),
                            templateName, downTemplate.getName()));
                }
            }
        }
        return errMsgList;
    }

    /**
     * 模板维度的成员范围；科目含科目设置中的科目，币别含模板的币别成员
     */
    private Set<Long> getScope(ReportTemplate template, DimensionType dimensionType) {
        // Unions the member scopes of every dim of the given type, ignoring null scopes. The
        // result is a new HashSet, so the additions below and any caller changes never touch a
        // dim's list.
        Set<Long> scope = template.getAllTemplateDim().stream()
                .filter(td -> td.getDimType() == dimensionType)
                .map(TemplateDim::getMemberScope)
                .filter(Objects::nonNull)
                .flatMap(List::stream)
                .collect(Collectors.toCollection(HashSet::new));
        // Subjects also take every account id from the account setting tree, and currency also
        // takes the template's currency member ids. Other types use the dim scopes alone.
        if (dimensionType == DimensionType.SUBJECTS && template.getAccountSettings() != null) {
            collectAccountIds(template.getAccountSettings(), scope);
        } else if (dimensionType == DimensionType.CURRENCY && template.getCurrencyMemberIdList() != null) {
            scope.addAll(template.getCurrencyMemberIdList());
        }
        return scope;
    }

    /**
     * Walks the account setting tree depth first through getChildren, skipping null settings and
     * null ids. The set removes ids that repeat across branches.
     */
    private void collectAccountIds(List<TemplateAccountSetting> settings, Set<Long> accountIds) {
        for (TemplateAccountSetting setting : settings) {
            if (setting == null) {
                continue;
            }
            if (setting.getAccountMemId() != null) {
                accountIds.add(setting.getAccountMemId());
            }
            if (setting.getChildren() != null) {
                collectAccountIds(setting.getChildren(), accountIds);
            }
        }
    }

    /**
     * Falls back to the dimension type's number when there is no system or it has no main
     * dimension of that type, so a missing-dimension message always has a name.
     */
    private String getDimensionName(FundPlanSystem system, DimensionType dimensionType) {
        Dimension dimension = system == null ? null : system.getMainDimensionByDimType(dimensionType);
        return dimension == null ? dimensionType.getNumber() : dimension.getName();
    }

    /**
     * A detail template puts detail dims on columns and everything else on the page. A fixed
     * template puts SUBJECTS on rows, PERIOD and METRIC on columns, and every other type, such as
     * ORG or CURRENCY, on the page.
     */
    private DimLocation getDefaultLocation(DimensionType dimType, boolean isDetail) {
        if (isDetail) {
            return dimType == DimensionType.DETAILDIM ? DimLocation.COL : DimLocation.PAGE;
        }
        switch (dimType) {
            case SUBJECTS:
                return DimLocation.ROW;
            case PERIOD:
            case METRIC:
                return DimLocation.COL;
            default:
                return DimLocation.PAGE;
        }
    }

    /**
     * Copies only identity, location, level, visibility, expand and include-sum; the filter-dim
     * flag and scope type are not carried into the layout entry.
     */
    private TemplateLayout.LayoutInfo toLayoutInfo(TemplateDim templateDim) {
        TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
        layoutInfo.setDimensionId(templateDim.getDimensionId());
        layoutInfo.setDimensionName(templateDim.getDimensionName());
        layoutInfo.setDimLocation(templateDim.getLocation());
        layoutInfo.setLevel(templateDim.getLevel());
        layoutInfo.setVisible(templateDim.isVisible());
        layoutInfo.setExpand(templateDim.isExpand());
        layoutInfo.setIncludeSum(templateDim.isIncludeSum());
        return layoutInfo;
    }
}
