/*
 * Builds per-bill match criteria from MatchParam inputs and can split them by report type.
 * getInstance creates one MatchInfo per param and queues two mapping requests for it, one over
 * main dimensions and one over detail dimensions. The callbacks in those requests fill in
 * currency, periods and dimension values only when the two managers run after the loop.
 * splitWithReportType groups the resolved periods by period type, using the lazily built
 * type-to-dimension map of getDimensionByType, and yields copies that share their other
 * collections with the source.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.mvc.service.dimmapping.IDimMatchFailedLister;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DetailDimensionMappingManager;
import kd.tmc.fpm.business.mvc.service.dimmapping.impl.DimensionMemberMappingManager;

import org.apache.commons.collections4.MapUtils;

/**
 * 单据匹配信息，去掉报表类型的单据信息
 */
public class MatchInfo{
    /**
     * 匹配规则
     */
    private BillMatchRule matchRule;
    /**
     * 单据信息
     */
    private BillBizInfo billBizInfo;
    /**
     * 资金计划体系
     */
    private FundPlanSystem fundPlanSystem;
    /**
     * 报表组织
     */
    private Long reportOrgId;
    /**
     * 合并汇总组织
     */
    private Set<Long> sumReportOrgIds = new HashSet<>(8);
    /**
     * 科目
     */
    private Long subjectId;
    /**
     * 币别
     */
    private Long currencyId;
    /**
     * 报表期间集
     */
    private Set<Long> periodMemIds = new HashSet<>(8);
    /**
     * 主维度 除科目、组织、期间外
     */
    private List<MatchValue> optionalDimMatchValues = new ArrayList<>(8);
    /**
     * 明细维度
     */
    private List<MatchValue> detailDimMatchValues = new ArrayList<>(8);
    /**
     * 用于报表数据的唯一匹配
     */
    private String uniqueId;

    /**
     * Read and written only through its accessors here; copy does not carry it over, so a copy
     * starts with null.
     */
    private String mergeKey;

    //主维度类型与维度映射
    private Map<DimensionType, Dimension> dimensionTypeDimensionMap = new HashMap<>(8);

    public BillMatchRule getMatchRule() {
        return matchRule;
    }

