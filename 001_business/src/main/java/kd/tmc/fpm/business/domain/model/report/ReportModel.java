/*
 * Holds a list of report calculation models and one separate calculation model used as the
 * template; both are null until set and are returned by reference.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.util.List;

public class ReportModel {

    private List<ReportCalcModel> reportCalcModelList;
    private ReportCalcModel templateModel;

    public List<ReportCalcModel> getReportCalcModelList() {
        return reportCalcModelList;
    }

    public void setReportCalcModelList(List<ReportCalcModel> reportCalcModelList) {
        this.reportCalcModelList = reportCalcModelList;
    }

    public ReportCalcModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(ReportCalcModel templateModel) {
        this.templateModel = templateModel;
    }
}
