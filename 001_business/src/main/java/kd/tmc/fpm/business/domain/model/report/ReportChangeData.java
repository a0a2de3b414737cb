/*
 * Holds one cell of a changed budget report. It copies a ReportData and records which report and
 * which data row it came from, along with the adjustment amounts. The copy constructor is the only
 * place these links are filled from another object. When the source is itself a change row, its
 * links and amounts carry over, so the chain keeps pointing at the first source.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReportChangeData extends ReportData implements Serializable {

    /** 源报表Id */
    private Long originalReportId;
    /** 源报表数据Id */
    private Long originalReportDataId;
    /** 当前动态调整金额*/
    private BigDecimal currentAdjustAmt;
    /** 生效后调整后预算*/
    private BigDecimal adjustedPlanAmt;

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    private boolean isDelete;

    public ReportChangeData() {

    }

    /**
     * Starts by linking to the source's own report id and data id. The super constructor does not
     * copy the id, so this row has none unless the branch below sets it.
     */
    public ReportChangeData(ReportData reportData) {
        super(reportData);
        this.originalReportId = reportData.getReportId();
        this.originalReportDataId = reportData.getId();



        // A change row copied from another change row keeps that row's original links, both
        // amounts and its id. The delete flag is not copied and starts false.
        if(reportData instanceof ReportChangeData){
            ReportChangeData reportChangeData = (ReportChangeData)reportData;
            this.originalReportId = reportChangeData.originalReportId;
            this.originalReportDataId = reportChangeData.originalReportDataId;
            this.currentAdjustAmt = reportChangeData.currentAdjustAmt;
            this.adjustedPlanAmt = reportChangeData.adjustedPlanAmt;
            this.originalReportId = reportChangeData.getOriginalReportId();
            this.originalReportDataId = reportChangeData.getOriginalReportDataId();
            this.setId(reportChangeData.getId());
        }
    }

    public Long getOriginalReportId() {
        return originalReportId;
    }

    public void setOriginalReportId(Long originalReportId) {
        this.originalReportId = originalReportId;
    }

    public Long getOriginalReportDataId() {
        return originalReportDataId;
    }

    public void setOriginalReportDataId(Long originalReportDataId) {
        this.originalReportDataId = originalReportDataId;
    }

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

    public BigDecimal getAdjustedPlanAmt() {
        return adjustedPlanAmt;
    }

    public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
        this.adjustedPlanAmt = adjustedPlanAmt;
    }

}
