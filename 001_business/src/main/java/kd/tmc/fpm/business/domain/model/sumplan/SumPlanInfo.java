/*
 * Holds the working context for summarising one summary report. It carries the summarising
 * organisation member, the report, the plan system, approval and inner-offset records, the shared
 * summary header, the related single-org report data and the currency rates. The report-data index
 * is not a constructor argument. It is built on first read from the report's data rows, skipping
 * auxiliary-info rows, and then cached in the field. After the report's data list changes, call
 * rebuildIndex, because the getter returns the cached index for as long as it is non-null.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class SumPlanInfo {

    /**
     * 汇总方案组织
     */
    private DimMember sumOrgMember;
    /**
     * 当前汇总汇报单
     */
    private Report report;
    /**
     * 报表索引数据
     */
    private QueryIndexInfo<Long,ReportData> queryIndexInfo;
    /**
     * 体系
     */
    private FundPlanSystem system;
    /**
     * 审批单号
     */
    private ApprovedAmountRecord approvedAmountRecord;
    /**
     * 内部往来对账单
     */
    private List<InnerCancelRecord> innerCancelRecordList;
    /**
     * 汇总共享缓存
     */
    private SumPlanHeader sumPlanHeader;
    /**
     * 汇总汇报单对应单体汇报单
     */
    private List<ReportData> relationDataList;
    /**
     * 汇率映射关系
     */
    private Map<Long, Map<Long, BigDecimal>> currencyRateMap;

    /**
     * Lombok creates a builder from these eight parameters only, so a built instance starts with a
     * null index that the getter fills in later.
     */
    @Builder
    public SumPlanInfo(DimMember sumOrgMember, Report report, FundPlanSystem system,
            ApprovedAmountRecord approvedAmountRecord, List<InnerCancelRecord> innerCancelRecordList,
            SumPlanHeader sumPlanHeader, List<ReportData> relationDataList,
            Map<Long, Map<Long, BigDecimal>> currencyRateMap) {
        this.sumOrgMember = sumOrgMember;
        this.report = report;
        this.system = system;
        this.approvedAmountRecord = approvedAmountRecord;
        this.innerCancelRecordList = innerCancelRecordList;
        this.sumPlanHeader = sumPlanHeader;
        this.relationDataList = relationDataList;
        this.currencyRateMap = currencyRateMap;
    }

    /**
     * 获得索引，未构建时按非辅助信息数据构建
     *
     * @return {@link QueryIndexInfo}
     */
    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo() {
        if (Objects.isNull(queryIndexInfo)) {
            // Needs a non-null report. The system is passed to the index builder, and the filter
            // keeps only rows whose isAuxiliaryInfo is false.
            queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
        }
        return queryIndexInfo;
    }

    /**
     * 获得汇率映射
     *
     * @return 汇率映射关系
     */
    public Map<Long, Map<Long, BigDecimal>> getCurrencyRateMap() {
        if (Objects.isNull(currencyRateMap)) {
            // Creates and stores an empty map, so callers can add rates to the returned map and
            // see them on later calls.
            currencyRateMap = new HashMap<>(2);
        }
        return currencyRateMap;
    }

    /**
     * 重新构建索引
     */
    public void rebuildIndex() {
        // Rebuilds every time with the same filter, replacing any cached index.
        this.queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(report.getReportDataList(), system, rd -> !rd.isAuxiliaryInfo());
    }
}
