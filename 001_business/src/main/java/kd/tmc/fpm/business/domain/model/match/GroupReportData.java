/*
 * Holds one group of report data rows together with its dimension data, the selected org and
 * period member, and the state of matching bills against the group. Constructors store the
 * caller's list and take the period id from its first row. Match code then adds rows, optional
 * rows and detail dimension hits, and flags exceptions or inexact matches. The index over the rows
 * is built on first request and cached. copy() starts a new group with the same settings but no
 * rows, so rows can be gathered again.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * @Description 分组后的报表数据集
 */
public class GroupReportData {

    /**
     * 维度数据
     */
    private DimensionInfoBean dimensionInfoBean;
    /**
     * 报表数据集
     */
    private List<ReportData> reportDataList;
    /**
     * 可选报表数据集
     */
    private List<ReportData> optionalReportDataList;
    /**
     * 指定的报表数据，未指定时取报表数据集的第一条
     */
    private ReportData reportData;
    /**
     * 期间
     */
    private Long reportPeriodId;
    /**
     * 所选期间
     */
    private Long reportPeriodMemId;

    /**
     * 所选组织
     */
    private Long reportOrgId;
    /**
     * 合并组织
     */
    private Long sumReportOrgId;

    /**
     * 异常数据
     */
    private MatchException matchException;

    /**
     * 是否精确匹配
     */
    private boolean accurateMatched;
    /**
     * 明细维度匹配结果
     */
    private BitMap<Long, Long> detailDimBitMap;
    /**
     * 报表数据索引记录
     */
    private QueryIndexInfo<Long, ReportData> queryIndexInfo;
    /**
     * 是否有明细期间维度
     */
    private boolean hasDetailPeriod;

    /**
     * Uses 0L as the org and period member when none are given, and no exception.
     */
    public GroupReportData(DimensionInfoBean dimensionInfoBean, List<ReportData> reportDataList) {
        this(0L, 0L, dimensionInfoBean, reportDataList);
    }

    public GroupReportData(Long reportOrgId, Long reportPeriodMemId, DimensionInfoBean dimensionInfoBean, List<ReportData> reportDataList) {
        this(reportOrgId, reportPeriodMemId, dimensionInfoBean, reportDataList, null);
    }

    public GroupReportData(DimensionInfoBean dimensionInfoBean, List<ReportData> reportDataList, MatchException matchException) {
        this(0L, 0L, dimensionInfoBean, reportDataList, matchException);
    }

