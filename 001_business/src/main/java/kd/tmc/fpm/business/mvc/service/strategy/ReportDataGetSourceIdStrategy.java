/*
 * Collects the source bill ids behind a selection of report data for intelligent fetching.
 * getSourceIds picks one of three paths from the query parameter. Summary templates follow source
 * ids downward level by level until they leave report data. Non-detail main tables add the source
 * ids of matching detail-table data to their own. Every other case returns the ids stored on the
 * data itself. Results keep first-seen order and hold no duplicates.
 */
package kd.tmc.fpm.business.mvc.service.strategy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 智能取数的来源单据id：
 * 明细表数据取自身记录的来源单据；主表数据取同编报主体、同期间明细表中同维度数据的来源单据；
 * 汇总表数据的来源是下级编制数据，逐级找到下级数据记录的来源单据
 */
public class ReportDataGetSourceIdStrategy {

    private static final Log logger = LogFactory.getLog(ReportDataGetSourceIdStrategy.class);

    /**
     * 汇总表逐级向下查找的最大层数
     */
    private static final int MAX_DEPTH = 10;

    /**
     * Supplies the selected data plus the reporting org, period, report type and system used to
     * look up detail tables.
     */
    private SourceIdQueryParam queryParam;

    private IReportDataQueryService reportDataQueryService;

    public ReportDataGetSourceIdStrategy(SourceIdQueryParam queryParam) {
        this.queryParam = queryParam;
        this.reportDataQueryService = new ReportDataQueryService();
    }

    public List<Long> getSourceIds() {
        List<ReportData> reportDataList = queryParam.getReportDataList();
        // An empty selection returns an empty mutable list without any query.
        if (EmptyUtil.isEmpty(reportDataList)) {
            return new ArrayList<>(0);
        }
        Set<Long> sourceIds;
        // Summary usage is checked first, so summary data never takes the detail-table path even
        // when it is a main table.
        if (queryParam.getTemplateUseType() == TemplateUseType.SUMMARY) {
            sourceIds = getSummarySourceIds(reportDataList);
        } else if (queryParam.isMainTable() && queryParam.getTemplateType() != TemplateType.DETAIL) {
            sourceIds = getDirectSourceIds(reportDataList);
            sourceIds.addAll(getDetailTableSourceIds(reportDataList));
        } else {
            sourceIds = getDirectSourceIds(reportDataList);
        }
        logger.info("报表：{}，取到的来源单据id：{}", queryParam.getReportId(), sourceIds);
        return new ArrayList<>(sourceIds);
    }

    private Set<Long> getDirectSourceIds(Collection<ReportData> reportDataList) {
        // Null source lists and null ids are dropped, and LinkedHashSet keeps first occurrence
        // order, e.g. lists [5, 7] and [7, 9] give 5, 7, 9.
        return reportDataList.stream()
                .map(ReportData::getSourceIdList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 同编报主体、同期间的明细表中，主维度与所选数据相同的数据的来源单据
     */
    private Set<Long> getDetailTableSourceIds(List<ReportData> reportDataList) {
        // Detail-table data (main table false) of the same reporting org, period and report type
        // is loaded with its dimension values so that main dimensions can be compared.
        List<ReportData> detailDataList = reportDataQueryService.queryReportData(t -> {
            t.setMainTable(false);
            t.setReportOrgId(queryParam.getReportOrgId());
            t.setReportPeriodId(queryParam.getReportPeriodId());
            t.setReportTypeId(queryParam.getReportTypeId());
            t.setNeedDimIfValueIsNotEmpty(true);
        });
        if (EmptyUtil.isEmpty(detailDataList)) {
            return Collections.emptySet();
        }
        // The key for each datum is its set of main-dimension values; matching relies on the
        // equals and hashCode of DimensionInfoBean.
        Set<DimensionInfoBean> mainDimBeans = reportDataList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBeanByFilter(rd, ReportDataGetSourceIdStrategy::isMainDim))
                .collect(Collectors.toSet());
        List<ReportData> matchedDetailDataList = detailDataList.stream()
                .filter(rd -> Objects.isNull(queryParam.getSystemId()) || Objects.equals(rd.getSystemId(), queryParam.getSystemId()))
                .filter(rd -> mainDimBeans.contains(DimensionInfoHelper.getDimensionInfoBeanByFilter(rd, ReportDataGetSourceIdStrategy::isMainDim)))
                .collect(Collectors.toList());
        return getDirectSourceIds(matchedDetailDataList);
    }

    /**
     * Main dimensions are those that are neither detail dimensions nor metrics.
     */
    private static boolean isMainDim(TemplateDim templateDim) {
        return !templateDim.getDimType().isDetailDim() && !templateDim.getDimType().isMetric();
    }

    /**
     * 汇总表的来源为下级编制数据id，逐级替换为下级数据的来源，直到来源不再是编制数据
     */
    private Set<Long> getSummarySourceIds(List<ReportData> reportDataList) {
        Set<Long> result = new LinkedHashSet<>(32);
        Set<Long> currentIds = getDirectSourceIds(reportDataList);
        // visited starts with the first-level ids so that an id reached again is not followed
        // twice, which keeps cycles between summary data from looping.
        Set<Long> visited = new LinkedHashSet<>(currentIds);
        // The loop stops when a level yields no new ids, or after MAX_DEPTH levels. Example:
        // source 100 is report data with sources [200, 300]; 200 is not report data, so it joins
        // the result; 300 is report data whose source 200 is already visited, so it adds nothing;
        // the result is {200}.
        for (int depth = 0; depth < MAX_DEPTH && EmptyUtil.isNoEmpty(currentIds); depth++) {
            List<Long> idList = new ArrayList<>(currentIds);
            List<ReportData> sourceDataList = reportDataQueryService.queryReportData(t -> t.setIdList(idList));
            Map<Long, ReportData> sourceDataMap = sourceDataList.stream()
                    .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
            Set<Long> nextIds = new LinkedHashSet<>(16);
            for (Long id : currentIds) {
                ReportData sourceData = sourceDataMap.get(id);
                // 不是编制数据的来源即为业务单据
                if (Objects.isNull(sourceData)) {
                    result.add(id);
                    continue;
                }
                if (EmptyUtil.isEmpty(sourceData.getSourceIdList())) {
                    continue;
                }
                // visited.add returns false for ids already seen, so only new ids go to the next
                // level.
                sourceData.getSourceIdList().stream().filter(visited::add).forEach(nextIds::add);
            }
            currentIds = nextIds;
        }
        return result;
    }
}
