/*
 * Holds a control strategy for one fund plan system: its number, name and enabled flag, the report
 * types and report organizations it applies to, and the period control strategy type. It also
 * carries the needUnAvailableWarn flag, the unAvailableWarn value and the per-subject detail rows.
 * Apart from getFundPlanSystem, it is a plain data holder. That getter loads the system from a
 * DimensionRepository by systemId on first access and keeps the result in its field. Because the
 * class is Serializable and none of its fields are transient, every held object must be
 * serializable too for serialization to succeed.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodControlStrategyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * 管控策略
 */
public class ControlStrategy implements Serializable {

    private Long id;

    /**
     * ID of the fund plan system; getFundPlanSystem uses it as the key when it has to load the
     * system.
     */
    private Long systemId;
    private FundPlanSystem fundPlanSystem;
    private String number;
    private String name;
    private Boolean enable;
    private List<ReportType> reportType;
    private PeriodControlStrategyType periodControlStrategyType;
    /**
     * Primitive, so it defaults to false, while unAvailableWarn is an Integer that stays null
     * until set.
     */
    private boolean needUnAvailableWarn;
    private Integer unAvailableWarn;
    private List<ControlStrategyDetail> controlStrategyDetails;
    private List<ApplyReportOrg> applyReportOrgs;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PeriodControlStrategyType getPeriodControlStrategyType() {
        return periodControlStrategyType;
    }

    public void setPeriodControlStrategyType(PeriodControlStrategyType periodControlStrategyType) {
        this.periodControlStrategyType = periodControlStrategyType;
    }

    public boolean isNeedUnAvailableWarn() {
        return needUnAvailableWarn;
    }

    public void setNeedUnAvailableWarn(boolean needUnAvailableWarn) {
        this.needUnAvailableWarn = needUnAvailableWarn;
    }

    public Integer getUnAvailableWarn() {
        return unAvailableWarn;
    }

    public void setUnAvailableWarn(Integer unAvailableWarn) {
        this.unAvailableWarn = unAvailableWarn;
    }

    public List<ControlStrategyDetail> getControlStrategyDetails() {
        return controlStrategyDetails;
    }

    public void setControlStrategyDetails(List<ControlStrategyDetail> controlStrategyDetails) {
        this.controlStrategyDetails = controlStrategyDetails;
    }

    public List<ReportType> getReportType() {
        return reportType;
    }

    public void setReportType(List<ReportType> reportType) {
        this.reportType = reportType;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public List<ApplyReportOrg> getApplyReportOrgs() {
        return applyReportOrgs;
    }

    public void setApplyReportOrgs(List<ApplyReportOrg> applyReportOrgs) {
        this.applyReportOrgs = applyReportOrgs;
    }

    public FundPlanSystem getFundPlanSystem() {
        // 未设置时按体系ID延迟加载
        if(Objects.isNull(fundPlanSystem)){
            // A new repository is created on every call that finds the field still null. If
            // loadSystem returns null, nothing is kept and the load runs again on the next call.
            IDimensionRepository dimensionRepository = new DimensionRepository();
            fundPlanSystem = dimensionRepository.loadSystem(systemId);
        }
        return fundPlanSystem;
    }

    /**
     * Setting the system directly skips the lazy load, and systemId is not changed to match it.
     */
    public void setFundPlanSystem(FundPlanSystem fundPlanSystem) {
        this.fundPlanSystem = fundPlanSystem;
    }

    @Override
    public String toString() {
        // Prints fundPlanSystem only as currently held, without triggering the load;
        // needUnAvailableWarn is not printed.
        return "ControlStrategy{" +
                "id=" + id +
                ", systemId=" + systemId +
                ", fundPlanSystem=" + fundPlanSystem +
                ", number='" + number + '\'' +
                ", name='" + name + '\'' +
                ", enable=" + enable +
                ", reportType=" + reportType +
                ", periodControlStrategyType=" + periodControlStrategyType +
                ", unAvailableWarn=" + unAvailableWarn +
                ", controlStrategyDetails=" + controlStrategyDetails +
                ", applyReportOrgs=" + applyReportOrgs +
                '}';
    }
}
