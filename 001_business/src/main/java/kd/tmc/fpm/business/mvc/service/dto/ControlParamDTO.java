/*
 * Carries everything one control check needs: the matched strategy, the requested, waiting-release
 * and held amounts, the current period member, the ledger record and its related period records,
 * bill info, match details, plan system, template, cached control amounts, detail control info and
 * the strategy delegate. Instances are made either through the no-argument constructor plus
 * setters or through the nested builder, whose build step also pushes the plan system into the
 * strategy before calling the full constructor. The related-record index is built lazily from the
 * related record list and the plan system on first read, so both must be set before that read.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.control.ControlStrategy;
import kd.tmc.fpm.business.domain.model.control.DetailControlInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.service.impl.ControlStrategyDelegate;

import org.apache.commons.collections.CollectionUtils;

/**
 * 控制方案执行插件服务，控制方法的 参数类
 *
 */
public class ControlParamDTO {

    /**
     * 匹配的控制策略
     */
    private ControlStrategy controlStrategy;

    /**
     * 业务申请的金额
     */
    private BigDecimal realAmount;

    /**
     * 等待释放的预算金
     */
    private BigDecimal waitReleaseAmount;

    /**
     * 预算金额预留
     */
    private BigDecimal holdAmount;

    /**
     * 业务申请时间对应的期间
     */
    private DimMember currPeriodMember;


    /**
     * 还原的信息台账的记录
     */
    private ReportData reportData;

    /**
     * 模板信息
     */
    private ReportTemplate template;

    /**
     * 预算还原的期间类型的台账记录
     */
    private List<ReportData> relReportDataList;

    /**
     * 单据执行插件规则明细信息
     */
    private BillBizInfo billBizInfo;

    /**
     * 是否是精确匹配的
     */
    private boolean accurateMatch;

    /**
     * 精准匹配的维度
     */
    private Collection<Dimension> matchedDimensions;

    /**
     * 方案信息
     */
    private FundPlanSystem fundPlanSystem;

    /**
     * 执行插件的控制额缓存
     */
    private ControlAmountCache controlAmountCache;

    /**
     * 相关台账数据索引
     */
    private QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo;

    /**
     * 控制明细
     */
    private DetailControlInfo detailControlInfo;

    /**
     * 策略代理类
     */
    private ControlStrategyDelegate controlStrategyDelegate;


    /**
     * Leaves every field null and accurateMatch false, unlike the builder, which defaults
     * matchedDimensions to an empty list.
     */
    public ControlParamDTO() {
    }

    /**
     * Stores every argument as given, with no checks or copies; build calls this with arguments in
     * this exact order, so reordering parameters here means updating build too.
     */
    public ControlParamDTO(ControlStrategy controlStrategy, BigDecimal realAmount, DimMember currPeriodMember
            , ReportData reportData, List<ReportData> relReportDataList, BillBizInfo billBizInfo, boolean accurateMatch
            , Collection<Dimension> matchedDimensions, FundPlanSystem fundPlanSystem, ReportTemplate template
            , ControlAmountCache controlAmountCache, BigDecimal waitReleaseAmount, BigDecimal holdAmount
            , QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo, DetailControlInfo detailControlInfo
            , ControlStrategyDelegate controlStrategyDelegate) {
        this.controlStrategy = controlStrategy;
        this.realAmount = realAmount;
        this.currPeriodMember = currPeriodMember;
        this.reportData = reportData;
        this.relReportDataList = relReportDataList;
        this.billBizInfo = billBizInfo;
        this.accurateMatch = accurateMatch;
        this.matchedDimensions = matchedDimensions;
        this.fundPlanSystem = fundPlanSystem;
        this.template = template;
        this.controlAmountCache = controlAmountCache;
        this.waitReleaseAmount = waitReleaseAmount;
        this.holdAmount = holdAmount;
        this.relateReportDataQueryIndexInfo = relateReportDataQueryIndexInfo;
        this.detailControlInfo = detailControlInfo;
        this.controlStrategyDelegate = controlStrategyDelegate;
    }

    /**
     * Prints ids and names instead of whole objects for the period member, ledger record, related
     * records, bill info and plan system, so those four single objects must be set before calling
     * it; a null related list prints as [], and records with ids 5 and 7 print as [5, 7].
     * Template, amounts other than realAmount, the cache, index, detail info and delegate are left
     * out.
     */
    @Override
    public String toString() {
        return "ControlParamDTO{" +
                "controlStrategy: " + controlStrategy +
                ", realAmount: " + realAmount +
                ", currPeriodMember: " + currPeriodMember.getName() +
                ", reportData.id: " + reportData.getId() +
                ", relReportDataList.ids: " + (Objects.isNull(relReportDataList) ? "[]"
                : relReportDataList.stream().map(ReportData::getId).map(Object::toString).collect(Collectors.toList())) +
                ", billBizInfo=[billNo:" + billBizInfo.getBillNo() + ",entityType:" + billBizInfo.getEntityType() +
                ", accurateMatch" + accurateMatch +
                ", matchedDimensions" + matchedDimensions +
                ",fundPlanSystem" + fundPlanSystem.getName() +
                '}';
    }

