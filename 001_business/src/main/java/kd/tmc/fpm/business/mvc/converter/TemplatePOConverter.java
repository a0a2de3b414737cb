/*
 * Maps a report template domain object to and from its stored form, a dynamic object of type
 * fpm_template or of its backup type fpm_template_bak. convertIntoTemplatePO writes the header
 * fields and rebuilds each entry collection (reference report types, metrics, layout, dimension
 * settings, account settings) from the domain object. Before linking any referenced base-data
 * record it loads that record by id. convertToTemplate reads the same fields back: references
 * become ids, enums are rebuilt, dimensions are ordered, and account settings are linked into a
 * parent-child tree. Both directions match metrics and reference positions against the body
 * system's preset metric members from getMetricDyMap, and the read side also checks custom metric
 * members.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.MetricValType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateConsultSeatType;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateLayout;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.converter.utils.TypeEnumUtil;
import kd.tmc.fpm.common.enums.TemplateDimBDTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表模版POBO转换
 */
public class TemplatePOConverter {

    /**
     * Writes the fields of reportTemplate into templatePO, which may be a new or an existing row.
     * Each entry collection is cleared before rows are added, so rows from an earlier save are
     * replaced rather than merged. Base-data fields receive loaded DynamicObject records, not bare
     * ids. Every lookup goes through a map or a load keyed by id, so records are fetched in
     * batches rather than one query per row. templateid is written only on the backup entity type,
     * and creation data only on a row that has not been saved yet.
     */
    public static void convertIntoTemplatePO(DynamicObject templatePO, ReportTemplate reportTemplate) {
        // The body system record is stored as the model reference. The report type step below
        // loads it again through BusinessDataServiceHelper to read its applyrereportentry rows.
        DynamicObject system = TmcDataServiceHelper.loadSingle(reportTemplate.getSystemId(), "fpm_bodysysmanage");
        if (templatePO.getDataEntityType().getName().equals("fpm_template_bak")) {
            // Only the backup entity keeps the id of the template it copies. convertToTemplate
            // reads it back into copyId under the same entity-name check.
            templatePO.set("templateid", reportTemplate.getCopyId());
        }
        templatePO.set("id", reportTemplate.getId());
        templatePO.set("model", system);
        templatePO.set("name", reportTemplate.getMultiLanguageName());
        templatePO.set("number", reportTemplate.getNumber());
        templatePO.set("ismaintable", reportTemplate.isMainTable());
        templatePO.set("startcell", reportTemplate.getStartLocation());
        templatePO.set("maxnum", reportTemplate.getMaxLineCount());
        templatePO.set("comment", reportTemplate.getDescription());
        // Boolean flags are stored as the strings "1" and "0" here and for isincludesum,
        // releasestatus, isshowcombine, isdistinguish and isshownote. convertToTemplate reads them
        // back with getBoolean.
        templatePO.set("enable", reportTemplate.isEnable() ? "1" : "0");
        templatePO.set("templatetype", reportTemplate.getTemplateType().getNumber());
        if (reportTemplate.getAmountUnit() != null) {
            // When the amount unit is null the field is not touched, so an existing row keeps its
            // previous unit.
            templatePO.set("amountunit", reportTemplate.getAmountUnit().getNumber());
        }
        // D计划明细表-合计行
        templatePO.set("isincludesum", reportTemplate.isDetailIncludeSum() ? "1" : "0");

        templatePO.set("releasestatus", reportTemplate.isRelease() ? "1" : "0");
        // 状态设置为已审核
        templatePO.set("status", BillStatusEnum.AUDIT.getValue());

        // 模板使用
        templatePO.set("templateuses", TypeEnumUtil.getNumberOrDefault(reportTemplate.getTemplateUse()));

        // 统计来源设置
        List<ReportTemplate> statAnalysisTemplateList = reportTemplate.getStatAnalysisTemplateList();
        // Statistic source templates are loaded from fpm_template by id and wrapped into the
        // multi-select field. An empty source list gives an empty id array and an empty field, and
        // the list itself must not be null.
        DynamicObject[] statAnalysisTemp = TmcDataServiceHelper.load(statAnalysisTemplateList.stream().map(ReportTemplate::getId).toArray(),
                EntityMetadataCache.getDataEntityType("fpm_template"));
        DynamicObjectCollection statAnalysisTempList = TmcDataServiceHelper.generateMultiPropValue(templatePO, templatePO.getDynamicObjectType(), "statanalysistemplate", statAnalysisTemp);
        templatePO.set("statanalysistemplate", statAnalysisTempList);

        // 生效日期
        templatePO.set("effectivedate", reportTemplate.getEffectiveDate());

        // 设置参照报表
        DynamicObjectCollection reportTypeEntry = templatePO.getDynamicObjectCollection("reporttypeentry");
        // Clearing first means report types removed from the domain object also disappear from the
        // stored entry.
        reportTypeEntry.clear();
        List<TemplateReportType> reportTypeList = reportTemplate.getReportTypeList();
        // These are the preset metric members of this body system, keyed by preset type code. They
        // are loaded once here because both the reference position step and the metric entry step
        // use them.
        Map<String, DynamicObject> metricMap = getMetricDyMap(reportTemplate.getSystemId());
        if (!CollectionUtils.isEmpty(reportTypeList)) {
            // 实体系统报表类型
            DynamicObject bodySys = BusinessDataServiceHelper.loadSingle(reportTemplate.getSystemId(), "fpm_bodysysmanage");
            DynamicObjectCollection reportTypeDy = bodySys.getDynamicObjectCollection("applyrereportentry");
            // The body system's report type rows are indexed by report type primary key. The merge
            // function keeps the first row when two rows name the same report type, so toMap does
            // not throw on duplicates.
            Map<Object, DynamicObject> reportTypeEntryMap = reportTypeDy.stream()
                    .collect(Collectors.toMap(dy -> dy.getDynamicObject("rerporttype").getPkValue(), Function.identity(), (a, b) -> a));
            for (TemplateReportType templateReportType : reportTypeList) {
                DynamicObject dynamicObject = reportTypeEntry.addNew();
                dynamicObject.set("e_reporttype", templateReportType.getReportTypeId());

                // When the body system has no row for this report type, rollcontaindetail is left
                // unset on the new entry row.
                DynamicObject bodySysReportTypeEntry = reportTypeEntryMap.get(templateReportType.getReportTypeId());
                if (EmptyUtil.isNoEmpty(bodySysReportTypeEntry)) {
                    dynamicObject.set("rollcontaindetail", bodySysReportTypeEntry.getBoolean("iscontaindetail"));
                }

                // 参照位置
                if (!CollectionUtils.isEmpty(templateReportType.getReferencePosTypeS())) {
                    // Reference positions are stored as their numbers joined by commas, and
                    // convertToTemplate splits on the comma again. For example, two positions
                    // numbered a and b are saved as "a,b".
                    dynamicObject.set("refrencepos", String.join(",", templateReportType.getReferencePosTypeS().stream()
                            .map(templateReferencePosType -> templateReferencePosType.getNumber()).collect(Collectors.toList())));


                    // This runs only when no explicit reference position ids were given and preset
                    // metrics exist. Each position is mapped to a metric type, and that type's
                    // code selects a preset member from metricMap. Positions without a matching
                    // member are dropped by the nonNull filter. The members' primary keys are then
                    // reloaded from fpm_member into newreferencepos.
                    if (!metricMap.isEmpty() && EmptyUtil.isEmpty(templateReportType.getReferencePosIds())) {
                        Object[] objects = templateReportType.getReferencePosTypeS().stream()
                                .map(TemplateReferencePosType::getByTemplateReferencePosType)
                                .map(TemplateMetricType::getCode)
                                .map(metricMap::get)
                                .filter(Objects::nonNull)
                                .map(DataEntityBase::getPkValue)
                                .map(o -> (Long) o)
                                .toArray();
                        DynamicObject[] referencePosDyArr = TmcDataServiceHelper.load(objects, EntityMetadataCache.getDataEntityType("fpm_member"));
                        DynamicObjectCollection referencePosTempList = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "newreferencepos", referencePosDyArr);
                        dynamicObject.set("newreferencepos", referencePosTempList);
                    }
                }

                // 新参照位置
                List<Long> referencePosIds = templateReportType.getReferencePosIds();
                // When explicit reference position ids are present, they are loaded and written to
                // newreferencepos. The derived block above runs only when these ids are empty, so
                // for each row at most one of the two writes the field.
                if (EmptyUtil.isNoEmpty(referencePosIds)) {
                    DynamicObject[] referencePosDyArr = TmcDataServiceHelper.load(referencePosIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
                    DynamicObjectCollection referencePosTempList = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "newreferencepos", referencePosDyArr);
                    dynamicObject.set("newreferencepos", referencePosTempList);
                }
                // 辅助字段
                List<Long> auxiliaryFieldIds = templateReportType.getAuxiliaryFieldIds();
                // Auxiliary field ids are loaded from fpm_auxiliaryfields. When the list is empty
                // or null, the field is left as the new row created it.
                if (EmptyUtil.isNoEmpty(auxiliaryFieldIds)) {
                    DynamicObject[] auxiliaryFieldDyArr = TmcDataServiceHelper.load(auxiliaryFieldIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
                    DynamicObjectCollection auxiliaryFieldTempList = TmcDataServiceHelper.generateMultiPropValue(dynamicObject, dynamicObject.getDynamicObjectType(), "auxiliaryfield", auxiliaryFieldDyArr);
                    dynamicObject.set("auxiliaryfield", auxiliaryFieldTempList);
                }
                dynamicObject.set("consultseat", TypeEnumUtil.getNumberOrDefault(templateReportType.getConsultSeatType()));
                dynamicObject.set("e_refrenceorg", templateReportType.getReferenceReportTypeId());
                dynamicObject.set("periodnum", templateReportType.getPeriodNum());
            }
        }

        // Metric rows are rebuilt in a fixed order: an optional plan reference amount row, then a
        // plan amount row that is always added, then the two summary rows added by
        // addSumPlanMetric for summary templates.
        DynamicObjectCollection metricEntry = templatePO.getDynamicObjectCollection("metricentry");
        metricEntry.clear();
        // 取数设置 - 预算参考值
        TemplateSmartGetValSetType smartGetValSetType = reportTemplate.getSmartGetValSetType();
        if (smartGetValSetType != null) {
            templatePO.set("smartgetvalset", smartGetValSetType.getNumber());
            // Only the reference-value fetch setting adds a metric row, for the plan reference
            // amount, and it comes before the plan amount row. Other settings only store their
            // number in smartgetvalset.
            if (smartGetValSetType == TemplateSmartGetValSetType.REFERENCEVAL) {
                DynamicObject referenceMetricMember = metricMap.get(TemplateMetricType.PLANREFERENCEAMT.getCode());
                DynamicObject planReferenceAmtMetric = metricEntry.addNew();
                planReferenceAmtMetric.set("metrictype", TemplateMetricType.PLANREFERENCEAMT.getCode());
                planReferenceAmtMetric.set("newmetrictype", referenceMetricMember);
                planReferenceAmtMetric.set("returnval", "1");
                // preset copies the member's own preset string when it is not empty and otherwise
                // falls back to "1". The predicate always returns false, so it never forces the
                // default.
                planReferenceAmtMetric.set("preset", getStringValueOrDefault(referenceMetricMember, "preset", dy -> false, "1"));
                // bizfiled takes the member's computeformulavalue_tag. It uses the fixed name
                // "referenceamt" when the member's metric type is FORMULA or when the tag is
                // empty.
                planReferenceAmtMetric.set("bizfiled", getMetricBusinessFieldVal(referenceMetricMember, "referenceamt"));
            }
        }

        // 预算数
        DynamicObject planAmtMetric = metricEntry.addNew();
        // The plan amount row follows the same rules as the reference row: preset comes from the
        // member or defaults to "1", and bizfiled comes from the formula tag or defaults to
        // "planamt".
        DynamicObject planAmtMetricMember = metricMap.get(TemplateMetricType.PLANAMT.getCode());
        planAmtMetric.set("metrictype", TemplateMetricType.PLANAMT.getCode());
        planAmtMetric.set("newmetrictype", planAmtMetricMember);
        planAmtMetric.set("returnval", "1");
        planAmtMetric.set("preset", getStringValueOrDefault(planAmtMetricMember, "preset", dy -> false, "1"));
        planAmtMetric.set("bizfiled", getMetricBusinessFieldVal(planAmtMetricMember, "planamt"));

        // 汇总模板默认添加报表预算数、原币预算数
        addSumPlanMetric(metricEntry, reportTemplate, metricMap);

        // 设置报表类型
        List<Long> reportPeriods = reportTemplate.getReportPeriods();
        // When there are neither report periods nor report types, the reporttype field is cleared.
        if (CollectionUtils.isEmpty(reportPeriods) && CollectionUtils.isEmpty(reportTypeList)) {
            templatePO.set("reporttype", null);
        } else {
            // When no periods are given, the report type ids stand in for them. For example, no
            // periods and report types 11 and 12 give reporttype records 11 and 12, placed in the
            // order of the id list.
            reportPeriods = CollectionUtils.isEmpty(reportPeriods) ? reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList()) : reportPeriods;
            Map<Long, DynamicObject> reportIdToReportMap = TmcDataServiceHelper.loadDataAndMapById("fpm_orgreporttype", reportPeriods);
            DynamicObject[] memberArr = reportPeriods.stream().map(reportIdToReportMap::get).toArray(DynamicObject[]::new);
            DynamicObjectCollection memberList = TmcDataServiceHelper.generateMultiPropValue(templatePO,
                    templatePO.getDynamicObjectType(), "reporttype", memberArr);
            templatePO.set("reporttype", memberList);
        }

