/*
 * Supplies a report template, a report period type, report data rows and period members, and adds
 * default helpers over them. One helper keeps the rows whose dimensions and values match given
 * targets, and its two-argument form runs it over getReportDataList(). Another builds matching
 * lists of template dimension ids and member ids, and uses child periods when a detail period type
 * exists. Both getIndexTree overloads return null unless an implementation overrides them.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 填报数据源定义：
 * 1、报表模板
 * 2、填报期间对应的数据
 */
public interface ReportDataSource {

    ReportTemplate getTemplate();

    default DimensionIndexTree getIndexTree(FundPlanSystem system, Long summaryDimId) {
        return null;
    }

    default DimensionIndexTree getIndexTree(FundPlanSystem system) {
        return null;
    }

    ReportPeriodType getReportPeriodType();

    List<ReportData> getReportDataList();

    List<PeriodMember> getPeriodMemberList();

    List<PeriodMember> getCurrentAllPeriodMembers();

    /**
     * 从报表数据来源的数据中，筛选出符合当前维度信息的报表数据
     */
    @Deprecated
    default List<ReportData> getReportDataByDimInfo(List<Long> targetDimIdList,
                                                    List<Object> targetDimValList) {
        return getReportDataByDimInfo(targetDimIdList, targetDimValList, getReportDataList());
    }


    /**
     * 从报表数据列表中找出所有符合 维度+值 的报表数据
     * @param targetDimIdList 维度（取决于哪个维度有明细数据、还是次级期间）
     * @param targetDimValList 值
     * @param reportDataList 报表数据
     */
    @SuppressWarnings("unchecked")
    @Deprecated
    default List<ReportData> getReportDataByDimInfo(List<Long> targetDimIdList,
                                                    List<Object> targetDimValList,
                                                    List<ReportData> reportDataList) {

        // A row is kept when it has every target dimension and each target value equals the row's
        // value for that dimension; an empty target list keeps every row. Example: targets [A,B]
        // with values [x,y] and a row with dims [B,C,A] and values [y,z,x] match, because A sits
        // at index 2 (x) and B at index 0 (y).
        List<ReportData> matchedDataList = new ArrayList<>();
        Set<Long> targetDimIdSet = new HashSet<>(targetDimIdList);
        for (ReportData reportData : reportDataList) {
            // Entries that EmptyUtil.isNoEmpty rejects are dropped, and the order of the remaining
            // ids is what indexOf uses below to pick a value from dimValList.
            List<Long> dimIdList = reportData.getDimList().stream().filter(c -> EmptyUtil.isNoEmpty(c))
                    .map(TemplateDim::getDimensionId)
                    .collect(Collectors.toList());
            Set<Long> dimIdSet = new HashSet<>(dimIdList);
            // 维度匹配
            boolean dimensionMatch = dimIdSet.containsAll(targetDimIdSet);
            if (!dimensionMatch) {
                continue;
            }
            List<Object> dimValList = reportData.getDimValList();

            // 维度值匹配
            boolean dimValMatch = true;
            for (int i = 0; i < targetDimIdList.size(); i++) {
                Long targetDimId = targetDimIdList.get(i);
                int dimIndex = dimIdList.indexOf(targetDimId);
                Object dimVal = dimValList.get(dimIndex);
                // targetDimValList is read by the same index as the id list, so it must be at
                // least as long as that list.
                Object targetVal = targetDimValList.get(i);
                // Objects.equals treats two nulls as equal, so a null target value matches a null
                // row value.
                if (!Objects.equals(dimVal, targetVal)) {
                    dimValMatch = false;
                    break;
                }
            }
            if (dimValMatch) {
                matchedDataList.add(reportData);
            }
        }

        return matchedDataList;
    }

    /**
     * 获取当前填报间下，所有维度和值信息
     * @return <[{维度1},{维度2},{维度3}], [[{成员1},{成员3}],[{成员2}],[{成员4},{成员5},{成员6}]]>
     */
    default Pair<List<Long>, List<List<Long>>> getTplDimAndValInfo(FundPlanSystem system) {
        // Both result lists grow in the same order, so entry i of the value list holds the member
        // ids for dimension id i.
        ReportTemplate template = getTemplate();
        List<Long> subDimIdList = new ArrayList<>(template.getAllTemplateDim().size());
        List<List<Long>> subDimValList = new ArrayList<>(template.getAllTemplateDim().size());

        PeriodType detailPeriodType = getReportPeriodType().getDetailPeriodType();
        boolean hasDetailPeriod = detailPeriodType != null;

        // DETAILDIM dimensions are skipped, so they appear in neither list.
        template.getAllTemplateDim().stream()
                .filter(item -> item.getDimType() != DimensionType.DETAILDIM) // 明细维度暂不支持
                .forEach(item -> {
                    // 维度id
                    subDimIdList.add(item.getDimensionId());
                    if (item.getDimType() == DimensionType.PERIOD) {
                        // 有次级期间，就需要用次级期间的查询数据
                        if (hasDetailPeriod) {
                            // Keeps the members of the system's main period dimension whose id is
                            // in the template scope, then flattens the ids of their children.
                            // Example: scope {Q1}, where Q1 has the children Jan, Feb and Mar,
                            // yields [Jan, Feb, Mar]; a scoped member without children adds
                            // nothing.
                            List<DimMember> allDimMemberList = system.getMainDimensionByDimType(DimensionType.PERIOD)
                                    .getAllDimMemberList();
                            // 维度值
                            List<Long> detailPeriodMembers = allDimMemberList.stream().filter(Objects::nonNull)
                                    .filter(b -> item.getMemberScope().contains(b.getId()))
                                    .map(DimMember::getChildren)
                                    .flatMap(Collection::stream)
                                    .map(DimMember::getId)
                                    .collect(Collectors.toList());
                            subDimValList.add(detailPeriodMembers);
                        } else {
                            subDimValList.add(new ArrayList<>(item.getMemberScope()));
                        }
                    } else {
                        // 维度值
                        subDimValList.add(new ArrayList<>(item.getMemberScope()));
                    }
                });
        return Pair.of(subDimIdList, subDimValList);
    }

}
