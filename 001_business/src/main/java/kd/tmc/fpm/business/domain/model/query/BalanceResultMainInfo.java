/*
 * Extends a balance result row with plan-level control settings: the fund plan system id, the
 * amount unit name, the display names of the period control strategy and the control intensity,
 * the control coefficient, and a ';'-joined list of the dimensions used as the detail control
 * basis. Its build(builder) override first runs the base build, then fills each group of fields
 * only when the matching builder input is non-null. These fields are filled only when the caller
 * passes a BalanceResultMainInfo to builder.build(instance), because the no-argument build()
 * creates the base class.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.common.enums.ControlIntensityEnum;
import kd.tmc.fpm.common.enums.PeriodControlStrategyEnum;

public class BalanceResultMainInfo extends BalanceResultInfo{

    /**
     * 体系id
     */
    private Long systemId;

    /**
     * 期间控制策略
     */
    private String periodControlStrategy;

    /**
     * 控制力度
     */
    private String controlIntensity;

    /**
     * 控制系数
     */
    private BigDecimal controlCoefficient;

    /**
     * 明细控制基础
     */
    private String detailControlBasis;

    /**
     * 金额单位
     */
    private String amtUnit;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public String getPeriodControlStrategy() {
        return periodControlStrategy;
    }

    public void setPeriodControlStrategy(String periodControlStrategy) {
        this.periodControlStrategy = periodControlStrategy;
    }

    public String getControlIntensity() {
        return controlIntensity;
    }

    public void setControlIntensity(String controlIntensity) {
        this.controlIntensity = controlIntensity;
    }

    public BigDecimal getControlCoefficient() {
        return controlCoefficient;
    }

    public void setControlCoefficient(BigDecimal controlCoefficient) {
        this.controlCoefficient = controlCoefficient;
    }

    public String getDetailControlBasis() {
        return detailControlBasis;
    }

    public void setDetailControlBasis(String detailControlBasis) {
        this.detailControlBasis = detailControlBasis;
    }

    public String getAmtUnit() {
        return amtUnit;
    }

    public void setAmtUnit(String amtUnit) {
        this.amtUnit = amtUnit;
    }

    /**
     * Runs the base build first, so the dimension maps and amounts are in place before the control
     * fields are added. Each later block depends only on its own builder input, and missing inputs
     * leave their fields null.
     */
    @Override
    public BalanceResultInfo build(BalanceResultInfoBuilder balanceResultInfoBuilder){
        super.build(balanceResultInfoBuilder);
        if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)){
            systemId = balanceResultInfoBuilder.fundPlanSystem.getId();
        }
        if (Objects.nonNull(balanceResultInfoBuilder.reportData)){
            // Requires the report cell to have an amount unit, because its name is read without a
            // null check.
            amtUnit = balanceResultInfoBuilder.reportData.getAmountUnit().getName();
        }
        if (Objects.nonNull(balanceResultInfoBuilder.periodControlStrategy)){
            // Converts between the two enums by constant name, so the strategy type's toString
            // must match a PeriodControlStrategyEnum constant, or valueOf throws. The stored value
            // is that constant's name text from loadKDString.
            this.periodControlStrategy = PeriodControlStrategyEnum.valueOf(balanceResultInfoBuilder.periodControlStrategy.toString()).getName().loadKDString();
        }
        if (Objects.nonNull(balanceResultInfoBuilder.controlStrategyDetail)){
            // The coefficient is copied even when no control intensity is set.
            this.controlCoefficient = balanceResultInfoBuilder.controlStrategyDetail.getControlCoefficient();
            ControlIntensityType controlIntensity = balanceResultInfoBuilder.controlStrategyDetail.getControlIntensity();
            if (Objects.nonNull(controlIntensity)) {
                this.controlIntensity = ControlIntensityEnum.valueOf(controlIntensity.toString()).getName().loadKDString();
            }
            List<ControlStrategyDetail.DetailControlBasis> detailControlBasisList = balanceResultInfoBuilder.controlStrategyDetail.getDetailControlBasisList();
            // When detail control is off, an empty basis list is used. detailControlBasis then
            // becomes an empty string rather than null, as long as fundPlanSystem is set.
            detailControlBasisList = balanceResultInfoBuilder.controlStrategyDetail.getDetailControl() ? detailControlBasisList : Collections.emptyList();
            // Without a fund plan system, detailControlBasis stays null, which tells it apart from
            // the empty string produced when there are no bases.
            if (Objects.nonNull(balanceResultInfoBuilder.fundPlanSystem)){
                List<Dimension> detailDimList = balanceResultInfoBuilder.fundPlanSystem.getDetailDimList();
                StringBuilder sb = new StringBuilder();
                // Appends dimension names in basis-list order and puts the separator only before
                // entries after the first. For example, a detail basis resolving to Bank followed
                // by a main basis resolving to Org gives "Bank;Org".
                for (ControlStrategyDetail.DetailControlBasis controlBasis : detailControlBasisList) {
                    DimensionType dimensionType = controlBasis.getDimensionType();
                    if (dimensionType == DimensionType.DETAILDIM) {
                        // Detail bases are matched by id against the system's detail dimensions. A
                        // basis whose id matches none is skipped without adding a separator.
                        Dimension detailField = detailDimList.stream().filter(dimension -> Objects.equals(dimension.getId(), controlBasis.getDimensionId())).findFirst().orElse(null);
                        if (Objects.nonNull(detailField)) {
                            if (sb.length() == 0) {
                                sb.append(detailField.getName());
                            } else {
                                sb.append(BalanceResultInfo.SEPARATOR).append(detailField.getName());
                            }
                        }
                    } else {
                        // Main bases are resolved by dimension id, and the result is used without
                        // a null check, so the id must exist in the system.
                        Dimension mainDimensionByDimType = balanceResultInfoBuilder.fundPlanSystem.getMainDimensionByDimensionId(controlBasis.getDimensionId());
                        if (sb.length() == 0) {
                            sb.append(mainDimensionByDimType.getName());
                        } else {
                            sb.append(BalanceResultInfo.SEPARATOR).append(mainDimensionByDimType.getName());
                        }
                    }
                }
                this.detailControlBasis = sb.toString();
            }
        }
        return this;
    }

    /**
     * Prints this class's fields first, then appends the base class text after the closing brace.
     */
    @Override
    public String toString() {
        return "BalanceResultMainInfo{" +
                "systemId=" + systemId +
                ", periodControlStrategy='" + periodControlStrategy + '\'' +
                ", controlIntensity='" + controlIntensity + '\'' +
                ", controlCoefficient=" + controlCoefficient +
                ", detailControlBasis='" + detailControlBasis + '\'' +
                ", amtUnit='" + amtUnit + '\'' +
                '}' + super.toString();
    }
}
