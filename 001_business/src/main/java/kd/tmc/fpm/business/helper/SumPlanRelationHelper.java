/*
 * For each template given, finds the enabled templates of the same fund plan system that its
 * organizations summarize into (upstream) or that summarize into them (downstream). It gathers the
 * report type ids of the input templates, then loads the system's summary configs for those types
 * and all enabled system templates. Templates named as child templates in account settings are
 * marked so that only main templates are matched. For each input template and each config that
 * shares a report type, it works out the related organizations from the org dimension or the
 * config tree. It then pairs every related organization with each system main template that lists
 * that organization and shares a report type.
 */
package kd.tmc.fpm.business.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;

/**
 * 汇总关系帮助类：按汇总参数设置（汇总组织树及汇总审核节点）找出模板的上下游模板。
 * 编报组织的数据汇总到最近的上级汇总审核节点，所以：
 * 上游模板为模板编报组织的上级汇总节点所用的主表模板；下游模板为模板中作为汇总节点的编报组织，其直接汇总的下级组织所用的主表模板。
 */
public class SumPlanRelationHelper {

    /**
     * 模板id -> 上游（isUpper 为 true）或下游的关联模板；没有关联模板的模板不在结果中
     *
     * @param templates 模板
     * @param system    体系
     * @param isUpper   是否取上游模板
     */
    public static Map<Long, List<TemplateParamDTO.RelationTemplate>> getRelationTemplateToMap(Collection<ReportTemplate> templates,
                                                                                              FundPlanSystem system, boolean isUpper) {
        // The map is returned empty, not null, when there are no templates, no report type ids or
        // no matching configs, so callers can look up by template id on every path.
        Map<Long, List<TemplateParamDTO.RelationTemplate>> relationMap = new HashMap<>(16);
        if (EmptyUtil.isEmpty(templates)) {
            return relationMap;
        }
        // Report type ids from all input templates drive the single config query below; null type
        // lists and null ids are dropped here.
        Set<Long> reportTypeIds = templates.stream()
                .map(ReportTemplate::getReportTypeList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(TemplateReportType::getReportTypeId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (reportTypeIds.isEmpty()) {
            return relationMap;
        }
        ISumPlanRepository sumPlanRepository = new SumPlanRepository();
        List<SumPlanParamConfig> configList = sumPlanRepository.loadSumConfigBySystem(system.getId(), reportTypeIds, true);
        if (EmptyUtil.isEmpty(configList)) {
            return relationMap;
        }
        // 体系中启用的模板（含子表模板），按编报组织归集
        List<ReportTemplate> systemTemplateList = loadSystemMainTemplates(system.getId());
        // Indexes enabled templates by id, keeping the first on a duplicate id, so child template
        // ids in account settings can be resolved.
        Map<Long, ReportTemplate> templateIdMap = systemTemplateList.stream()
                .collect(Collectors.toMap(ReportTemplate::getId, Function.identity(), (a, b) -> a));
        // Ids of every template named as a child template in some enabled template's account
        // settings; these are skipped as candidates below and appear only nested under their main
        // template.
        Set<Long> subTemplateIds = systemTemplateList.stream()
                .flatMap(t -> getSubTemplates(t, templateIdMap).stream())
                .map(ReportTemplate::getId).collect(Collectors.toSet());
        // When the system has no main org dimension, getUpperSumOrgId returns null and no upstream
        // relation is found, while the downstream lookup still works from the config tree alone.
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);

        for (ReportTemplate template : templates) {
            // Templates without organizations cannot relate to anything and get no entry in the
            // result.
            if (template == null || EmptyUtil.isEmpty(template.getUserIdList())) {
                continue;
            }
            Set<Long> templateReportTypeIds = template.getReportTypeList() == null ? new HashSet<>(0)
                    : template.getReportTypeList().stream().map(TemplateReportType::getReportTypeId).collect(Collectors.toSet());
            // 关联组织 -> 模板的汇总参数设置
            Map<Long, SumPlanParamConfigInfo> relationOrgMap = new HashMap<>(8);
            // Each config whose report period type ids overlap this template's report types adds
            // related orgs; putIfAbsent keeps the first config's entry when several configs name
            // the same org.
            for (SumPlanParamConfig config : configList) {
                if (config.getReportPeriodTypeIdS() == null
                        || config.getReportPeriodTypeIdS().stream().noneMatch(templateReportTypeIds::contains)) {
                    continue;
                }
                // The config rows of this config, keyed by org member id; the first row is kept
                // when an org id appears twice.
                Map<Long, SumPlanParamConfigInfo> orgConfigMap = config.getConfigInfoList() == null ? new HashMap<>(0)
                        : config.getConfigInfoList().stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
                for (Long orgId : template.getUserIdList()) {
                    if (isUpper) {
                        // Upstream: the audit-node ancestor of this org under the current config.
                        Long upperSumOrgId = getUpperSumOrgId(orgDim, orgId, orgConfigMap);
                        if (upperSumOrgId != null) {
                            relationOrgMap.putIfAbsent(upperSumOrgId, orgConfigMap.get(upperSumOrgId));
                        }
                    } else {
                        // Downstream applies only to orgs that are summary audit nodes in this
                        // config, since ordinary orgs have nothing summarized into them.
                        SumPlanParamConfigInfo configInfo = orgConfigMap.get(orgId);
                        if (configInfo == null || !configInfo.isSumAuditNode()) {
                            continue;
                        }
                        Set<Long> subOrgIds = new LinkedHashSet<>(8);
                        // Gathers the audit node's direct summary scope; nested audit nodes cut
                        // the walk, as described at collectDirectSubOrgIds.
                        collectDirectSubOrgIds(configInfo.getChildren(), subOrgIds);
                        subOrgIds.forEach(subOrgId -> relationOrgMap.putIfAbsent(subOrgId, orgConfigMap.get(subOrgId)));
                    }
                }
            }
            if (relationOrgMap.isEmpty()) {
                continue;
            }
            List<TemplateParamDTO.RelationTemplate> relationTemplates = new ArrayList<>(relationOrgMap.size());
            // Every related org is matched against every system template, so one template that
            // covers two related orgs yields two RelationTemplate entries, one per org.
            for (Long relationOrgId : relationOrgMap.keySet()) {
                for (ReportTemplate relationTemplate : systemTemplateList) {
                    // Skips the input template itself, child templates, and templates whose
                    // organizations do not include the related org.
                    if (Objects.equals(relationTemplate.getId(), template.getId())
                            || subTemplateIds.contains(relationTemplate.getId())
                            || relationTemplate.getUserIdList() == null || !relationTemplate.getUserIdList().contains(relationOrgId)) {
                        continue;
                    }
                    // A candidate must share at least one report type with the input template; a
                    // null report type list never matches.
                    boolean sameReportType = relationTemplate.getReportTypeList() != null && relationTemplate.getReportTypeList().stream()
                            .map(TemplateReportType::getReportTypeId).anyMatch(templateReportTypeIds::contains);
                    if (!sameReportType) {
                        continue;
                    }
                    // The candidate is stored with its own child templates and the org that linked
                    // it.
                    relationTemplates.add(new TemplateParamDTO.RelationTemplate(relationTemplate,
                            getSubTemplates(relationTemplate, templateIdMap), relationOrgId));
                }
            }
            if (!relationTemplates.isEmpty()) {
                relationMap.put(template.getId(), relationTemplates);
            }
        }
        return relationMap;
    }

    /**
     * 体系中启用的模板（含子表模板）
     */
    private static List<ReportTemplate> loadSystemMainTemplates(Long systemId) {
        // Only ids are queried here, filtered by model.id equal to the system id and enable equal
        // to "1"; the full templates are then loaded through the repository in one call.
        DynamicObjectCollection templateColl = QueryServiceHelper.query("fpm_template", "id", new QFilter[]{
                new QFilter("model.id", "=", systemId),
                new QFilter("enable", "=", "1")
        });
        List<Long> templateIds = templateColl.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        // With no enabled templates there is no repository call and the result is an empty list.
        if (templateIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        ITemplateRepository templateRepository = new TemplateRepository();
        return templateRepository.loadTemplate(templateIds);
    }

    /**
     * 模板科目设置中关联的子表模板
     */
    private static List<ReportTemplate> getSubTemplates(ReportTemplate mainTemplate, Map<Long, ReportTemplate> templateIdMap) {
        if (EmptyUtil.isEmpty(mainTemplate.getAccountSettings())) {
            return new ArrayList<>(0);
        }
        List<TemplateAccountSetting> allSettings = new ArrayList<>(16);
        // Account settings form a tree, so they are flattened first; child template ids on nested
        // settings then count as well.
        collectAccountSettings(mainTemplate.getAccountSettings(), allSettings);
        // An id of null or 0 means no child template; duplicates are removed, and ids missing from
        // templateIdMap (templates not enabled in this system) are dropped.
        return allSettings.stream()
                .map(TemplateAccountSetting::getChildTemplateId)
                .filter(id -> id != null && id != 0L)
                .distinct()
                .map(templateIdMap::get)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static void collectAccountSettings(List<TemplateAccountSetting> settings, List<TemplateAccountSetting> result) {
        if (EmptyUtil.isEmpty(settings)) {
            return;
        }
        // Depth-first with each parent before its children; a null setting is skipped together
        // with its subtree.
        for (TemplateAccountSetting setting : settings) {
            if (setting == null) {
                continue;
            }
            result.add(setting);
            collectAccountSettings(setting.getChildren(), result);
        }
    }

    /**
     * 组织的上级中最近的汇总审核节点
     */
    private static Long getUpperSumOrgId(Dimension orgDim, Long orgId, Map<Long, SumPlanParamConfigInfo> orgConfigMap) {
        if (orgDim == null) {
            return null;
        }
        // An org id that is not found in the dimension has no upstream.
        DimMember orgMember = orgDim.getDimMemberById(orgId);
        if (orgMember == null) {
            return null;
        }
        // Returns the first parent, in the order getAllParentMember gives, that is an audit node
        // in this config. Example: parents [B, A] with only A an audit node gives A; with neither
        // one an audit node the result is null.
        for (DimMember parent : orgMember.getAllParentMember()) {
            SumPlanParamConfigInfo configInfo = orgConfigMap.get(parent.getId());
            if (configInfo != null && configInfo.isSumAuditNode()) {
                return parent.getId();
            }
        }
        return null;
    }

    /**
     * 汇总节点直接汇总的下级组织：遇到下级汇总审核节点即停止向下
     */
    private static void collectDirectSubOrgIds(List<SumPlanParamConfigInfo> children, Set<Long> subOrgIds) {
        // Null or empty children end the recursion.
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (SumPlanParamConfigInfo child : children) {
            // A child is always added, even when it is an audit node, but the walk goes below it
            // only when it is not one. Example: children X (plain, with child Y) and Z (audit
            // node, with child W) give {X, Y, Z}, and W stays in Z's own scope.
            subOrgIds.add(child.getOrgMemberId());
            if (!child.isSumAuditNode()) {
                collectDirectSubOrgIds(child.getChildren(), subOrgIds);
            }
        }
    }
}
