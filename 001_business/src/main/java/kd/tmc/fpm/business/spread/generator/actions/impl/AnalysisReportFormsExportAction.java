/*
 * Adds a two-row descriptive header to an exported analysis report and pushes the report's
 * existing cells down to make room for it. execute builds one list of label cells for row 0 and a
 * matching list of value cells for row 1. The values come from the report, the fund plan system
 * and the analysis header, with selected member ids turned into names through fpm_member queries.
 * Company and settlement columns are appended to both rows only when the system defines those
 * dimension types, which keeps labels and values aligned by column. Each ReportCalcModel then has
 * its ext, data, row-dimension and column-dimension cells and its row offset moved down three
 * rows, and receives the header cells.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

public class AnalysisReportFormsExportAction implements IReportDataProcessAction {


    /**
     * Supplies the selected org, currency, subject, company and settlement ids and the offset
     * state shown in the value row.
     */
    private AnalysisHeader header;
    /**
     * Gives the system name for the value row and the dimension list that seekDim searches.
     */
    private FundPlanSystem system;
    /**
     * Must be a Report at run time, since execute casts it to one.
     */
    protected ReportDataSource report;

    /**
     * Labels for columns 0 to 7 of row 0, resolved once when the class is loaded; their order must
     * match the order in which execute appends value cells, because those are placed by an
     * incrementing column counter.
     */
    private static final String[] extraHeader = new String[] {ResManager.loadKDString("报表名称","AnalysisReportFormsExportAction_0","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("报表类型","AnalysisReportFormsExportAction_1","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("体系","AnalysisReportFormsExportAction_2","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("编报主体","AnalysisReportFormsExportAction_3","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("币别","AnalysisReportFormsExportAction_4","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("期间","AnalysisReportFormsExportAction_5","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("计划科目","AnalysisReportFormsExportAction_6","tmc-fpm-business",new Object[0]),
            ResManager.loadKDString("抵消状态","AnalysisReportFormsExportAction_7","tmc-fpm-business",new Object[0])};

    public AnalysisReportFormsExportAction(AnalysisHeader header, FundPlanSystem system,ReportDataSource report) {
        this.header = header;
        this.system = system;
        this.report = report;
    }

    /**
     * An empty model is left untouched; otherwise header rows 0 and 1 are written, and the
     * three-row shift leaves row 2 empty between the header and the report body.
     */
    @Override
    public void execute(ReportModel reportModel) {
        if (EmptyUtil.isEmpty(reportModel)){
            return;
        }
        // Throws ClassCastException if the data source given to the constructor is not a Report.
        Report rep =(Report)report;
        rep.getTemplate();

        // 抽取表头

        ReportValueType valType  = getValType(ReportCellType.TEXT, null);
        // Label cells sit in row 0, one per fixed label, and are created disabled, while the value
        // cells in row 1 are enabled.
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeader.length);
        for (int i = 0; i < extraHeader.length; i++) {
            headerDescCalcVals.add(createCalcVal(extraHeader[i], valType, 0, i ,false));
        }
        // col advances once per value cell, so after the eight fixed values it is 8 and the
        // optional company and settlement values land in columns 8 and 9, the same columns their
        // labels get from headerDescCalcVals.size().
        int row = 1;
        int col = 0;

        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeader.length);
        ReportCalcVal reportNameCalcVal = createCalcVal(rep.getName(), valType, row, col++ ,true);
        headerValCalcVals.add(reportNameCalcVal);

        ReportCalcVal reportTypeCalcVal = createCalcVal(ResManager.loadKDString("统计表","AnalysisReportFormsExportAction_12","tmc-fpm-business",new Object[0]), valType, row, col++ ,true);
        headerValCalcVals.add(reportTypeCalcVal);

        ReportCalcVal systemCalcVal = createCalcVal(this.system.getName(), valType, row, col++ ,true);
        headerValCalcVals.add(systemCalcVal);

        List<OrgMember> companyMemberLst = rep.getCompanyMemberList();
        String mainBody = "-";
        // The reporting entity defaults to the first company member's name and is replaced by a
        // member whose id equals the first org id in the header. If several members match, the
        // last one wins; with no members it stays "-".
        Long orgId = EmptyUtil.isNoEmpty(this.header.getOrg())?this.header.getOrg().get(0):null;
        if (EmptyUtil.isNoEmpty(companyMemberLst)){
            mainBody = companyMemberLst.get(0).getName();
            for (OrgMember org : companyMemberLst) {
                if (orgId != null) {
                    if (orgId.equals(org.getId())) {
                        mainBody = org.getName();
                    }
                }
            }
        }

        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBody, valType, row, col++ ,true);
        headerValCalcVals.add(mainBodyCalcVal);

        List<Long> currencyIds = this.header.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)){
            // Selected currencies are loaded by id and their names joined with commas in the order
            // load returns them, e.g. two ids give "nameA,nameB"; with no ids the cell shows "-".
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member",
                    "id,name,number", new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr = Arrays.stream(currencys).filter(Objects::nonNull).map(o->o.getString("name")).collect(Collectors.joining(","));
        }

        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, valType, row, col++ ,true);
        headerValCalcVals.add(currencyCalcVal);


        List<PeriodMember> periodMemberLst = rep.getPeriodMemberList();
        String periodStr = "-";
        if (EmptyUtil.isNoEmpty(periodMemberLst)){
            // Only the first period member is shown, even when the report has several.
            periodStr = periodMemberLst.get(0).getName();
        }

        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++ ,true);
        headerValCalcVals.add(periodCalcVal);


        List<Long> subjects = this.header.getSubjects();
        String subjectsStr = "-";
        if (EmptyUtil.isNoEmpty(subjects)){
            // Subjects are resolved to a comma-joined name list the same way as currencies.
            DynamicObject[] subjectObjs = TmcDataServiceHelper.load("fpm_member",
                    "id,name,number", new QFilter[]{new QFilter("id", "in", subjects)});
            subjectsStr = Arrays.stream(subjectObjs).filter(Objects::nonNull).map(o->o.getString("name")).collect(Collectors.joining(","));
        }

        ReportCalcVal subjectsCalcVal = createCalcVal(subjectsStr, valType, row, col++ ,true);
        headerValCalcVals.add(subjectsCalcVal);


        String innerOffset = this.header.getInternalOffsetState();
        // Only the state "2" is labelled as after offset; any other value, including null, is
        // labelled as before offset.
        String innerOffsetName = "2".equals(innerOffset)? ResManager.loadKDString("抵消后","AnalysisReportFormsExportAction_13","tmc-fpm-business",new Object[0]): ResManager.loadKDString("抵消前","AnalysisReportFormsExportAction_14","tmc-fpm-business",new Object[0]);


        ReportCalcVal innerOffsetCalcVal = createCalcVal(innerOffsetName, valType, row, col++ ,true);
        headerValCalcVals.add(innerOffsetCalcVal);

        // The company column exists only if the system has a COMPANY dimension; its label is
        // placed at the current end of row 0, so it stays in step with col.
        boolean companyDimExist = seekDim(DimensionType.COMPANY);

        if (companyDimExist){
            String companyDesc = ResManager.loadKDString("公司","AnalysisReportFormsExportAction_15","tmc-fpm-business",new Object[0]);
            headerDescCalcVals.add(createCalcVal(companyDesc, valType, 0, headerDescCalcVals.size() ,false));
            List<Long> companyIds = this.header.getCompany();

            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)){
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member",
                        "id,name,number", new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr = Arrays.stream(companys).filter(Objects::nonNull).map(o->o.getString("name")).collect(Collectors.joining(","));
            }

            ReportCalcVal companyCalcVal = createCalcVal(companyStr, valType, row, col++ ,true);
            headerValCalcVals.add(companyCalcVal);
        }


        // Settlement follows company, e.g. in column 9 when the company column exists and column 8
        // when it does not.
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);

        if (settlementDimExist){
            String settlementDesc = ResManager.loadKDString("结算方式","AnalysisReportFormsExportAction_16","tmc-fpm-business",new Object[0]);
            headerDescCalcVals.add(createCalcVal(settlementDesc, valType, 0, headerDescCalcVals.size() ,false));
            List<Long> settlementIds = this.header.getSettlementMethod();

            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)){
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member",
                        "id,name,number", new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr = Arrays.stream(settlements).filter(Objects::nonNull).map(o->o.getString("name")).collect(Collectors.joining(","));
            }

            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, valType, row, col++ ,true);
            headerValCalcVals.add(settlementCalcVal);
        }

         // Existing cells are shifted before the header cells are added, so the header keeps rows
         // 0 and 1. The same header cell objects go into every model, so a later change to one
         // affects all models.
         List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            if (EmptyUtil.isEmpty(extValList)){
                // A null or empty ext list is replaced by a new list so the header can still be
                // attached.
                extValList = new ArrayList<>(10);
            }
            extValList.forEach(o->o.setRow(o.getRow()+3));

            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);

            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(o->o.setRow(o.getRow()+3));

            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o->o.setRow(o.getRow()+3));

            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o->o.setRow(o.getRow()+3));

            // Keeps the model's row offset in step with the three-row shift applied to its cells.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset()+3);

        }


    }



    /**
     * Builds a single-span, non-summary, non-data, non-remark cell; the display text is the
     * value's toString, or "-" when the value is null.
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(()-> "-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        calcVal.setDisplayType(DisplayTypeEnum.NORMAR);
        return calcVal;
    }


    /**
     * execute makes one TEXT instance with a null value and shares it across all header cells.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val){
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);

        return valType;
    }

    /**
     * True if any non-null dimension of the system has the given type; the system's dimension list
     * must not be null.
     */
    private boolean seekDim(DimensionType dimType){
        Optional<Dimension> dimOp = this.system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType).findAny();

        return dimOp.isPresent();
    }
}
