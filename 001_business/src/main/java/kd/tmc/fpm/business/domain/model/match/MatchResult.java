/*
 * Records the outcome of matching one bill against report data. Report data enters through three
 * add paths. Matched entries are deduplicated by id and their ids recorded. Same-dimension and
 * optional entries are only filtered against the ids matched so far. Success means only that no
 * MatchException is set, and isMatchedDetail means only that the detail bitmap is non-empty.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 匹配结果
 */
public class MatchResult {

    private BillBizInfo billBizInfo;
    /**
     * 匹配规则
     */
    private BillMatchRule matchRule;
    /**
     * 匹配报表数据
     */
    private ReportData reportData;
    /**
     * 维度信息
     */
    private DimensionInfoBean dimensionInfoBean;

    /**
     * 同或异期间匹配到的数据列表
     */
    private List<ReportData> matchedReportDataList;

    /**
     * 相同业务维度的数据列表
     */
    private List<ReportData> sameDimReportDataList;

    /**
     * 选配维度的数据列表
     */
    private List<ReportData> optionalReportDataList;

    /**
     * 是否精确匹配，即到明细匹配
     */
    private boolean accurateMatched;
    /**
     * 明细维度项 单据id对应的
     */
    private BitMap<Long, Long> matchedDetailDim;

    /**
     * Null means success; isSuccess and getErrorMsg read only this field.
     */
    private MatchException matchException;

    private Long reportPeriod;

    private String uniqueKey;

    private Long reportTypeId;

    /**
     * Ids recorded by addMatchedReportDataList; they keep duplicates out of the matched list and
     * matched entries out of the same-dimension and optional lists.
     */
    private Set<Long> matchedReportDataIds;

    /**
     * Leaves reportData and dimensionInfoBean null and, through the chain, marks the result as
     * accurate.
     */
    public MatchResult() {
        this(null, null);
    }

    public MatchResult(ReportData reportData, DimensionInfoBean dimensionInfoBean) {
        this(reportData, dimensionInfoBean, true);
    }

    /**
     * Each collection starts empty, so getters return null only after a setter replaces one with
     * null.
     */
    public MatchResult(ReportData reportData, DimensionInfoBean dimensionInfoBean, boolean accurateMatched) {
        this.reportData = reportData;
        this.dimensionInfoBean = dimensionInfoBean;
        this.accurateMatched = accurateMatched;
        this.matchedReportDataList = new ArrayList<>(16);
        this.sameDimReportDataList = new ArrayList<>(16);
        this.matchedDetailDim = new BitMap<>(32);
        this.optionalReportDataList = new ArrayList<>(64);
        this.matchedReportDataIds = new HashSet<>(16);
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public List<ReportData> getMatchedReportDataList() {
        return matchedReportDataList;
    }

    /**
     * Replaces the list without touching matchedReportDataIds, so later filtering still uses only
     * the ids recorded by the add methods.
     */
    public void setMatchedReportDataList(List<ReportData> matchedReportDataList) {
        this.matchedReportDataList = matchedReportDataList;
    }

    public List<ReportData> getSameDimReportDataList() {
        return sameDimReportDataList;
    }

    public void setSameDimReportDataList(List<ReportData> sameDimReportDataList) {
        this.sameDimReportDataList = sameDimReportDataList;
    }

    public boolean isAccurateMatched() {
        return accurateMatched;
    }

    public void setAccurateMatched(boolean accurateMatched) {
        this.accurateMatched = accurateMatched;
    }

    public BitMap<Long, Long> getMatchedDetailDim() {
        return matchedDetailDim;
    }

    public void setMatchedDetailDim(BitMap<Long, Long> matchedDetailDim) {
        this.matchedDetailDim = matchedDetailDim;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }

    public boolean isSuccess(){
        return Objects.isNull(matchException);
    }

    /**
     * Gives an empty string, not null, when there is no exception.
     */
    public String getErrorMsg(){
        if(Objects.isNull(matchException)){
            return "";
        }
        return matchException.getErrorMsg();
    }

    public void addMatchedReportData(ReportData reportData){
        addMatchedReportDataList(Collections.singletonList(reportData));
    }

    /**
     * Keeps the first entry per id because Set.add returns false for a repeat: two entries with id
     * 5 add only the first. Each entry must be non-null, as getId is called on it.
     */
    public void addMatchedReportDataList(List<ReportData> reportDataList){
        reportDataList.forEach(rd -> {
            boolean add = matchedReportDataIds.add(rd.getId());
            if(add){
                this.matchedReportDataList.add(rd);
            }
        });
    }

    public void addSameDimReportData(ReportData reportData){
        addSameDimReportDataList(Collections.singletonList(reportData));
    }

    /**
     * Skips entries whose id is already matched but records no ids itself. The same id can
     * therefore be added here twice, and an entry matched only after this call stays in this list.
     */
    public void addSameDimReportDataList(List<ReportData> reportDataList){
        reportDataList.forEach(rd -> {
            if(!this.matchedReportDataIds.contains(rd.getId())){
                this.sameDimReportDataList.add(rd);
            }
        });
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public List<ReportData> getOptionalReportDataList() {
        return optionalReportDataList;
    }

    public void setOptionalReportDataList(List<ReportData> optionalReportDataList) {
        this.optionalReportDataList = optionalReportDataList;
    }

    /**
     * Same rule as the same-dimension list: only ids matched before this call are excluded.
     */
    public void addOptionalReportData(ReportData reportData){
        if(!this.matchedReportDataIds.contains(reportData.getId())){
            this.optionalReportDataList.add(reportData);
        }
    }

    public Set<Long> getMatchedReportDataIds() {
        // Read-only view of the live set, so it reflects later additions.
        return Collections.unmodifiableSet(matchedReportDataIds);
    }

    /**
     * True only when the detail bitmap exists and holds at least one entry.
     */
    public boolean isMatchedDetail(){
        return Objects.nonNull(this.matchedDetailDim) && !this.matchedDetailDim.isEmpty();
    }


    /**
     * Requires billBizInfo and matchRule to be set, since both are dereferenced; reportData and
     * matchException print as empty text when null.
     */
    @Override
    public String toString() {
        return "MatchResult{" +
                "billBizInfo=" + billBizInfo.getBillNo() +
                ", matchRule=" + matchRule.getNumber() +
                ", reportData=" + (Objects.nonNull(reportData) ? reportData.getId() : "") +
                ", dimensionInfoBean=" + dimensionInfoBean +
                ", matchedDetailDim=" + isMatchedDetail() +
                ", matchException=" + (Objects.nonNull(matchException) ? matchException.getErrorMsg() : "") +
                ", reportPeriod=" + reportPeriod +
                ", uniqueKey='" + uniqueKey + '\'' +
                ", reportTypeId=" + reportTypeId +
                '}';
    }
}