    /**
     * Keeps the caller's list itself, so later additions through addReportData also change that
     * list. reportPeriodId stays null for an empty or null list. accurateMatched starts as true
     * and must be cleared explicitly. The detail bitmap (capacity 32) and the optional list
     * (capacity 64) are always created here, so neither is null after construction.
     */
    public GroupReportData(Long reportOrgId, Long reportPeriodMemId, DimensionInfoBean dimensionInfoBean, List<ReportData> reportDataList, MatchException matchException) {
        this.dimensionInfoBean = dimensionInfoBean;
        this.reportDataList = reportDataList;
        if (EmptyUtil.isNoEmpty(reportDataList)) {
            this.reportPeriodId = reportDataList.get(0).getReportPeriodId();
        }
        this.reportPeriodMemId = reportPeriodMemId;
        this.reportOrgId = reportOrgId;
        this.matchException = matchException;
        this.accurateMatched = true;
        this.detailDimBitMap = new BitMap<>(32);
        this.optionalReportDataList = new ArrayList<>(64);
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    /**
     * Only fills reportPeriodId when it is still empty per EmptyUtil. A period id already taken
     * from an earlier list or a setter is kept.
     */
    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
        if (EmptyUtil.isNoEmpty(reportDataList) && EmptyUtil.isEmpty(reportPeriodId)) {
            this.reportPeriodId = reportDataList.get(0).getReportPeriodId();
        }
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    /**
     * Builds the index from reportDataList and the given system on the first call, then returns
     * the cached index on every later call. The system argument therefore only matters on the
     * first call.
     */
    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        if (Objects.nonNull(queryIndexInfo)) {
            return queryIndexInfo;
        }
        queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system);
        return queryIndexInfo;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    public boolean hasException() {
        return Objects.nonNull(matchException);
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Returns the explicitly set row if there is one, else the first row of the list, else null
     * when the list is empty.
     */
    public ReportData getReportData() {
        if (Objects.nonNull(this.reportData)) {
            return this.reportData;
        }
        if (EmptyUtil.isEmpty(reportDataList)) {
            return null;
        }
        return this.reportDataList.get(0);
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public boolean isAccurateMatched() {
        return accurateMatched;
    }

    public void setAccurateMatched(boolean accurateMatched) {
        this.accurateMatched = accurateMatched;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public BitMap<Long, Long> getDetailDimBitMap() {
        return detailDimBitMap;
    }

    public void setDetailDimBitMap(BitMap<Long, Long> detailDimBitMap) {
        this.detailDimBitMap = detailDimBitMap;
    }

    public Long getReportPeriodMemId() {
        return reportPeriodMemId;
    }

    public void setReportPeriodMemId(Long reportPeriodMemId) {
        this.reportPeriodMemId = reportPeriodMemId;
    }

    /**
     * True when the group has no detail period dimension, or when the selected period member
     * differs from the report period. For example, with hasDetailPeriod true, member 5 and period
     * 5 give false, while member 6 and period 5 give true.
     */
    public boolean isDetailPeriodData() {
        return !hasDetailPeriod || !Objects.equals(reportPeriodMemId, reportPeriodId);
    }

    public Long getSumReportOrgId() {
        return sumReportOrgId;
    }

    public void setSumReportOrgId(Long sumReportOrgId) {
        this.sumReportOrgId = sumReportOrgId;
    }

    /**
     * A group counts as summary data once a non-empty merge org id is set.
     */
    public boolean isSumData() {
        return EmptyUtil.isNoEmpty(sumReportOrgId);
    }

    /**
     * The constructor always creates a bitmap, so this becomes true only after addDetailMatchValue
     * has recorded at least one hit.
     */
    public boolean isMatchedDetail(){
        return Objects.nonNull(detailDimBitMap) && !detailDimBitMap.isEmpty();
    }

    public List<ReportData> getOptionalReportDataList() {
        return optionalReportDataList;
    }

    public void setOptionalReportDataList(List<ReportData> optionalReportDataList) {
        this.optionalReportDataList = optionalReportDataList;
    }

    public boolean isHasDetailPeriod() {
        return hasDetailPeriod;
    }

    public void setHasDetailPeriod(boolean hasDetailPeriod) {
        this.hasDetailPeriod = hasDetailPeriod;
    }

    public void addReportData(ReportData reportData) {
        this.reportDataList.add(reportData);
    }

    public void addOptionalReportData(ReportData reportData) {
        this.optionalReportDataList.add(reportData);
    }

    /**
     * Recreates the bitmap, sized by the current row count, only if it was set to null through the
     * setter. It then maps the matched dimension's id to the row's id.
     */
    public void addDetailMatchValue(MatchValue matchValue, ReportData reportData){
        if (Objects.isNull(detailDimBitMap)) {
            detailDimBitMap = new BitMap<>(reportDataList.size());
        }
        detailDimBitMap.addValue(matchValue.getDimension().getId(), reportData.getId());
    }

    /**
     * True only when an exception is present and that exception itself reports abort.
     */
    public boolean isAbort(){
        return Objects.nonNull(matchException) && matchException.isAbort();
    }

    /**
     * Deep-copies the dimension data but shares the same exception instance. It starts with an
     * empty row list (capacity 16) and a shallow copy of the optional rows. reportPeriodId is
     * copied explicitly because the empty list gives the constructor nothing to read. The chosen
     * row and the cached index are not carried over, and the detail bitmap starts fresh.
     */
    public GroupReportData copy(){
        GroupReportData groupReportData = new GroupReportData(dimensionInfoBean.copy(),new ArrayList<>(16),matchException);
        groupReportData.accurateMatched = this.accurateMatched;
        groupReportData.reportOrgId = this.reportOrgId;
        groupReportData.reportPeriodMemId = this.reportPeriodMemId;
        groupReportData.reportPeriodId = this.reportPeriodId;
        groupReportData.sumReportOrgId = this.sumReportOrgId;
        groupReportData.optionalReportDataList = new ArrayList<>(optionalReportDataList);
        groupReportData.hasDetailPeriod = this.hasDetailPeriod;
        return groupReportData;
    }
}
