/*
 * Wraps a batch write request. The system, template, reporting period and reporting organisation
 * codes apply to the whole request, while each element of batchSaveData brings its own dimension
 * codes and metric values. Only the period code, organisation code and data list are marked
 * required, and that flag is API metadata that nothing here enforces.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

public class ReportDataBatchSaveParam implements Serializable {

    @ApiParam("体系code")
    private String systemCode;

    @ApiParam("模板code")
    private String templateCode;

    @ApiParam(value = "编报期间code", required = true)
    private String reportPeriodCode;

    @ApiParam(value = "编报主体code", required = true)
    private String reportOrgCode;
    
    /**
     * Although labelled as codes, billStatus and planStatus are typed as the ReportProcessStatus
     * and ReportStatus enums, so neither can hold a value outside those constants. Both are
     * optional and may be null.
     */
    @ApiParam(value = "单据状态code")
    private ReportProcessStatus billStatus;
    
    @ApiParam(value = "计划状态code")
    private ReportStatus planStatus;

    @ApiParam(value = "报表批量写入数据", required = true)
    private List<ReportDataBatchSaveObject> batchSaveData;

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getReportPeriodCode() {
        return reportPeriodCode;
    }

    public void setReportPeriodCode(String reportPeriodCode) {
        this.reportPeriodCode = reportPeriodCode;
    }

    public String getReportOrgCode() {
        return reportOrgCode;
    }

    public void setReportOrgCode(String reportOrgCode) {
        this.reportOrgCode = reportOrgCode;
    }

    public ReportProcessStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(ReportProcessStatus billStatus) {
		this.billStatus = billStatus;
	}

	public ReportStatus getPlanStatus() {
		return planStatus;
	}

	public void setPlanStatus(ReportStatus planStatus) {
		this.planStatus = planStatus;
	}

	public List<ReportDataBatchSaveObject> getBatchSaveData() {
        return batchSaveData;
    }

    /**
     * Keeps the caller's list reference as given rather than a copy, so later changes to that list
     * show up here.
     */
    public void setBatchSaveData(List<ReportDataBatchSaveObject> batchSaveData) {
        this.batchSaveData = batchSaveData;
    }
}