    /**
     * Returned as stored; null when never set, so callers doing BigDecimal arithmetic must handle
     * that.
     */
    public BigDecimal getWaitReleaseAmount() {
        return waitReleaseAmount;
    }

    public void setWaitReleaseAmount(BigDecimal waitReleaseAmount) {
        this.waitReleaseAmount = waitReleaseAmount;
    }

    public BigDecimal getHoldAmount() {
        return holdAmount;
    }

    public void setHoldAmount(BigDecimal holdAmount) {
        this.holdAmount = holdAmount;
    }

    public ControlStrategy getControlStrategy() {
        return controlStrategy;
    }

    public void setControlStrategy(ControlStrategy controlStrategy) {
        this.controlStrategy = controlStrategy;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public DimMember getCurrPeriodMember() {
        return currPeriodMember;
    }

    public void setCurrPeriodMember(DimMember currPeriodMember) {
        this.currPeriodMember = currPeriodMember;
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    /**
     * The list the index getter reads; setting a new list after the index exists leaves the old
     * index in place.
     */
    public List<ReportData> getRelReportDataList() {
        return relReportDataList;
    }

    public void setRelReportDataList(List<ReportData> relReportDataList) {
        this.relReportDataList = relReportDataList;
    }

    public BillBizInfo getBillBizInfo() {
        return billBizInfo;
    }

    public void setBillBizInfo(BillBizInfo billBizInfo) {
        this.billBizInfo = billBizInfo;
    }

    /**
     * Defaults to false both in the no-argument constructor and in the builder.
     */
    public boolean isAccurateMatch() {
        return accurateMatch;
    }

    public void setAccurateMatch(boolean accurateMatch) {
        this.accurateMatch = accurateMatch;
    }

    public Collection<Dimension> getMatchedDimensions() {
        return matchedDimensions;
    }

    /**
     * Unlike the builder method, this setter stores null or empty collections as given.
     */
    public void setMatchedDimensions(Collection<Dimension> matchedDimensions) {
        this.matchedDimensions = matchedDimensions;
    }

    public FundPlanSystem getFundPlanSystem() {
        return fundPlanSystem;
    }

    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    public ControlAmountCache getControlAmountCache() {
        return controlAmountCache;
    }

    public void setControlAmountCache(ControlAmountCache controlAmountCache) {
        this.controlAmountCache = controlAmountCache;
    }

    /**
     * Builds the index on first read from relReportDataList and fundPlanSystem, with a filter that
     * accepts every record, and caches it in the field; later changes to the list or plan system
     * are not reflected until the field is cleared with the setter. Set both before the first
     * read, since the index is built from whatever they hold at that moment.
     */
    public QueryIndexInfo<Long, ReportData> getRelateReportDataQueryIndexInfo() {
        if (Objects.isNull(relateReportDataQueryIndexInfo)) {
            this.relateReportDataQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(relReportDataList, fundPlanSystem, rd -> true);
        }
        return relateReportDataQueryIndexInfo;
    }

    /**
     * Replaces the cached index; passing null makes the next get rebuild it from the current
     * related list and plan system.
     */
    public void setRelateReportDataQueryIndexInfo(QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo) {
        this.relateReportDataQueryIndexInfo = relateReportDataQueryIndexInfo;
    }

    public DetailControlInfo getDetailControlInfo() {
        return detailControlInfo;
    }

    public void setDetailControlInfo(DetailControlInfo detailControlInfo) {
        this.detailControlInfo = detailControlInfo;
    }

    public ControlStrategyDelegate getControlStrategyDelegate() {
        return controlStrategyDelegate;
    }

    public void setControlStrategyDelegate(ControlStrategyDelegate controlStrategyDelegate) {
        this.controlStrategyDelegate = controlStrategyDelegate;
    }

    /**
     * Starts a fresh builder each call, so values set on one builder never leak into another.
     */
    public static ControlParamDTO.ControlParamDTOBuilder builder() {
        return new ControlParamDTO.ControlParamDTOBuilder();
    }


    /**
     * Collects the same values as the DTO's fields through chained setters that each return the
     * builder, then hands them to the full constructor in build; values not set stay null, except
     * matchedDimensions and the boolean.
     */
    public static class ControlParamDTOBuilder {
        private ControlStrategy controlStrategy;
        private BigDecimal realAmount;
        private DimMember currPeriodMember;
        private ReportData reportData;
        private BigDecimal waitReleaseAmount;
        private BigDecimal holdAmount;
        private List<ReportData> relReportDataList;
        private BillBizInfo billBizInfo;
        private FundPlanSystem fundPlanSystem;
        private boolean accurateMatch;
        private ReportTemplate template;
        /**
         * Default so a DTO made by build always gets a non-null dimension collection, even when
         * none or an empty one is passed.
         */
        private Collection<Dimension> matchedDimensions = new ArrayList<>(2);
        private ControlAmountCache controlAmountCache;
        /**
         * If left null, the built DTO builds the index lazily from the related records on first
         * read.
         */
        private QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo;
        private DetailControlInfo detailControlInfo;
        private ControlStrategyDelegate controlStrategyDelegate;

        public ControlParamDTOBuilder() {
        }

        /**
         * Builder setters overwrite on repeat calls; only matchedDimensions filters its input.
         */
        public ControlParamDTO.ControlParamDTOBuilder template(final ReportTemplate template) {
            this.template = template;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder controlStrategy(final ControlStrategy controlStrategy) {
            this.controlStrategy = controlStrategy;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder realAmount(final BigDecimal realAmount) {
            this.realAmount = realAmount;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder waitReleaseAmount(final BigDecimal waitReleaseAmount) {
            this.waitReleaseAmount = waitReleaseAmount;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder holdAmount(final BigDecimal holdAmount) {
            this.holdAmount = holdAmount;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder currPeriodMember(final DimMember currPeriodMember) {
            this.currPeriodMember = currPeriodMember;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder reportData(final ReportData reportData) {
            this.reportData = reportData;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder relReportDataList(final List<ReportData> relReportDataList) {
            this.relReportDataList = relReportDataList;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder billBizInfo(final BillBizInfo billBizInfo) {
            this.billBizInfo = billBizInfo;
            return this;
        }

        /**
         * The plan system is used twice: copied into the strategy at build and read when the
         * related index is built lazily.
         */
        public ControlParamDTO.ControlParamDTOBuilder fundPlanSystem(final FundPlanSystem fundPlanSystem) {
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }


        public ControlParamDTO.ControlParamDTOBuilder accurateMatch(final boolean accurateMatch) {
            this.accurateMatch = accurateMatch;
            return this;
        }

        /**
         * Ignores null or empty input and keeps the previous value, so passing an empty list after
         * a non-empty one does not clear it; a non-empty collection is stored as is, not copied.
         */
        public ControlParamDTO.ControlParamDTOBuilder matchedDimensions(final Collection<Dimension> matchedDimensions) {
            if (CollectionUtils.isNotEmpty(matchedDimensions)) {
                this.matchedDimensions = matchedDimensions;
            }
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder controlAmountCache(final ControlAmountCache controlAmountCache) {
            this.controlAmountCache = controlAmountCache;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder relateReportDataQueryIndexInfo(final QueryIndexInfo<Long, ReportData> relateReportDataQueryIndexInfo) {
            this.relateReportDataQueryIndexInfo = relateReportDataQueryIndexInfo;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder detailControlInfo(final DetailControlInfo detailControlInfo) {
            this.detailControlInfo = detailControlInfo;
            return this;
        }

        public ControlParamDTO.ControlParamDTOBuilder controlStrategyDelegate(final ControlStrategyDelegate controlStrategyDelegate) {
            this.controlStrategyDelegate = controlStrategyDelegate;
            return this;
        }

        /**
         * Writes the plan system into the given strategy object itself when both are set, so the
         * strategy the caller passed in is changed too and keeps that plan system for anyone else
         * holding it; if either is null the strategy is left as it was.
         */
        public ControlParamDTO build() {
            if (Objects.nonNull(fundPlanSystem) && Objects.nonNull(controlStrategy)) {
                controlStrategy.setFundPlanSystem(fundPlanSystem);
            }
            // Builder values go to the constructor by position, so template, cache, amounts and
            // index must line up with the constructor's parameter order.
            return new ControlParamDTO(controlStrategy, realAmount, currPeriodMember, reportData, relReportDataList, billBizInfo, accurateMatch, matchedDimensions, fundPlanSystem, template, controlAmountCache, waitReleaseAmount, holdAmount, relateReportDataQueryIndexInfo, detailControlInfo, controlStrategyDelegate);
        }
    }

    /**
     * The template is set only through the builder or this setter; the no-argument constructor
     * leaves it null.
     */
    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }
}