    public void setMatchRule(BillMatchRule matchRule) {
        this.matchRule = matchRule;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    /**
     * Stores the set by reference; copy passes its own set here, so a copy and its source add to
     * and clear the same set.
     */
    public void setSumReportOrgIds(Set<Long> sumReportOrgIds) {
        this.sumReportOrgIds = sumReportOrgIds;
    }

    public void addSumReportOrgId(Long reportOrgId) {
        sumReportOrgIds.add(reportOrgId);
    }

    public void clearSumReportOrgIds() {
        sumReportOrgIds.clear();
    }

    public Set<Long> getSumReportOrgIds() {
        return sumReportOrgIds;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Set<Long> getPeriodMemIds() {
        return periodMemIds;
    }

    /**
     * splitWithReportType uses this to give each copy only the period ids of one report type.
     */
    public void setPeriodMemIds(Set<Long> periodMemIds) {
        this.periodMemIds = periodMemIds;
    }

    public List<MatchValue> getOptionalDimMatchValues() {
        return optionalDimMatchValues;
    }

    public void setOptionalDimMatchValues(List<MatchValue> optionalDimMatchValues) {
        this.optionalDimMatchValues = optionalDimMatchValues;
    }

    public List<MatchValue> getDetailDimMatchValues() {
        return detailDimMatchValues;
    }

    public void setDetailDimMatchValues(List<MatchValue> detailDimMatchValues) {
        this.detailDimMatchValues = detailDimMatchValues;
    }

    public String getMergeKey() {
        return mergeKey;
    }

    public void setMergeKey(String mergeKey) {
        this.mergeKey = mergeKey;
    }

    /**
     * Custom dimension types are rejected with UnsupportedOperationException. While the map is
     * empty it is built from fundPlanSystem's main dimensions, keeping the first dimension when
     * two share a type. A type with no main dimension yields null. If the main list is empty, the
     * map is rebuilt on every call. Needs fundPlanSystem set.
     */
    public Dimension getDimensionByType(DimensionType dimensionType){
        if(dimensionType.isCustomDim()){
            throw new UnsupportedOperationException();
        }
        if(MapUtils.isEmpty(dimensionTypeDimensionMap)){
            dimensionTypeDimensionMap = fundPlanSystem.getMainDimList().stream()
                    .collect(Collectors.toMap(Dimension::getDimType, Function.identity(), (v1, v2) -> v1));
        }
        return dimensionTypeDimensionMap.get(dimensionType);
    }


    /**
     * Returns one MatchInfo per param, in input order. Each param needs a non-null match rule and
     * fund plan system. Currency, periods and the optional and detail values are set only by
     * callbacks that fire inside the two process calls after the loop.
     */
    public static List<MatchInfo> getInstance(List<MatchParam> matchParamList){
        List<MatchInfo> matchInfoList = new ArrayList<>(matchParamList.size());
        List<DimensionMemberMappingParam<Long>> optionalDimensionMemberMappingParamList = new ArrayList<>(matchParamList.size());
        List<DimensionMemberMappingParam<Object>> detailDimensionMemberMappingParamList = new ArrayList<>(matchParamList.size());
        // One manager serves all params; main-dimension ids of every param are registered on it
        // before the single process call.
        DimensionMemberMappingManager dimensionMemberMappingManager = new DimensionMemberMappingManager();
        for(MatchParam matchParam : matchParamList){
            MatchInfo matchInfo = new MatchInfo();
            // Added before it is filled; the callbacks capture this instance and write into the
            // object the caller receives.
            matchInfoList.add(matchInfo);
            matchInfo.setUniqueId(matchParam.getUniqueId());
            matchInfo.setMatchRule(matchParam.getMatchRule());
            FundPlanSystem fundPlanSystem = matchParam.getFundPlanSystem();
            matchInfo.setFundPlanSystem(fundPlanSystem);
            matchInfo.setBillBizInfo(matchParam.getBillBizInfo());
            matchInfo.setReportOrgId(matchParam.getReportOrgId());
            matchInfo.setSubjectId(matchParam.getSubjectId());
            // Rule mappings keyed by dimension id, with the first one kept on duplicates; the
            // callbacks read skipNullVal from here.
            Map<Long, MatchMapping> matchMappingMap = matchParam.getMatchRule().getMappings()
                    .stream().collect(Collectors.toMap(MatchMapping::getDimId, Function.identity(), (v1, v2) -> v1));

            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Long> builder = DimensionMemberMappingParam.builder();
            optionalDimensionMemberMappingParamList.add(
                    builder.billMatchRule(matchParam.getMatchRule())
                            .fundPlanSystem(fundPlanSystem)
                            .billBizInfo(matchParam.getBillBizInfo())
                            .callBack((dimension, memberId) -> {
                                // Resolved main members are routed by type: currency overwrites
                                // the single currency id, period adds to the period set, and any
                                // other dimension becomes an optional MatchValue.
                                if(dimension.getDimType().isCurrencyDim()){
                                    matchInfo.setCurrencyId(memberId);
                                }
                                else if(dimension.getDimType().isPeriodDim()){
                                    matchInfo.getPeriodMemIds().add(memberId);
                                }
                                else {
                                    matchInfo.getOptionalDimMatchValues()
                                            .add(new MatchValue(dimension, memberId, matchMappingMap.get(dimension.getId()).isSkipNullVal()));
                                }
                            })
                            .dimMatchListener((IDimMatchFailedLister) matchEvent -> {
                                // A failure on a non-system dimension is still recorded as an
                                // unmatched MatchValue with an empty match value and the bill's
                                // original text. Failures on system dimensions leave no entry.
                                if(!matchEvent.getDimension().getDimType().isSystemDim()){
                                    MatchValue matchValue = new MatchValue(matchEvent.getDimension(), "", matchEvent.getOriginalStringValue(), matchEvent.getMatchMapping().isSkipNullVal());
                                    matchValue.setMatched(false);
                                    matchInfo.getOptionalDimMatchValues().add(matchValue);
                                }
                            })
                            .build());

            // Organisation and subject dimensions are left out; their ids are set straight from
            // the param above.
            fundPlanSystem.getMainDimList().stream()
                    .filter(dimension -> !dimension.getDimType().isOrgDim() && !dimension.getDimType().isSubjectDim())
                    .map(Dimension::getId)
                    .forEach(dimensionMemberMappingManager::addDimensionId);

            // Second request for the same bill, over detail dimensions, typed Object unlike the
            // Long-typed main request. The map below keeps only the detail dimensions that the
            // rule maps.
            DimensionMemberMappingParam.DimensionMemberMappingParamBuilder<Object> detailBuilder = DimensionMemberMappingParam.builder();
            //匹配器内部没有匹配不默认赋值，这里获取一下是否跳过控制配置
            Map<Long, MatchMapping> dimMatchMappingMap = fundPlanSystem.getDetailDimList()
                    .stream()
                    .map(Dimension::getId)
                    .map(matchMappingMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(MatchMapping::getDimId, Function.identity(), (k1, k2) -> k1));
            detailDimensionMemberMappingParamList.add(detailBuilder.billMatchRule(matchParam.getMatchRule())
                    .fundPlanSystem(fundPlanSystem)
                    .billBizInfo(matchParam.getBillBizInfo())
                    .callBack((dimension, memberId) -> {
                        // Plan-amount detail dimensions are dropped and never reach
                        // detailDimMatchValues.
                        if(dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT){
                            return;
                        }
                        matchInfo.getDetailDimMatchValues()
                                .add(new MatchValue(dimension, memberId, dimMatchMappingMap.get(dimension.getId()).isSkipNullVal()));
                    })
                    .dimMatchListener((IDimMatchFailedLister) matchEvent -> {
                        if(!matchEvent.getDimension().getDimType().isDetailDim()){
                            MatchValue matchValue = new MatchValue(matchEvent.getDimension(), "", matchEvent.getOriginalStringValue(), matchEvent.getMatchMapping().isSkipNullVal());
                            matchValue.setMatched(false);
                            matchInfo.getOptionalDimMatchValues().add(matchValue);
                        }
                    })
                    .build());
        }
        // Main-dimension callbacks for every param fire here, before the detail run on the next
        // line.
        dimensionMemberMappingManager.process(optionalDimensionMemberMappingParamList);
        // A fresh manager is switched to matchAll() before it processes the queued detail
        // requests.
        new DetailDimensionMappingManager().matchAll().process(detailDimensionMemberMappingParamList);
        return matchInfoList;
    }


    /**
     * Period ids are grouped by the type of their PeriodMember. For example, periods 11 and 12 of
     * type A and 21 of type B give {A:{11,12}, B:{21}}, which yields two copies. With one type, or
     * none when periodMemIds matches no member, this instance is returned alone. Matching members
     * must be PeriodMembers, or the cast throws.
     */
    public List<MatchInfo> splitWithReportType(){
        Dimension periodDim = this.getDimensionByType(DimensionType.PERIOD);
        //获取报表类型与对应的报表期间的映射，用于拆分
        Map<Long, Set<Long>> reportTypeMemberIdMap = periodDim.getAllDimMemberList().stream()
                .filter(dimMember -> this.periodMemIds.contains(dimMember.getId()))
                .map(PeriodMember.class::cast)
                .collect(Collectors.groupingBy(PeriodMember::getPeriodTypeId, Collectors.mapping(DimMember::getId, Collectors.toSet())));
        List<MatchInfo> matchInfoList = new ArrayList<>(reportTypeMemberIdMap.size());
        if(reportTypeMemberIdMap.size() <= 1){
            return Collections.singletonList(this);
        }
        for(Map.Entry<Long, Set<Long>> entry : reportTypeMemberIdMap.entrySet()){
            MatchInfo copy = this.copy();
            // Only the period set differs between copies; every other collection stays shared with
            // this instance.
            copy.setPeriodMemIds(entry.getValue());
            matchInfoList.add(copy);
        }
        return matchInfoList;
    }

    /**
     * Shallow copy: collections are handed over as they are, so their contents are shared with the
     * source. The dimension type map is not carried and is rebuilt on demand.
     */
    public MatchInfo copy(){
        MatchInfo matchInfo = new MatchInfo();
        matchInfo.setMatchRule(this.matchRule);
        matchInfo.setBillBizInfo(this.billBizInfo);
        matchInfo.setFundPlanSystem(this.fundPlanSystem);
        matchInfo.setReportOrgId(this.reportOrgId);
        matchInfo.setSumReportOrgIds(this.sumReportOrgIds);
        matchInfo.setSubjectId(this.subjectId);
        matchInfo.setCurrencyId(this.currencyId);
        matchInfo.setPeriodMemIds(this.periodMemIds);
        matchInfo.setOptionalDimMatchValues(this.getOptionalDimMatchValues());
        matchInfo.setDetailDimMatchValues(this.getDetailDimMatchValues());
        matchInfo.setUniqueId(this.uniqueId);
        return matchInfo;
    }


}
