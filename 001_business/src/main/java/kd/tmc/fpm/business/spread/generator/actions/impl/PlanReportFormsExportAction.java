/*
 * Prepends a two-row block of report basics to every calculation model of an exported plan report.
 * execute reads the report name, template type, first company and period members, informant,
 * amount unit, process and report status and the template's metric members, giving eight label
 * cells on row 0 and eight value cells on row 1. For each model it adds that model's page
 * dimensions as further label and value pairs, shifts all existing cells three rows down, appends
 * the labels to the extension list and the values to the data list, and raises the row offset by
 * three. The report passed in must be a Report.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

/**
 * 编报报表导出：在表头增加报表基本信息
 */
public class PlanReportFormsExportAction implements IReportDataProcessAction {

    /**
     * Resource project key used for all localized labels in this class.
     */
    private static final String TMC_FPM_BUSINESS = "tmc-fpm-business";

    /**
     * Declared as ReportDataSource but cast to Report in execute, so any other implementation
     * fails there with a ClassCastException.
     */
    protected ReportDataSource report;
    protected FundPlanSystem system;

    /**
     * Eight labels ordered like the eight value cells execute builds, so label i and value i share
     * column i.
     */
    private static final String[] extraHeader = {
            ResManager.loadKDString("报表名称","PlanReportFormsExportAction_0",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("报表类型","PlanReportFormsExportAction_1",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("编报主体","PlanReportFormsExportAction_2",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("编报期间","PlanReportFormsExportAction_3",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("填报人","PlanReportFormsExportAction_4",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("金额单位","PlanReportFormsExportAction_5",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("状态","PlanReportFormsExportAction_6",TMC_FPM_BUSINESS,new Object[0]),
            ResManager.loadKDString("分析指标","PlanReportFormsExportAction_7",TMC_FPM_BUSINESS,new Object[0])};


    public PlanReportFormsExportAction(FundPlanSystem system,ReportDataSource report ){
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // When EmptyUtil reports the model empty, nothing is changed.
        if(EmptyUtil.isEmpty(reportModel)){
            return;
        }

        Report rep = (Report) report;
        ReportTemplate template = rep.getTemplate();
        ReportValueType valType = this.getValType(ReportCellType.TEXT,null);

        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeader.length);
        for(int i=0;i<extraHeader.length;i++){
            headerDescCalcVals.add(createCalcVal(extraHeader[i],valType,0,i,false));
        }

        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeader.length);

        //报表名称
        ReportCalcVal reportNameCalcVal = createCalcVal(rep.getName(),valType,row,col++,true);
        headerValCalcVals.add(reportNameCalcVal);

        //报表类型
        boolean mainTable = template.isMainTable();
        String reportTypeStr = mainTable?
                ResManager.loadKDString("主表","PlanReportFormsExportAction_8",TMC_FPM_BUSINESS,new Object[0]) :
                ResManager.loadKDString("子表","PlanReportFormsExportAction_9",TMC_FPM_BUSINESS,new Object[0]);
        ReportCalcVal reportTypeCalcVal = createCalcVal(reportTypeStr,valType,row,col++,true);
        headerValCalcVals.add(reportTypeCalcVal);

        //编报主体
        List<OrgMember> companyMemberLst = rep.getCompanyMemberList();
        String mainBody = "-";
        // Only the first company member is shown; an empty list shows "-".
        if(EmptyUtil.isNoEmpty(companyMemberLst)) {
            mainBody = companyMemberLst.get(0).getName();
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody,valType,row,col++,true);
        headerValCalcVals.add(mainBodyCalcVal);

        //编报期间
        List<PeriodMember> periodMemberLst = rep.getPeriodMemberList();
        String periodStr = "-";
        if(EmptyUtil.isNoEmpty(periodMemberLst)){
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr,valType,row,col++,true);
        headerValCalcVals.add(periodCalcVal);

        //填报人
        String informant = rep.getInformanStr();
        ReportCalcVal informantCalcVal = createCalcVal(informant,valType,row,col++,true);
        headerValCalcVals.add(informantCalcVal);

        //金额单位
        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit,valType,row,col++,true);
        headerValCalcVals.add(amountUnitCalcVal);

        //状态
        String status = String.format("%s/%s", rep.getProcessStatus().getName(), rep.getReportStatus().getName());
        ReportCalcVal statusCalcVal = createCalcVal(status,valType,row,col++,true);
        headerValCalcVals.add(statusCalcVal);

        //分析指标
        List<Long> metricMemberIds = template.getMetricTplDim().getMemberScope();
        DynamicObject[] metricMembers = TmcDataServiceHelper.load("fpm_member","name",
                new QFilter[]{new QFilter("id", "in", metricMemberIds)});
        List<String> metricMemberNames = Arrays.stream(metricMembers).map(c -> c.getString("name")).collect(Collectors.toList());
        ReportCalcVal metricMemberVal = createCalcVal(String.join(",",metricMemberNames),valType,row,col++,true);
        headerValCalcVals.add(metricMemberVal);

        //增加表头行
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            //表头维度添加
            List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
            List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);
            List<ReportCalcVal> pageDims = reportCalcModel.getPageDimValList();
            if(EmptyUtil.isNoEmpty(pageDims)) {
                // Page dimensions continue after the base columns: with eight base values and two
                // page dimensions they take columns 8 and 9 on both rows, the label holding the
                // dimension name and the value its display text.
                int inx = headerValCalcVals.size();
                for(ReportCalcVal pageDim : pageDims){
                    tempHeaderDescCalcValLst.add(createCalcVal(pageDim.getDimensionName(),valType,0,inx,false));
                    tempHeaderValCalcValLst.add(createCalcVal(pageDim.getDisplayVal(),valType,1,inx++,true));
                }
            }

            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            if(EmptyUtil.isEmpty(extValList)){
                extValList = new ArrayList<>(10);
            }
            // The shift happens before the new label cells are appended, so they stay on row 0.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(tempHeaderDescCalcValLst);
            reportCalcModel.setExtValList(extValList);

            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));
            // Unlike the labels, values go into the data list, after that list has been shifted,
            // so they stay on row 1.
            dataValList.addAll(tempHeaderValCalcValLst);

            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));

            // The offset is kept in step with the three-row shift, leaving row 2 empty between the
            // header block and the shifted content.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }
    }

    /**
     * Builds a single text cell with no summary, remark or data flag and a one-by-one span, shows
     * "-" for a null value and sets a fixed display type.
     */
    private ReportCalcVal createCalcVal(Object value,ReportValueType type,int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);

        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));

        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }

    /**
     * Wraps a cell type and an optional value; execute uses TEXT with no value.
     */
    private ReportValueType getValType(ReportCellType cellType,Object val){
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }
}
