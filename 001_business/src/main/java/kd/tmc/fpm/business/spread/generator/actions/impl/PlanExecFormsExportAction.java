/*
 * Prepends a two-row block of query conditions to every calculation model of an exported
 * plan-execution report. execute builds the label cells for row 0 and the matching value cells for
 * row 1 from the analysis header and the fund plan system. Company and settlement-method columns
 * are added only when the system has those dimension types. It then pushes every existing
 * extension, data, row-dimension and column-dimension cell of each model down three rows, appends
 * the header cells to the extension list and raises the row offset by three, so row 2 stays blank.
 * The header cells are built once, and the same instances go into every model.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.enums.PlanAmtVersionEnum;

/**
 * 计划执行报表导出：在表头增加查询条件信息
 */
public class PlanExecFormsExportAction implements IReportDataProcessAction {

    /**
     * Resource project key passed to every ResManager.loadKDString call for the localized header
     * labels.
     */
    private static final String TMC_FPM_BUSINESS = "tmc-fpm-business";

    /**
     * Query conditions of the analysis, read in execute to fill the row-1 values.
     */
    private AnalysisHeader headerInfo;
    /**
     * Supplies the system name and the dimension list checked by seekDim; it must be set before
     * execute runs.
     */
    private FundPlanSystem system;

    public PlanExecFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system){
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * Six fixed labels in the same order as the six value cells execute always builds, so label i
     * and value i share column i; the list is filled once when the class is initialized, not on
     * each export.
     */
    private static List<String> extraHeaders = new ArrayList<String>(){{
        this.add(ResManager.loadKDString("体系","PlanExecFormsExportAction_0",TMC_FPM_BUSINESS,new Object[0]));
        this.add(ResManager.loadKDString("币别","PlanExecFormsExportAction_1",TMC_FPM_BUSINESS,new Object[0]));
        this.add(ResManager.loadKDString("计划额度版本","PlanExecFormsExportAction_2",TMC_FPM_BUSINESS,new Object[0]));
        this.add(ResManager.loadKDString("汇率表","PlanExecFormsExportAction_3",TMC_FPM_BUSINESS,new Object[0]));
        this.add(ResManager.loadKDString("汇率日期","PlanExecFormsExportAction_4",TMC_FPM_BUSINESS,new Object[0]));
        this.add(ResManager.loadKDString("金额单位","PlanExecFormsExportAction_5",TMC_FPM_BUSINESS,new Object[0]));
    }};

    @Override
    public void execute(ReportModel reportModel) {
        // One text value type instance is shared by every header cell built in this call.
        ReportValueType textType = this.getValType(ReportCellType.TEXT,null);
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        for(int i=0;i<extraHeaders.size();i++){
            // Labels go on row 0 and are disabled, unlike the value cells on row 1.
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i),textType,0,i,false));
        }

        // col is post-incremented for each value cell, so after the six fixed values it is 6,
        // which is also the next free label column used for the optional dimensions.
        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());

        ReportCalcVal systemCalcVal = createCalcVal(system.getName(),textType,row,col++,true);
        headerValCalcVals.add(systemCalcVal);

        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        // With no selected currency the cell shows "-"; otherwise the names of the fpm_member
        // records found are comma-joined, skipping null entries.
        if(EmptyUtil.isNoEmpty(currencyIds)) {
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr = Arrays.stream(currencys)
                    .filter(Objects::nonNull)
                    .map(o -> o.getString("name"))
                    .collect(Collectors.joining(","));
        }

        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr,textType,row,col++,true);
        headerValCalcVals.add(currencyCalcVal);

        // Commas are stripped from the stored version before the enum lookup maps it to a display
        // name; a null version would throw here.
        String plannversion = this.headerInfo.getPlannversion().replaceAll(",", "");
        ReportCalcVal planVerCalcVal = createCalcVal(PlanAmtVersionEnum.getNameByVal(plannversion),textType,row,col++,true);
        headerValCalcVals.add(planVerCalcVal);

        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // The table name falls back to "-" both when no id is set and when loadSingle finds no
        // record.
        if(EmptyUtil.isNoEmpty(exchangeRateTableId)){
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number", new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr,textType,row,col++,true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A missing date shows as "-", otherwise as yyyy-MM-dd.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate).map(o->DateUtils.formatString(o,"yyyy-MM-dd")).orElseGet(()->"-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr,textType,row,col++,true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // getAmountUnit must not return null here, since its name is read directly.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(),textType,row,col++,true);
        headerValCalcVals.add(amountUnitCalcVal);

        //表头增加维度信息
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        // The label column is the current label count and the value column is col, both 6 at this
        // point, so they line up; with both dimensions present, company takes column 6 and
        // settlement method column 7, and with settlement method alone it takes column 6.
        if(companyDimExist){
            String companyDesc = ResManager.loadKDString("公司","PlanExecFormsExportAction_6",TMC_FPM_BUSINESS,new Object[0]);
            headerDescCalcVals.add(createCalcVal(companyDesc,textType,0,headerDescCalcVals.size(),false));

            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            // Same lookup as for currencies: "-" when no company is selected, otherwise the
            // comma-joined member names.
            if(EmptyUtil.isNoEmpty(companyIds)){
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr = Arrays.stream(companys)
                        .filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr,textType,row,col++,true);
            headerValCalcVals.add(companyCalcVal);
        }
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        if(settlementDimExist){
            String settlementDesc = ResManager.loadKDString("结算方式","PlanExecFormsExportAction_7",TMC_FPM_BUSINESS,new Object[0]);
            headerDescCalcVals.add(createCalcVal(settlementDesc,textType,0,headerDescCalcVals.size(),false));

            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if(EmptyUtil.isNoEmpty(settlementIds)){
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr = Arrays.stream(settlements)
                        .filter(Objects::nonNull)
                        .map(o -> o.getString("name"))
                        .collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr,textType,row,col++,true);
            headerValCalcVals.add(settlementCalcVal);

        }

        //增加表头行
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Existing cells are shifted before the header cells are appended, so the new cells keep
        // rows 0 and 1 while everything else moves down by three.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A null or empty list is replaced by a new one, which setExtValList then stores on
            // the model.
            if(EmptyUtil.isEmpty(extValList)){
                extValList = new ArrayList<>(10);
            }
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            // The same cell objects are added to every model, so a later change to one header cell
            // shows in all models.
            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);

            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));

            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));

            // The offset is kept in step with the three-row shift applied to the cells above.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }
    }

    /**
     * Builds a single text cell with no summary, remark or data flag, spanning one row and one
     * column; the display text is value.toString(), or "-" for a null value.
     */
    private ReportCalcVal createCalcVal(Object value,ReportValueType type, int row, int col, boolean isEnable) {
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
        return calcVal;
    }

    /**
     * Wraps the cell type and an optional value; execute passes TEXT with a null value.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val){
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * True when any non-null dimension in the system's list has the given type; null entries are
     * skipped.
     */
    private boolean seekDim(DimensionType dimType){
        Optional<Dimension> dimOp = system.getDimList().stream().filter(Objects::nonNull).filter(dim -> dim.getDimType() == dimType).findAny();

        return dimOp.isPresent();
    }
}
