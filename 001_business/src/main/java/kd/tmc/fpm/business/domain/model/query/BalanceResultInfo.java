/*
 * Builds one row of a balance query result from a plan report cell. The row holds the cell's ids
 * and its plan, locked and actual amounts, plus two maps keyed by output field name: one holding
 * the dimension value and one holding the dimension's display name. The caller fills a
 * BalanceResultInfoBuilder with the ReportData, the FundPlanSystem, and a dimensionConfig mapping
 * each output field to a main-dimension type or a detail-dimension type. The builder then calls
 * the instance method build(builder) on either a fresh object or one the caller supplies. The
 * control-strategy values in the builder are not read here; the BalanceResultMainInfo override of
 * build(builder) uses them.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class BalanceResultInfo {

    /**
     * 报表数据Id
     */
    private Long reportDataId;

    /**
     * 报表Id
     */
    private Long reportId;

    /**
     * 预算金额
     */
    private BigDecimal planAmt;

    /**
     * 锁定金额
     */
    private BigDecimal lockAmt;

    /**
     * 实际占用金额
     */
    private BigDecimal factAmt;

    /**
     * 维度值map
     */
    private Map<String, Object> dimensionValueMap = new HashMap<>(16);

    /**
     * 维度名称
     */
    private Map<String, Object> dimensionNameMap = new HashMap<>(16);

    /**
     * Joins several dimension names into one string; BalanceResultMainInfo uses it when building
     * detailControlBasis.
     */
    public static final String SEPARATOR = ";";

    /**
     * Returns the live map, not a copy, so changes made by the caller alter this row.
     */
    public Map<String, Object> getDimensionNameMap() {
        return dimensionNameMap;
    }

    public void setDimensionNameMap(Map<String, Object> dimensionNameMap) {
        this.dimensionNameMap = dimensionNameMap;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getFactAmt() {
        return factAmt;
    }

    public void setFactAmt(BigDecimal factAmt) {
        this.factAmt = factAmt;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Map<String, Object> getDimensionValueMap() {
        return dimensionValueMap;
    }

    public void setDimensionValueMap(Map<String, Object> dimensionValueMap) {
        this.dimensionValueMap = dimensionValueMap;
    }

    /**
     * dimensionNameMap is left out of this text.
     */
    @Override
    public String toString() {
        return "BalanceResultInfo{" +
                "reportDataId=" + reportDataId +
                ", reportId=" + reportId +
                ", planAmt=" + planAmt +
                ", lockAmt=" + lockAmt +
                ", factAmt=" + factAmt +
                ", dimensionValueMap=" + dimensionValueMap +
                '}';
    }


    public static BalanceResultInfoBuilder builder(){
        return new BalanceResultInfoBuilder();
    }


    /**
     * Its fields are protected and read directly by build(builder) here and in
     * BalanceResultMainInfo, not through getters.
     */
    public static class BalanceResultInfoBuilder{
        protected ReportData reportData;

        /**
         * 控制策略
         */
        protected PeriodControlStrategyType periodControlStrategy;

        protected ControlStrategyDetail controlStrategyDetail;

        protected FundPlanSystem fundPlanSystem;

        /**
         * 维度code 与 维度类型 和 明细维度类型
         */
        protected Map<String, DimensionAndDetailType> dimensionConfig;

        public BalanceResultInfoBuilder reportData(ReportData reportData){
            this.reportData = reportData;
            return this;
        }

        public BalanceResultInfoBuilder periodControlStrategy(PeriodControlStrategyType periodControlStrategy){
            this.periodControlStrategy = periodControlStrategy;
            return this;
        }

        public BalanceResultInfoBuilder fundPlanSystem(FundPlanSystem fundPlanSystem){
            this.fundPlanSystem = fundPlanSystem;
            return this;
        }

        public BalanceResultInfoBuilder controlStrategyDetail(ControlStrategyDetail controlStrategyDetail){
            this.controlStrategyDetail = controlStrategyDetail;
            return this;
        }

        public BalanceResultInfoBuilder dimensionConfig(Map<String, DimensionAndDetailType> dimensionConfig){
            this.dimensionConfig = dimensionConfig;
            return this;
        }

        /**
         * Always creates a plain BalanceResultInfo, so the BalanceResultMainInfo fields are never
         * filled this way. Use build(new BalanceResultMainInfo()) when those fields are needed.
         */
        public BalanceResultInfo build(){

            return new BalanceResultInfo().build(this);
        }

        /**
         * Dispatches to the instance's own build(builder), so a subclass override runs. The same
         * object passed in is returned, typed as BalanceResultInfo, and callers cast it back when
         * needed.
         */
        public BalanceResultInfo build(BalanceResultInfo balanceResultInfo){
            return balanceResultInfo.build(this);
        }
    }

    /**
     * Identifies one dimension, either a main dimension (detailDimType null) or a detail dimension
     * (dimensionType DETAILDIM). equals and hashCode compare both fields, so equal pairs behave as
     * one key in hash maps and sets.
     */
    public static class DimensionAndDetailType{

        /**
         * 维度类型
         */
        DimensionType dimensionType;

        /**
         * 明细维度类型
         */
        DetailDimType detailDimType;


        /**
         * Leaves the detail type null. In build(builder) this makes the lookup go through
         * getMainDimensionByDimType.
         */
        public DimensionAndDetailType(DimensionType dimensionType) {
            this(dimensionType, null);
        }

        /**
         * Fixes the dimension type to DETAILDIM, so the pair always describes a detail dimension.
         */
        public DimensionAndDetailType(DetailDimType detailDimType) {
            this(DimensionType.DETAILDIM, detailDimType);
        }

        public DimensionAndDetailType(DimensionType dimensionType, DetailDimType detailDimType) {
            this.dimensionType = dimensionType;
            this.detailDimType = detailDimType;
        }

        public DimensionType getDimensionType() {
            return dimensionType;
        }

        public DetailDimType getDetailDimType() {
            return detailDimType;
        }

        @Override
        public String toString() {
            return "DimensionAndDetailType{" +
                    "dimensionType=" + dimensionType +
                    ", detailDimType=" + detailDimType +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            DimensionAndDetailType that = (DimensionAndDetailType) o;
            return dimensionType == that.dimensionType && detailDimType == that.detailDimType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(dimensionType, detailDimType);
        }
    }

    /**
     * Fills this instance from the builder and returns it. When both dimensionConfig and
     * reportData are set, fundPlanSystem must also be set, and each configured dimension must
     * resolve to a Dimension, because both are dereferenced without null checks. Calling it again
     * on the same instance overwrites entries that have the same field names.
     */
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder){
        // Needs both the configuration and the report cell. If either is missing, both maps stay
        // empty, but the ids and amounts below are still copied when reportData exists.
        if (Objects.nonNull(balanceResultInfoBuilder.dimensionConfig) && Objects.nonNull(balanceResultInfoBuilder.reportData)) {
            for (Map.Entry<String, DimensionAndDetailType> entry : balanceResultInfoBuilder.dimensionConfig.entrySet()) {
                String fieldName = entry.getKey();
                DimensionAndDetailType dimensionAndDetailType = entry.getValue();
                Object dimVal = balanceResultInfoBuilder.reportData.getDimValByDimType(dimensionAndDetailType.getDimensionType(), dimensionAndDetailType.getDetailDimType());
                // A null detail type means a main dimension, found by its DimensionType. Otherwise
                // the detail dimension is found by its DetailDimType.
                Dimension dimension = dimensionAndDetailType.getDetailDimType() == null
                        ? balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimType(dimensionAndDetailType.getDimensionType())
                        : balanceResultInfoBuilder.fundPlanSystem.getDetailDimensionByDetailType(dimensionAndDetailType.getDetailDimType());

                // 基础资料类型的扩展明细维度，取其名称作为维度值
                if (fieldName.startsWith("detail_detailext") && dimension.getMemberType() == MemberType.BASE_DATA) {
                    // Empty values are skipped before any lookup, so no record load runs for them,
                    // and the field appears in neither map.
                    if (EmptyUtil.isEmpty(dimVal)) {
                        continue;
                    }
                    String baseDataType = dimension.getBaseDataType();
                    BasedataEntityType basedataEntityType = (BasedataEntityType) MetadataServiceHelper.getDataEntityType(baseDataType);
                    String nameProperty = basedataEntityType.getNameProperty();
                    // Loads only the name property of the record whose key is the cell value.
                    DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle(dimVal, baseDataType, nameProperty);
                    dimVal = dynamicObject.getString(nameProperty);
                }

                // Both maps are written only past this check, so a field is either in both maps or
                // in neither, and null values are never stored.
                if (Objects.isNull(dimVal)) {
                    continue;
                }

                this.dimensionValueMap.put(fieldName, dimVal);
                this.dimensionNameMap.put(fieldName, dimension.getName());
            }

        }

        // The ids and amounts come straight from the report cell. factAmt takes the cell's actual
        // amount.
        if (Objects.nonNull(balanceResultInfoBuilder.reportData)){
            this.reportDataId = balanceResultInfoBuilder.reportData.getId();
            this.reportId = balanceResultInfoBuilder.reportData.getReportId();
            this.planAmt = balanceResultInfoBuilder.reportData.getPlanAmt();
            this.lockAmt = balanceResultInfoBuilder.reportData.getLockAmt();
            this.factAmt = balanceResultInfoBuilder.reportData.getActAmt();
        }

        // Returns this so that builder.build(instance) hands back the caller's own object.
        return this;
    }
}