        List<TemplateLayout.LayoutInfo> layoutInfoList = reportTemplate.getDimLayout().getDimLayoutInfoList();
        DynamicObjectCollection layoutEntry = templatePO.getDynamicObjectCollection("layoutentry");
        layoutEntry.clear();
        // Dimension ids and expanded member ids from all layout rows are gathered first. Each kind
        // is then loaded in one query instead of one query per row.
        List<Long> dimIdList = layoutInfoList.stream().map(TemplateLayout.LayoutInfo::getDimensionId).collect(Collectors.toList());
        List<Long> memIdList = layoutInfoList.stream()
                .map(TemplateLayout.LayoutInfo::getExpandMembers)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        Map<Long, DynamicObject> dimIdToDimMap = TmcDataServiceHelper.loadDataAndMapById("fpm_dimension", dimIdList);
        Map<Long, DynamicObject> memIdToMemMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", memIdList);
        for (TemplateLayout.LayoutInfo layoutInfo : layoutInfoList) {
            DynamicObject entry = layoutEntry.addNew();
            entry.set("layoutdim", dimIdToDimMap.get(layoutInfo.getDimensionId()));
            if (layoutInfo.getDimLocation() != null) {
                entry.set("dimtype", layoutInfo.getDimLocation().getNumber());
            }
            entry.set("dimlevel", layoutInfo.getLevel());
            // dimhide stores the inverse of visibility, and convertToTemplate inverts it again
            // when reading.
            entry.set("dimhide", !layoutInfo.isVisible());
            entry.set("isexpandmem", layoutInfo.isExpand());
            entry.set("iscontaintotal", layoutInfo.isIncludeSum() ? "1" : "0");

            List<Long> members = layoutInfo.getExpandMembers();
            // A non-empty list is resolved through memIdToMemMap in list order. An empty or null
            // list sets expandmember to null, so members from an earlier save do not remain.
            if (!CollectionUtils.isEmpty(members)) {
                DynamicObject[] memberArr = members.stream().map(memIdToMemMap::get)
                        .toArray(DynamicObject[]::new);
                DynamicObjectCollection memberList = TmcDataServiceHelper.generateMultiPropValue(entry,
                        entry.getDynamicObjectType(), "expandmember", memberArr);
                entry.set("expandmember", memberList);
            } else {
                entry.set("expandmember", null);
            }
            entry.set("memberscope", TypeEnumUtil.getNumberOrDefault(layoutInfo.getScopeType()));
            entry.set("filterdim", layoutInfo.isFilterDim());
        }

