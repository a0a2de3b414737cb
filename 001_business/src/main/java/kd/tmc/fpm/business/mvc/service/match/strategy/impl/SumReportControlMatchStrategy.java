/*
 * Control-match strategy for summary plans. It wraps another strategy and adds every ancestor of
 * each match info's report org as a summary report org. After the base query, those summary orgs
 * are kept only where the report org appears in the returned data. It then queries SUMPLAN data
 * again with them and merges the results into a single group. getMatchInfoList must run before
 * getGroupReportDataList, because the second method relies on the summary org ids set by the
 * first.
 */
package kd.tmc.fpm.business.mvc.service.match.strategy.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.match.MatchParam;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.service.match.query.IReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.query.impl.DefaultReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.query.impl.RollReportDataFilterReportDataQueryStrategy;
import kd.tmc.fpm.business.mvc.service.match.strategy.IControlMatchStrategy;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * 汇总计划的控制匹配策略
 */
public class SumReportControlMatchStrategy extends AbstractControlMatchStrategy{

    /**
     * Requery chain: the default query filters by report org (flag true), period, subject and
     * optional common members, and its hook limits the search to SUMPLAN reports. A roll-report
     * filter strategy wraps it.
     */
    private IReportDataQueryStrategy reportDataQueryStrategy;

    public SumReportControlMatchStrategy(IControlMatchStrategy controlMatchStrategy) {
        super(controlMatchStrategy);

        reportDataQueryStrategy = new RollReportDataFilterReportDataQueryStrategy(new DefaultReportDataQueryStrategy()
                .addMatchMemberStrategy(new ReportOrgMatchMemberStrategy(true))
                .addMatchMemberStrategy(new PeriodMatchMemberStrategy())
                .addMatchMemberStrategy(new SubjectMatchMemberStrategy())
                .addMatchMemberStrategy(new OptionalCommMatchMemberStrategy())
                .setSearchHook(t -> t.setReportPlanType(ReportPlanType.SUMPLAN)));
    }

    @Override
    public List<MatchInfo> getMatchInfoList(List<MatchParam> matchParamList) {
        List<MatchInfo> matchInfoList = super.getMatchInfoList(matchParamList);

        // A single finder is built over the whole list, so member indexes and ancestor sets are
        // shared across all match infos.
        SumOrgFind sumOrgFind = new SumOrgFind(matchInfoList);
        for (MatchInfo matchInfo : matchInfoList) {
            Set<Long> allSumOrg = sumOrgFind.findAllSumOrg(matchInfo);
            if (EmptyUtil.isEmpty(allSumOrg)) {
                continue;
            }
            allSumOrg.forEach(matchInfo::addSumReportOrgId);
        }

        return matchInfoList;
    }