        List<TemplateDim> allDimList = reportTemplate.getAllTemplateDim();
        DynamicObjectCollection dimEntry = templatePO.getDynamicObjectCollection("dimsettingentry");
        dimEntry.clear();
        // Member ids needed by the dimension rows are gathered up front: the member scopes of
        // non-detail dimensions plus every dimension's default filter. All of them are loaded in
        // one query into memScopeIdToMemMap, which the currency member step also uses later.
        Set<Long> memIdSet = allDimList.stream().filter(o -> !o.isDetailDim()).map(TemplateDim::getMemberScope)
                .filter(o -> !CollectionUtils.isEmpty(o)).flatMap(Collection::stream).collect(Collectors.toSet());
        allDimList.stream().filter(e -> null!=e.getDefaultFilter()).forEach(e -> memIdSet.addAll(e.getDefaultFilter()));

        Map<Long, DynamicObject> memScopeIdToMemMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", memIdSet);
        for (TemplateDim templateDim : allDimList) {
            DynamicObject entry = dimEntry.addNew();
            entry.set("dim", templateDim.getDimensionId());
            entry.set("containsubtotal", templateDim.isIncludeSum());
            entry.set("ishide", !templateDim.isVisible());
            entry.set("level", templateDim.getLevel());
            entry.set("sequence", templateDim.getSequence());
            entry.set("isopen", templateDim.isExpand());
            entry.set("isdfsortitem", templateDim.isDefaultSortItem());
            entry.set("type", templateDim.getLocation().getNumber());
            entry.set("isdetaildim", templateDim.isDetailDim());
            // dimbdtype records whether dim and dimbd hold a detail plan field id or a dimension
            // id. convertToTemplate uses isdetaildim to decide which table to look that id up in.
            entry.set("dimbdtype", templateDim.isDetailDim() ? TemplateDimBDTypeEnum.DETAILPLAN.getValue() : TemplateDimBDTypeEnum.DIM.getValue());
            entry.set("dimbd", templateDim.getDimensionId());
            entry.set("dimmemberscope", TypeEnumUtil.getNumberOrDefault(templateDim.getScopeType()));
            entry.set("dimfilterdim", templateDim.isFilterDim());

            entry.set("defaultdisplaymember", templateDim.getDefaultDisplayMember());
            entry.set("totalrow", templateDim.isTotalRow());

            List<Long> memScope = templateDim.getMemberScope();
            if (!CollectionUtils.isEmpty(memScope)) {
                DynamicObject[] memArr = memScope.stream().map(memScopeIdToMemMap::get)
                        .toArray(DynamicObject[]::new);
                DynamicObjectCollection memList = TmcDataServiceHelper.generateMultiPropValue(entry,
                        entry.getDynamicObjectType(), "plantemplatemember", memArr);
                // 科目维度的成员同时写入模板的科目成员
                if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                    DynamicObjectCollection subjectMemberList = TmcDataServiceHelper.generateMultiPropValue(templatePO,
                            templatePO.getDynamicObjectType(), "subjectmember", memArr);
                    templatePO.set("subjectmember", subjectMemberList);
                }
                entry.set("plantemplatemember", memList);
            } else {
                entry.set("plantemplatemember", null);
            }

            List<Long> defaultFilter = templateDim.getDefaultFilter();
            if(!CollectionUtils.isEmpty(defaultFilter)){
                // Default filter ids resolve through the same map as the member scopes. That map
                // received every dimension's default filter ids when it was built.
                DynamicObject[] filterArr = defaultFilter.stream().map(memScopeIdToMemMap::get).toArray(DynamicObject[]::new);
                DynamicObjectCollection filterList = TmcDataServiceHelper.generateMultiPropValue(entry,
                        entry.getDynamicObjectType(), "defaultfilter", filterArr);
                entry.set("defaultfilter", filterList);
            }else{
                entry.set("defaultfilter", null);
            }

            // D计划明细表,保持维度合计勾选状态和行维度设置面板同步
            if (TemplateType.DETAIL == reportTemplate.getTemplateType()) {
                Optional<TemplateLayout.LayoutInfo> first = layoutInfoList.stream().filter(item -> item.getDimensionId().equals(templateDim.getDimensionId())).findFirst();
                if (first.isPresent()) {
                    entry.set("containsubtotal", first.get().isIncludeSum());
                }
            }

        }
        templatePO.set("isshowcombine", reportTemplate.isShowcombine() ? "1" : "0");
        templatePO.set("isdistinguish", reportTemplate.isDistinguish() ? "1" : "0");

        templatePO.set("isshownote", reportTemplate.isRemarkVisible() ? "1" : "0");
        templatePO.set("notename", reportTemplate.getRemarkName());
        List<Long> remarkFieldList = reportTemplate.getRemarkFieldList();
        // Remark field ids are loaded from fpm_auxiliaryfields. toArray is called directly, so the
        // list must not be null, and an empty list gives an empty field.
        DynamicObject[] remarkFieldDys = TmcDataServiceHelper.load(remarkFieldList.toArray(),
                EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
        DynamicObjectCollection remarkFieldDc = TmcDataServiceHelper.generateMultiPropValue(templatePO,
                templatePO.getDynamicObjectType(), "remarkfield", remarkFieldDys);
        templatePO.set("remarkfield", remarkFieldDc);

        List<TemplateAccountSetting> accountSettingList = reportTemplate.getAccountSettings();
        DynamicObjectCollection accountEntry = templatePO.getDynamicObjectCollection("subjecttentry");
        accountEntry.clear();

        // Account and child template ids are collected once for batch loading. Child template ids
        // go into a set, so a template shared by several accounts is loaded only once.
        List<Long> accountIdList = accountSettingList.stream().map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toList());
        Set<Long> templateIdList = accountSettingList.stream().filter(e->e.getChildTemplateId()!=null)
                .map(TemplateAccountSetting::getChildTemplateId)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> acctIdToAcctMap = TmcDataServiceHelper.loadDataAndMapById("fpm_member", accountIdList);
        Map<Long, DynamicObject> templateIdToTemplateMap =null;
        // Child templates are looked up in the same entity type as the row being written. A backup
        // therefore references backup rows, and a normal template references normal templates.
        if (templatePO.getDataEntityType().getName().equals("fpm_template_bak")) {
            templateIdToTemplateMap = TmcDataServiceHelper.loadDataAndMapById("fpm_template_bak", templateIdList);
        } else {
            templateIdToTemplateMap = TmcDataServiceHelper.loadDataAndMapById("fpm_template", templateIdList);
        }

        // Counts distinct child templates. For example, three accounts pointing at templates 100,
        // 100 and 200 give 2.
        templatePO.set("subtemplatecount", templateIdList.size());

        for (TemplateAccountSetting accountSetting : accountSettingList) {
            DynamicObject entry = accountEntry.addNew();
            entry.set("formula", accountSetting.getFormula());
            // The input type is read without a null check, so every account setting must carry
            // one.
            entry.set("reportways", accountSetting.getInputType().getNumber());
            entry.set("isleaf", accountSetting.isLeaf());
            Long accountMemId = accountSetting.getAccountMemId();
            entry.set("subject", acctIdToAcctMap.get(accountMemId));
            Long childTemplateId = accountSetting.getChildTemplateId();
            // An account with no child template has its subtemplate set to null, which clears any
            // link from an earlier save.
            if (childTemplateId != null) {
                entry.set("subtemplate", templateIdToTemplateMap.get(childTemplateId));
            } else {
                entry.set("subtemplate", null);
            }
        }

        List<Long> userIdList = reportTemplate.getUserIdList();
        // Users are loaded from fpm_member and written with the helper overload that takes no type
        // argument. An empty or null list clears the field.
        if (!CollectionUtils.isEmpty(userIdList)) {
            DynamicObject[] orgArr = TmcDataServiceHelper.load(userIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("fpm_member"));
            DynamicObjectCollection orgList = TmcDataServiceHelper.generateMultiPropValue(templatePO, "user", orgArr);
            templatePO.set("user", orgList);
        } else {
            templatePO.set("user", null);
        }

        List<Long> currencyMemberIdList = reportTemplate.getCurrencyMemberIdList();
        if(currencyMemberIdList != null && currencyMemberIdList.size() > 0){
            // Currency member ids resolve through memScopeIdToMemMap, the map built for the
            // dimension rows, rather than through a separate load. An empty or null list clears
            // the field.
            DynamicObject[] memArr = currencyMemberIdList.stream().map(memScopeIdToMemMap::get)
                    .toArray(DynamicObject[]::new);
            DynamicObjectCollection memList = TmcDataServiceHelper.generateMultiPropValue(templatePO,
                    templatePO.getDynamicObjectType(), "currencymember", memArr);
            templatePO.set("currencymember", memList);
        } else {
            templatePO.set("currencymember", null);
        }

        // Only a row whose primary key equals the Long 0 gets createtime and creator. Saving an
        // existing template therefore leaves its creation data untouched.
        if (Long.valueOf(0).equals(templatePO.getPkValue())) {
            templatePO.set("createtime", new Date());
            templatePO.set("creator", reportTemplate.getCreatorId());
        }
    }

    /**
     * Adds the report plan amount and original currency plan amount metric rows after the plan
     * amount row, and only for summary templates. Any other use, including a null use, returns
     * without adding rows. Each row's preset and bizfiled follow the plan amount rules, with
     * "reportplanamt" and "orginalplanamt" as the fallback field names.
     */
    private static void addSumPlanMetric(DynamicObjectCollection metricEntry, ReportTemplate reportTemplate, Map<String, DynamicObject> metricMap) {
        TemplateUseType templateUse = reportTemplate.getTemplateUse();
        if (templateUse != TemplateUseType.SUMMARY) {
            return;
        }

        // 报表预算数
        DynamicObject sumPlanMetric = metricEntry.addNew();
        DynamicObject reportPlanAmtMetricMember = metricMap.get(TemplateMetricType.REPORTPLANAMT.getCode());
        sumPlanMetric.set("metrictype", TemplateMetricType.REPORTPLANAMT.getCode());
        sumPlanMetric.set("newmetrictype", reportPlanAmtMetricMember);
        sumPlanMetric.set("returnval", "1");
        sumPlanMetric.set("preset", getStringValueOrDefault(reportPlanAmtMetricMember, "preset", dy -> false, "1"));
        sumPlanMetric.set("bizfiled", getMetricBusinessFieldVal(reportPlanAmtMetricMember, "reportplanamt"));

        // 原币预算数
        DynamicObject evalMetric = metricEntry.addNew();
        DynamicObject originalAmtMetricMember = metricMap.get(TemplateMetricType.ORIGINALPLANAMT.getCode());
        evalMetric.set("metrictype", TemplateMetricType.ORIGINALPLANAMT.getCode());
        evalMetric.set("newmetrictype", originalAmtMetricMember);
        evalMetric.set("returnval", "1");
        evalMetric.set("preset", getStringValueOrDefault(originalAmtMetricMember, "preset", dy -> false, "1"));
        evalMetric.set("bizfiled", getMetricBusinessFieldVal(originalAmtMetricMember, "orginalplanamt"));
    }

    /**
     * Builds a domain report template from a stored template row, reading the fields
     * convertIntoTemplatePO writes. References become ids, and where the domain keeps full
     * objects, metric members are converted to MetricMember and auxiliary fields to
     * AuxiliaryField. The model reference and each account row's subject must be set, because
     * their ids are read without a null check. Statistic source templates are converted by calling
     * this method again on each of them.
     */
    public static ReportTemplate convertToTemplate(DynamicObject template) {

        ReportTemplate reportTemplate = new ReportTemplate();
        reportTemplate.setId(template.getLong("id"));
        if (template.getDataEntityType().getName().equals("fpm_template_bak")) {
            reportTemplate.setCopyId(template.getLong("templateid"));
        }
        reportTemplate.setSystemId(template.getDynamicObject("model").getLong("id"));
        reportTemplate.setName(template.getString("name"));
        // The name is kept twice: as a plain string and as the raw multi-language value.
        // convertIntoTemplatePO writes the multi-language value back.
        reportTemplate.setMultiLanguageName(template.get("name"));
        reportTemplate.setNumber(template.getString("number"));
        reportTemplate.setMainTable(template.getBoolean("ismaintable"));

        reportTemplate.setStartLocation(template.getString("startcell"));
        reportTemplate.setMaxLineCount(template.getInt("maxnum"));
        reportTemplate.setDescription(template.getString("comment"));
        reportTemplate.setEnable(template.getBoolean("enable"));
        reportTemplate.setDetailIncludeSum(template.getBoolean("isincludesum"));
        // isshowcombine and isdistinguish fill these two setters here, and fill setShowcombine and
        // setDistinguish again further down.
        reportTemplate.setTotalSumVisible(template.getBoolean("isshowcombine"));
        reportTemplate.setTotalSumDictMem(template.getBoolean("isdistinguish"));

        reportTemplate.setEffectiveDate(template.getDate("effectivedate"));
        reportTemplate.setTemplateUse(ITypeEnum.getByNumber(template.getString("templateuses"), TemplateUseType.class));
        DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("statanalysistemplate");
        List<ReportTemplate> statReportTemplateList = Collections.emptyList();
        if (EmptyUtil.isNoEmpty(dynamicObjectCollection)) {
            List<Long> statTemplateIds = dynamicObjectCollection.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .map(DataEntityBase::getPkValue)
                    .map(id -> (Long) id)
                    .collect(Collectors.toList());
            DynamicObject[] load = TmcDataServiceHelper.load(statTemplateIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fpm_template"));
            // Each statistic template is converted by this same method, so its own statistic
            // sources, metrics, dimensions and account settings are read as well.
            statReportTemplateList = Arrays.stream(load).map(TemplatePOConverter::convertToTemplate).collect(Collectors.toList());
        }
        reportTemplate.setStatAnalysisTemplateList(statReportTemplateList);
        if (template.getDynamicObject("creator") != null) {
            // The creator's primary key is parsed through its string form into a long. A template
            // without a creator keeps the default creator id.
            reportTemplate.setCreatorId(Long.parseLong(template.getDynamicObject("creator").getPkValue().toString()));
        }
        reportTemplate.setRelease(template.getBoolean("releasestatus"));

        DynamicObjectCollection reportTypeColl = template.getDynamicObjectCollection("reporttypeentry");
        List<TemplateReportType> reportTypeList = new ArrayList<>(reportTypeColl.size());
        // Three lookups are built once for all rows. Preset metric members are keyed by preset
        // type code. Custom metric members are keyed by primary key, or the lookup is null when
        // the body system has none. The preset members are also re-keyed by primary key for id
        // lookups.
        Map<String, DynamicObject> metricDyMap = getMetricDyMap(reportTemplate.getSystemId());
        Map<Object, DynamicObject> customMetricDyMap = getCustomMetricDyMap(reportTemplate.getSystemId());
        Map<Object, DynamicObject> metricMemberDyMap = metricDyMap.values().stream()
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        IMemberConverter metricMemberConverter = MemberConverterFactory.createMemberConverterByDimType(DimensionType.METRIC);

        for (DynamicObject dynamicObject : reportTypeColl) {
            TemplateReportType templateReportType = new TemplateReportType();

            templateReportType.setReportTypeId(dynamicObject.getLong("e_reporttype.id"));
            templateReportType.setRollContainsDetail(dynamicObject.getBoolean("rollcontaindetail"));
            templateReportType.setReferenceReportTypeId(dynamicObject.getLong("e_refrenceorg.id"));
            if (StringUtils.isNotEmpty(dynamicObject.getString("refrencepos"))) {
                // The comma string written by convertIntoTemplatePO is split back into positions.
                // Empty pieces, such as the middle of "a,,b", are skipped.
                String[] referencePosArr = dynamicObject.getString("refrencepos").split(",");
                List<TemplateReferencePosType> referencePosTypeArr = new ArrayList<>(referencePosArr.length);
                for (String referencePos : referencePosArr) {
                    if (StringUtils.isNotEmpty(referencePos)) {
                        referencePosTypeArr.add(TemplateReferencePosType.getByNumber(referencePos));
                    }
                }
                templateReportType.setReferencePosTypeS(referencePosTypeArr);

                // When preset metrics exist, the positions are turned into metric members. The
                // number set removes duplicate positions, each number maps to a metric type, and
                // that type's number selects the member from metricDyMap. The ids and members set
                // here are replaced below when newreferencepos has rows.
                if (!metricDyMap.isEmpty()) {
                    Set<String> numberSet = referencePosTypeArr.stream().map(TemplateReferencePosType::getNumber).collect(Collectors.toSet());
                    List<MetricMember> metricMemberList = numberSet.stream()
                            .map(TemplateReferencePosType::getByNumber)
                            .map(TemplateReferencePosType::getByTemplateReferencePosType)
                            .map(TemplateMetricType::getNumber)
                            .map(metricDyMap::get)
                            .map(metricMemberConverter::convertToMember)
                            .map(member -> (MetricMember) member)
                            .collect(Collectors.toList());
                    templateReportType.setReferencePosIds(metricMemberList.stream().map(DimMember::getId).collect(Collectors.toList()));
                    templateReportType.setReferencePosList(metricMemberList);
                }

            }

            DynamicObjectCollection referencePosDc = dynamicObject.getDynamicObjectCollection("newreferencepos");
            // When newreferencepos has rows, its ids replace those derived from refrencepos. The
            // member list is rebuilt with custom metric members first and preset members after,
            // each in stored-id order. An id found in neither map stays in the id list but
            // produces no member.
            if (EmptyUtil.isNoEmpty(referencePosDc)) {
                List<Long> posdcList = referencePosDc.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(DataEntityBase::getPkValue)
                        .map(Long.class::cast)
                        .collect(Collectors.toList());
                templateReportType.setReferencePosIds(posdcList);

                List<MetricMember> posList = new ArrayList<>();
                if (customMetricDyMap != null) {
                    List<DynamicObject> customRefList = templateReportType.getReferencePosIds().stream()
                            .map(customMetricDyMap::get)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                    if (!CollectionUtils.isEmpty(customRefList)) {
                        List<MetricMember> customList = customRefList.stream()
                                .map(metricMemberConverter::convertToMember)
                                .map(member -> (MetricMember) member)
                                .collect(Collectors.toList());
                        posList.addAll(customList);
                    }
                }
                List<DynamicObject> refList = templateReportType.getReferencePosIds().stream()
                        .map(metricMemberDyMap::get)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(refList)) {
                    List<MetricMember> preSetList = refList.stream()
                            .map(metricMemberConverter::convertToMember)
                            .map(member -> (MetricMember) member)
                            .collect(Collectors.toList());
                    posList.addAll(preSetList);
                }

                templateReportType.setReferencePosList(posList);
            }

            DynamicObjectCollection auxiliaryFieldDc = dynamicObject.getDynamicObjectCollection("auxiliaryfield");
            if (EmptyUtil.isNoEmpty(auxiliaryFieldDc)) {
                // Empty base-data references are filtered out before the ids are taken. The
                // remaining ids are then loaded from fpm_auxiliaryfields and converted into
                // AuxiliaryField objects by ConverterUtils.
                templateReportType.setAuxiliaryFieldIds(auxiliaryFieldDc.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                        .filter(Objects::nonNull)
                        .map(DataEntityBase::getPkValue)
                        .map(Long.class::cast)
                        .collect(Collectors.toList()));
                DynamicObject[] load = TmcDataServiceHelper.load(templateReportType.getAuxiliaryFieldIds().toArray(), EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
                templateReportType.setAuxiliaryFieldList(ConverterUtils.convert(AuxiliaryField.class, Arrays.stream(load).collect(Collectors.toList())));
            }
            templateReportType.setConsultSeatType(ITypeEnum.getByNumber(dynamicObject.getString("consultseat"), TemplateConsultSeatType.class));
            templateReportType.setPeriodNum(dynamicObject.getInt("periodnum"));
            reportTypeList.add(templateReportType);
        }
        reportTemplate.setReportTypeList(reportTypeList);

        // 取数设置- 智能取值集合
        String smartGetSetStr = template.getString("smartgetvalset");
        // When the stored string is empty, the fetch setting stays null and no reference-value row
        // is implied.
        if (StringUtils.isNotEmpty(smartGetSetStr)) {
            reportTemplate.setSmartGetValSetType(TemplateSmartGetValSetType.getByNumber(smartGetSetStr));
        }

        DynamicObjectCollection metricColl = template.getDynamicObjectCollection("metricentry");
        if (!CollectionUtils.isEmpty(metricColl)) {
            List<TemplateMetric> templateMetricS = new ArrayList<>(metricColl.size());
            List<Long> memberScope = new ArrayList<>();
            for (DynamicObject metricObj : metricColl) {
                TemplateMetric templateMetric = new TemplateMetric();
                templateMetric.setId(metricObj.getLong("id"));
                String metricTypeStr = metricObj.getString("metrictype");
                if (StringUtils.isNotEmpty(metricTypeStr)) {
                    // valueOf looks up the enum constant by name and throws
                    // IllegalArgumentException for a string that matches no constant. The type set
                    // here is replaced below when the row's member is found among the preset or
                    // custom metrics.
                    templateMetric.setMetricType(TemplateMetricType.valueOf(metricTypeStr));
                }

                DynamicObject metricDy = metricObj.getDynamicObject("newmetrictype");
                // A missing member gives id 0, so the containsKey checks below always receive a
                // non-null key.
                Long metricId = EmptyUtil.isEmpty(metricDy) ? Long.valueOf(0L) : (Long) metricDy.getPkValue();
                // A member found among the preset metrics sets the row's type from the member's
                // metricpresettype, attaches the converted member and adds its id to memberScope.
                // Preset and custom members come from queries with preset true and preset false,
                // so a member matches at most one of the two blocks.
                if (EmptyUtil.isNoEmpty(metricDy) && metricMemberDyMap.containsKey(metricId)) {
                    templateMetric.setMetricType(ITypeEnum.getByNumber(metricDy.getString("metricpresettype"), TemplateMetricType.class));
                    templateMetric.setMetricId(metricId);
                    templateMetric.setMetricMember((MetricMember) metricMemberConverter.convertToMember(metricMemberDyMap.get(metricId)));
                    memberScope.add(metricId);
                }

                if (EmptyUtil.isNoEmpty(metricDy) && customMetricDyMap != null && customMetricDyMap.containsKey(metricId)) {
                    templateMetric.setMetricType(ITypeEnum.getByNumber(metricDy.getString("metricpresettype"), TemplateMetricType.class));
                    templateMetric.setMetricId(metricId);
                    templateMetric.setMetricMember((MetricMember) metricMemberConverter.convertToMember(customMetricDyMap.get(metricId)));
                    memberScope.add(metricId);
                }

                templateMetric.setBizFiled(metricObj.getString("bizfiled"));
                templateMetric.setPreSet(metricObj.getBoolean("preset"));
                templateMetric.setReturnVal(metricObj.getBoolean("returnval"));
                templateMetricS.add(templateMetric);
            }
            reportTemplate.setMetrics(templateMetricS);

            // The synthetic metric dimension is built only when the metric entry has rows and
            // preset metrics exist. Its scope lists the ids of every row whose member was matched,
            // in row order.
            if (!metricDyMap.isEmpty()) {
                // 指标维度伪对象
                reportTemplate.setMetricTplDim(warpMetricDim(memberScope, metricDyMap.values().iterator().next()));
            }
        }
        // These setters receive the same two stored flags already read into totalSumVisible and
        // totalSumDictMem above.
        reportTemplate.setShowcombine(template.getBoolean("isshowcombine"));
        reportTemplate.setDistinguish(template.getBoolean("isdistinguish"));

        reportTemplate.setRemarkVisible(template.getBoolean("isshownote"));
        reportTemplate.setRemarkName(template.getString("notename"));
        DynamicObjectCollection remarkFieldDc = template.getDynamicObjectCollection("remarkfield");
        // Remark field ids are loaded from fpm_auxiliaryfields and converted to AuxiliaryField
        // objects. When the field is empty, both the id list and the entity list stay unset.
        if (EmptyUtil.isNoEmpty(remarkFieldDc)) {
            reportTemplate.setRemarkFieldList(remarkFieldDc.stream().map(dy -> dy.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(DataEntityBase::getPkValue)
                    .map(Long.class::cast)
                    .collect(Collectors.toList()));
            DynamicObject[] load = TmcDataServiceHelper.load(reportTemplate.getRemarkFieldList().toArray(), EntityMetadataCache.getDataEntityType("fpm_auxiliaryfields"));
            reportTemplate.setRemarkEntityList(ConverterUtils.convert(AuxiliaryField.class, Arrays.stream(load).collect(Collectors.toList())));
        }

        TemplateType templateType = TemplateType.getByNumber(template.getString("templatetype"));
        reportTemplate.setTemplateType(templateType);
        // 转换时间维度类型
        if (CollectionUtils.isEmpty(reportTypeList)) {
            DynamicObjectCollection periodList = template.getDynamicObjectCollection("reporttype");
            List<Long> periodIdList = periodList.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            reportTemplate.setReportPeriods(periodIdList);
        } else {
            List<Long> periodIdList = reportTypeList.stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toList());
            reportTemplate.setReportPeriods(periodIdList);
        }


        AmountUnit amount = AmountUnit.getByNumber(template.getString("amountunit"));
        reportTemplate.setAmountUnit(amount);

        DynamicObjectCollection layoutEntry = template.getDynamicObjectCollection("layoutentry");
        TemplateLayout layout = new TemplateLayout(templateType, new ArrayList<>());
        for (DynamicObject entry : layoutEntry) {
            TemplateLayout.LayoutInfo layoutInfo = new TemplateLayout.LayoutInfo();
            DynamicObject layoutDim = entry.getDynamicObject("layoutdim");
            // A layout row whose dimension reference is empty is skipped and adds nothing to the
            // layout.
            if (Objects.isNull(layoutDim)) {
                continue;
            }
            long dimId = layoutDim.getLong("id");
            layoutInfo.setDimensionId(dimId);
            DimLocation location = DimLocation.getByNumber(entry.getString("dimtype"));
            layoutInfo.setDimLocation(location);
            layoutInfo.setLevel(entry.getInt("dimlevel"));
            layoutInfo.setVisible(!entry.getBoolean("dimhide"));
            layoutInfo.setExpand(entry.getBoolean("isexpandmem"));
            layoutInfo.setIncludeSum(entry.getBoolean("iscontaintotal"));

            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("expandmember");
            List<Long> expandMemIdList = memberList.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            layoutInfo.setExpandMembers(expandMemIdList);
            layoutInfo.setScopeType(ITypeEnum.getByNumber(entry.getString("memberscope"), TemplateDimMemScopeType.class));
            layoutInfo.setFilterDim(entry.getBoolean("filterdim"));
            layout.getDimLayoutInfoList().add(layoutInfo);
        }
        reportTemplate.setDimLayout(layout);

        DynamicObjectCollection dimEntry = template.getDynamicObjectCollection("dimsettingentry");
        // Dimension ids are split by isdetaildim and loaded from two sources: fpm_dimension for
        // ordinary dimensions and fpm_detailplanfields for detail fields. Each row then takes its
        // name and type from the matching map, so every id must be present there.
        List<Long> dimIdList = dimEntry.stream()
                .filter(o -> !o.getBoolean("isdetaildim"))
                .map(o -> o.getLong("dim"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> dimensionMap = TmcDataServiceHelper.loadDataAndMapById("fpm_dimension", dimIdList);

        dimIdList = dimEntry.stream()
                .filter(o -> o.getBoolean("isdetaildim"))
                .map(o -> o.getLong("dim"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> detailDimMap = TmcDataServiceHelper.loadDataAndMapById("fpm_detailplanfields", dimIdList);

        // Fixed templates order dimensions by level, and all other types by sequence. The sort
        // reorders the stored collection itself, and the dimensions are then handed to
        // setTemplateDim in that order.
        if (templateType == TemplateType.FIXED) {
            dimEntry.sort(Comparator.comparingInt(o -> o.getInt("level")));
        } else {
            dimEntry.sort(Comparator.comparingInt(o -> o.getInt("sequence")));
        }

        for (DynamicObject entry : dimEntry) {
            DimLocation dimLocation = DimLocation.getByNumber(entry.getString("type"));
            TemplateDim dim = new TemplateDim();
            dim.setId(entry.getLong("id"));
            dim.setDimensionId(entry.getLong("dim"));
            dim.setLocation(dimLocation);
            dim.setDetailDim(entry.getBoolean("isdetaildim"));
            String dimName = dim.isDetailDim() ? detailDimMap.get(dim.getDimensionId()).getString("name") : dimensionMap.get(dim.getDimensionId()).getString("name");
            dim.setDimensionName(dimName);
            dim.setIncludeSum(entry.getBoolean("containsubtotal"));
            dim.setVisible(!entry.getBoolean("ishide"));
            dim.setLevel(entry.getInt("level"));
            dim.setSequence(entry.getInt("sequence"));
            dim.setExpand(entry.getBoolean("isopen"));
            dim.setDefaultSortItem(entry.getBoolean("isdfsortitem"));
            if (dim.isDetailDim()) {
                // A detail dimension gets the DETAILDIM type plus its detail dimension type, data
                // type and, when set, the number of its base data type, all read from the detail
                // plan field record.
                dim.setDimType(DimensionType.DETAILDIM);
                dim.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimMap.get(dim.getDimensionId()).getString("detaildimtype")));
                dim.setDetailDataType(ITypeEnum.getByNumber(detailDimMap.get(dim.getDimensionId()).getString("datatype"), DetailDataType.class));
                DynamicObject baseDataObj = detailDimMap.get(dim.getDimensionId()).getDynamicObject("basedatatype");
                if (baseDataObj != null) {
                    dim.setBaseDataType(baseDataObj.getString("number"));
                }
            } else {
                dim.setDimType(DimensionType.getDimsionByNumber(dimensionMap.get(dim.getDimensionId()).getString("basedata")));
            }
            DynamicObjectCollection memberList = entry.getDynamicObjectCollection("plantemplatemember");
            List<Long> memberIdList = memberList.stream()
                    .map(o -> o.getDynamicObject("fbasedataid"))
                    .filter(Objects::nonNull)
                    .map(o -> o.getLong("id"))
                    .collect(Collectors.toList());
            // 分析模板的维度默认过滤成员
            if (reportTemplate.getTemplateUse() == TemplateUseType.ANALYSIS) {
                DynamicObjectCollection filterList = entry.getDynamicObjectCollection("defaultfilter");
                List<Long> filterIdList = filterList.stream()
                        .map(o -> o.getDynamicObject("fbasedataid"))
                        .map(o -> o.getLong("id"))
                        .collect(Collectors.toList());
                dim.setDefaultFilter(filterIdList);
            }

            dim.setScopeType(ITypeEnum.getByNumber(entry.getString("dimmemberscope"), TemplateDimMemScopeType.class));
            dim.setFilterDim(entry.getBoolean("dimfilterdim"));
            dim.setTotalRow(entry.getBoolean("totalrow"));
            // The default display member is moved to the front of the member scope when it is in
            // the scope. For example, scope [5, 7, 9] with default 9 gives index 2 and becomes [9,
            // 5, 7]. A default not in the scope only sets defaultDisplayMember.
            DynamicObject defaultDisplayMemberDO = (DynamicObject) entry.get("defaultdisplaymember");
            if (defaultDisplayMemberDO != null) {
                Long firstMember = (Long) defaultDisplayMemberDO.getPkValue();
                dim.setDefaultDisplayMember(firstMember);

                int idx = memberIdList.indexOf(firstMember);
                if (idx != -1) {
                    memberIdList.remove(idx);
                    memberIdList.add(0, firstMember);
                }
            }
            dim.setMemberScope(memberIdList);
            reportTemplate.setTemplateDim(dim, dimLocation);
        }

        List<TemplateAccountSetting> accountSettingList = new ArrayList<>();
        DynamicObjectCollection accountEntry = template.getDynamicObjectCollection("subjecttentry");
        // 父节点和子节点的映射（Map<父节点Id,Set<子节点Ids>>）
        Map<Long,Set<Long>> parentChildNodeMappings = new HashMap<>(16);
        for (DynamicObject entry : accountEntry) {
            TemplateAccountSetting accSetting = new TemplateAccountSetting();
            accSetting.setId(entry.getLong("id"));
            Long acctId = entry.getDynamicObject("subject").getLong("id");
            accSetting.setAccountMemId(acctId);
            accSetting.setFormula(entry.getString("formula"));

            // 制作父子节点的关联关系映射
            DynamicObject parentAcct = entry.getDynamicObject("subject").getDynamicObject("parent");

            if (null != parentAcct) {
                Long parentAcctId = parentAcct.getLong("id");
                boolean isContain = parentChildNodeMappings.containsKey(parentAcctId);
                if (isContain) {
                    Set<Long> sonIds = parentChildNodeMappings.get(parentAcctId);
                    sonIds.add(acctId);
                } else {
                    Set<Long> sonIds = new HashSet<>(16);
                    sonIds.add(acctId);
                    parentChildNodeMappings.put(parentAcctId, sonIds);
                }
            }

            DynamicObject childTemplate = entry.getDynamicObject("subtemplate");
            if (childTemplate != null) {
                accSetting.setChildTemplateId(childTemplate.getLong("id"));
            }
            ReportInputType inputType = ReportInputType.getByNumber(entry.getString("reportways"));
            accSetting.setInputType(inputType);
            accSetting.setLeaf(entry.getBoolean("isleaf"));

            accountSettingList.add(accSetting);
        }

        // Second pass, run after all settings exist. Each setting whose account appears as a
        // parent gets the settings of its listed child accounts as children, in entry order. For
        // example, entries 10, 11 and 12, where 11 and 12 have parent 10, give setting 10 the
        // children 11 and 12.
        for (TemplateAccountSetting acctSetting : accountSettingList) {
            // 如果是中间节点
            Long accountMemId = acctSetting.getAccountMemId();
            Set<Long> sonIds = parentChildNodeMappings.get(accountMemId);
            // Accounts with no listed children keep their children unset, so leaves and accounts
            // whose children are not in the entry are treated the same.
            if ((sonIds != null) && (sonIds.size() > 0)) {
                List<TemplateAccountSetting> childAcctSettings = accountSettingList
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(o -> {
                            return sonIds.contains(o.getAccountMemId());
                        }).collect(Collectors.toList());
                acctSetting.setChildren(childAcctSettings);
            }
        }
        // 设置到完整的树节点信息中
        reportTemplate.setAccountSettings(accountSettingList);

        DynamicObjectCollection memberList = template.getDynamicObjectCollection("user");
        // Rows with an empty base-data reference are dropped, both here and for the currency
        // members below.
        List<Long> userIdList = memberList.stream()
                .map(o -> o.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());

        reportTemplate.setUserIdList(userIdList);

        DynamicObjectCollection currMemberList = template.getDynamicObjectCollection("currencymember");
        List<Long> currMemberIdList = currMemberList.stream()
                .map(o -> o.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(o -> o.getLong("id"))
                .collect(Collectors.toList());
        reportTemplate.setCurrencyMemberIdList(currMemberIdList);

        return reportTemplate;
    }

    /**
     * Builds a metric dimension that is not stored in dimsettingentry. It lists the given metric
     * member ids as a fixed member scope in the column area, visible, not expanded and without
     * subtotal. The dimension id and name come from the supplied member's dimension reference.
     */
    private static TemplateDim warpMetricDim(List<Long> memberScope, DynamicObject metricMember) {
        TemplateDim dim = new TemplateDim();
        dim.setDimensionId(metricMember.getLong("dimension.id"));
        dim.setDimensionName(metricMember.getString("dimension.name"));
        dim.setDetailDim(false);
        dim.setIncludeSum(false);
        dim.setVisible(true);
        dim.setExpand(false);
        dim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        dim.setLocation(DimLocation.COL);
        dim.setDimType(DimensionType.METRIC);
        dim.setMemberScope(memberScope);
        return dim;
    }

    /**
     * Loads the body system's preset metric members for every preset type code except custom,
     * keyed by metricpresettype. The first query fetches only the ids matching the filter, and the
     * second loads the full records by those ids. toMap has no merge function, so two members with
     * the same type code in one body system throw IllegalStateException. No matches give an empty
     * map, which callers test with isEmpty.
     */
    private static Map<String, DynamicObject> getMetricDyMap(Object bodySysId) {
        Set<String> metricCodeSet = Arrays.stream(TemplateMetricType.values())
                .filter(tm -> tm!=TemplateMetricType.CUSTOM).map(TemplateMetricType::getCode).collect(Collectors.toSet());
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id",
                new QFilter[]{new QFilter("metricpresettype", "in", metricCodeSet).and("bodysystem", "=", bodySysId).and("preset", "=", true).and("dimtype", "=", DimensionType.METRIC.getNumber())});
        load = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("fpm_member"));
        return Arrays.stream(load)
                .collect(Collectors.toMap(dy -> dy.getString("metricpresettype"), Function.identity()));
    }

    /**
     * Loads the body system's non-preset members whose metric preset type is custom, keyed by
     * primary key, using the same two-step id-then-record load. It returns null rather than an
     * empty map when nothing matches, so callers check for null before using it.
     */
    private static Map<Object, DynamicObject> getCustomMetricDyMap(Object bodySysId) {
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", "id",
                new QFilter[]{new QFilter("metricpresettype", "=", TemplateMetricType.CUSTOM.getCode()).and("bodysystem", "=", bodySysId).and("preset", "=", false).and("dimtype", "=", DimensionType.METRIC.getNumber())});
        if (load.length == 0) {
            return null;
        }

        load = TmcDataServiceHelper.load(Arrays.stream(load).map(DataEntityBase::getPkValue).toArray(),
                EntityMetadataCache.getDataEntityType("fpm_member"));
        return Arrays.stream(load).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    /**
     * Returns the property's string unless that string is empty or the predicate accepts the
     * object, in which case it returns defaultValue. For example, with a predicate that is always
     * false, a preset value of "0" is returned as "0", and an empty value gives the default "1".
     */
    private static String getStringValueOrDefault(DynamicObject dy, String propName, Predicate<DynamicObject> predicate, String defaultValue) {
        String value = dy.getString(propName);
        return !EmptyUtil.isEmpty(value) && !predicate.test(dy) ? value : defaultValue;
    }

    /**
     * For a metric member whose metrictype equals the FORMULA constant name, this returns
     * defaultValue. Otherwise it returns the member's computeformulavalue_tag, or defaultValue
     * when that tag is empty. For example, a plan amount member of formula type gives "planamt".
     */
    private static String getMetricBusinessFieldVal(DynamicObject dynamicObject, String defaultValue) {
        return getStringValueOrDefault(dynamicObject, "computeformulavalue_tag", dy -> {
            String metricType = dy.getString("metrictype");
            return Objects.equals(metricType, MetricValType.FORMULA.name());
        }, defaultValue);
    }
}