    @Override
    public List<GroupReportData> getGroupReportDataList(List<MatchInfo> matchInfoList) {
        List<GroupReportData> groupReportDataList = super.getGroupReportDataList(matchInfoList);

        if (EmptyUtil.isEmpty(groupReportDataList)) {
            return groupReportDataList;
        }

        // Flattens the report data of every group into one list, skipping groups whose list is
        // null.
        List<ReportData> reportDataList = groupReportDataList.stream().map(GroupReportData::getReportDataList)
                .filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportDataList)) {
            return groupReportDataList;
        }

        // For each report data, the first org-typed template dimension gives the position of its
        // org value in the value list. When no org dimension exists, 0L is returned ahead of the
        // isNoEmpty filter.
        Set<Object> reportOrgIds = reportDataList.stream().map(rd -> {
            // 找到组织的索引
            List<TemplateDim> dimList = rd.getDimList();
            for (int i = 0; i < dimList.size(); i++) {
                if (dimList.get(i).getDimType().isOrgDim()) {
                    return rd.getDimValList().get(i);
                }
            }
            return 0L;
        }).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());

        for (MatchInfo matchInfo : matchInfoList) {
            // A match info whose report org found no data in the base result loses its summary
            // orgs, so the requery does not search that org's ancestors.
            if (!reportOrgIds.contains(matchInfo.getReportOrgId())) {
                matchInfo.clearSumReportOrgIds();
            }
        }

        // 用新的汇总组织 重新查找一次数据
        List<ReportData> maybeMatchReportData = reportDataQueryStrategy.getMaybeMatchReportData(matchInfoList);
        // The base data is merged in, so the result holds both the requeried data and the original
        // data.
        maybeMatchReportData.addAll(reportDataList);

        // Every group collapses into one: a copy of the first group carries the merged data,
        // deduplicated by ReportData id. The other groups' own fields are not carried over.
        GroupReportData copy = groupReportDataList.get(0).copy();
        copy.setReportDataList(CommonUtils.getDistinctList(maybeMatchReportData, ReportData::getId));
        return Collections.singletonList(copy);

    }

    /**
     * Indexes the org and period dimension members of each distinct system in the match infos,
     * then walks the parent links of a report org to collect all its ancestors.
     */
    static class SumOrgFind {

        // 上报组织 -> 其所有上级组织的缓存
        private Map<Long, Set<Long>> sumOrgCache;

        private List<MatchInfo> matchInfoList;

        /**
         * system id -> (dimension id -> dimension). Only org and period dimensions are stored.
         */
        private Map<Long, Map<Long, Dimension>> systemDimensionMap;

        /**
         * member id -> member, taken from the org and period dimensions of all indexed systems. A
         * later member with the same id replaces the earlier one.
         */
        private Map<Long, DimMember> memberMap;

        public SumOrgFind(List<MatchInfo> matchInfoList) {
            this.matchInfoList = matchInfoList;
            this.systemDimensionMap = new HashMap<>(matchInfoList.size());
            this.memberMap = new HashMap<>(512);
            this.sumOrgCache = new HashMap<>(matchInfoList.size());
            init();
        }

        // 从本节点的上级开始， 逐级向上找
        public Set<Long> findAllSumOrg(MatchInfo matchInfo) {
            // Results are cached per report org id, so a cache hit returns the same set instance
            // that was cached earlier. The caller only reads from it. Example: chain D -> C -> B
            // -> A, where A has no parent; for report org D this yields {C, B, A}. A report org
            // missing from memberMap yields an empty set, and that empty set is cached too.
            Set<Long> parentsId = new HashSet<>(4);
            Long reportOrgId = matchInfo.getReportOrgId();
            if (sumOrgCache.containsKey(reportOrgId)) {
                return sumOrgCache.get(reportOrgId);
            }

            DimMember orgMember = memberMap.get(reportOrgId);
            // hasSelf=false leaves out the report org itself; every recursive call passes true, so
            // each ancestor is added.
            getAllParents(parentsId, orgMember, false);

            sumOrgCache.putIfAbsent(reportOrgId, parentsId);

            return parentsId;
        }

        private void getAllParents(Set<Long> parentsId, DimMember dimMember, boolean hasSelf) {
            // Recursion ends at the member whose parent is empty, which is the root.
            if (EmptyUtil.isEmpty(dimMember)) {
                return;
            }
            if (hasSelf) {
                parentsId.add(dimMember.getId());
            }
            DimMember parent = dimMember.getParent();
            getAllParents(parentsId, parent, true);
        }

        private void init() {
            initDimInfo();
        }

        private void initDimInfo() {
            for (MatchInfo matchInfo : matchInfoList) {
                FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
                List<Dimension> dimensionList = fundPlanSystem.getDimList();
                Long systemId = fundPlanSystem.getId();
                if (systemDimensionMap.containsKey(systemId) || memberMap.containsKey(systemId)) {
                    continue;
                }

                for (Dimension dimension : dimensionList) {
                    if (!dimension.getDimType().isOrgDim() && !dimension.getDimType().isPeriodDim()) {
                        continue;
                    }

                    Long dimensionId = dimension.getId();
                    // The map for a system is created only when it has at least one org or period
                    // dimension.
                    Map<Long, Dimension> dimensionMap = systemDimensionMap.computeIfAbsent(systemId, key -> new HashMap<>(8));
                    dimensionMap.put(dimensionId, dimension);

                    List<DimMember> memberList = dimension.getAllDimMemberList();
                    for (DimMember dimMember : memberList) {
                        memberMap.put(dimMember.getId(), dimMember);
                    }
                }
            }
        }
    }
}
