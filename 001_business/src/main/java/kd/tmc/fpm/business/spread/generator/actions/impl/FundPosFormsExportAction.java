/*
 * Adds a filter summary block above an exported fund position report. Row 0 holds localized labels
 * and row 1 holds the matching selections from the analysis header, with ids turned into names by
 * database loads and "-" where nothing was chosen. Company and settlement-method columns are added
 * only when the plan system has a dimension of that type. execute then moves every existing
 * extension, data, row-dimension and column-dimension cell of each calculation model down three
 * rows and raises its row offset by three. Finally it adds the header cells to the model's
 * extension values, so the block sits above the report body.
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
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 资金头寸报表导出：在报表上方插入筛选条件
 */
public class FundPosFormsExportAction implements IReportDataProcessAction {

    /**
     * Filter selections shown in the value row; execute reads every id list and both exchange-rate
     * fields from it.
     */
    private AnalysisHeader headerInfo;

    /**
     * Plan system whose name fills column 0 and whose dimension list decides, through seekDim,
     * whether the company and settlement columns appear.
     */
    private FundPlanSystem system;

    public FundPosFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * Seven fixed labels for columns 0 to 6. The initializer runs once when the class is loaded,
     * so every export reuses these strings. Their order must match the order in which execute
     * fills the value row.
     */
    private static List<String> extraHeaders = new ArrayList<String>() {{
        add(ResManager.loadKDString("体系", "FundPosFormsExportAction_0", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("编报主体", "FundPosFormsExportAction_1", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("币别", "FundPosFormsExportAction_2", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("头寸账户", "FundPosFormsExportAction_3", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("汇率表", "FundPosFormsExportAction_4", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("汇率日期", "FundPosFormsExportAction_5", "tmc-fpm-business", new Object[0]));
        add(ResManager.loadKDString("金额单位", "FundPosFormsExportAction_6", "tmc-fpm-business", new Object[0]));
    }};

    @Override
    public void execute(ReportModel reportModel) {
        // One TEXT value type instance is shared by every header cell built below.
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        for (int i = 0; i < extraHeaders.size(); i++) {
            // Labels go on row 0 with editing disabled, and the list index becomes the column.
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, 0, i, false));
        }
        //构建部分显示的筛选条件值
        int row = 1;
        // col advances after each value cell, so the value row lines up with the labels: system 0,
        // org 1, currency 2, position account 3, rate table 4, rate date 5, amount unit 6.
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());
        //体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);
        //主体
        List<Long> orgIds = headerInfo.getOrg();
        String mainBodyStr = "-";
        // A null or empty selection keeps "-". Otherwise the loaded member names are joined with
        // commas, so two members named A and B give "A,B". If no rows match, the joined text is
        // empty rather than "-".
        if (EmptyUtil.isNoEmpty(orgIds)) {
            DynamicObject[] members = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", orgIds)});
            mainBodyStr = Arrays.stream(members).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal mainBodyCalcVal = createCalcVal(mainBodyStr, textType, row, col++, true);
        headerValCalcVals.add(mainBodyCalcVal);
        //币别
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr = Arrays.stream(currencys).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);
        //头寸账户
        List<Long> fundPosAcctIds = headerInfo.getFundPositionAcctIds();
        String fundPosAcctStr = "-";
        if (EmptyUtil.isNoEmpty(fundPosAcctIds)) {
            // Position accounts are loaded from the bank account entity instead of fpm_member, but
            // the same joining rule applies.
            DynamicObject[] fundPosAccts = TmcDataServiceHelper.load("bd_accountbanks", "id,name,number", new QFilter[]{new QFilter("id", "in", fundPosAcctIds)});
            fundPosAcctStr = Arrays.stream(fundPosAccts).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal fundPosAcctCalcVal = createCalcVal(fundPosAcctStr, textType, row, col++, true);
        headerValCalcVals.add(fundPosAcctCalcVal);
        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // loadSingle may find no row, in which case the name falls back to "-" as well.
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number", new QFilter[]{new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);
        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // The date needs no lookup; a null date yields "-".
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate).map(o -> DateUtils.formatString(o,"yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);
        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);
        //公司
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        if (companyDimExist) {
            String companyDesc = ResManager.loadKDString("公司", "FundPosFormsExportAction_7", "tmc-fpm-business", new Object[0]);
            // The label column is the current label count, which equals col at this point, so the
            // label and value both land in column 7.
            headerDescCalcVals.add(createCalcVal(companyDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)) {
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr = Arrays.stream(companys).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }
        //结算方式
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        if (settlementDimExist) {
            String settlementDesc = ResManager.loadKDString("结算方式", "FundPosFormsExportAction_8", "tmc-fpm-business", new Object[0]);
            // Settlement goes to column 8 when company was added and to column 7 otherwise; unlike
            // the other labels, this one is created enabled.
            headerDescCalcVals.add(createCalcVal(settlementDesc, textType, 0, headerDescCalcVals.size(), true));
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)) {
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr = Arrays.stream(settlements).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }
        // 把所有值向下移3行
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // Every calculation model receives the same header cell objects in its extension list.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            // 扩展值
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A missing extension list is replaced by a new one and written back, so models that
            // had no extension values still get the header cells.
            if (EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }
            // Existing cells are shifted before the header cells are appended, so the header stays
            // on rows 0 and 1. A shift of three leaves row 2 empty between the block and what was
            // row 0, now row 3.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(headerDescCalcVals);
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);
            //数据值
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Data, row-dimension and column-dimension cells and the row offset all move by the
            // same three rows, so they stay aligned with the shifted extension cells.
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));
            //行维
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            //列维
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            //行偏移
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }
    }


    /**
     * 创建单元格对象
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type, int row, int col, boolean isEnable) {
        // All header cells are single-span, non-summary, non-remark, non-data cells; only row,
        // column, value, enable flag and type vary.
        ReportCalcVal calcVal = new ReportCalcVal();
        calcVal.setRow(row);
        calcVal.setCol(col);
        calcVal.setValue(value);
        calcVal.setEnable(isEnable);
        calcVal.setSummary(false);
        calcVal.setRemarkCell(false);
        calcVal.setDataCell(false);
        calcVal.setValueType(type);
        // A null value is shown as "-", and the text is trimmed before StringHelper.subString
        // receives it with 30000 and the ";" and "," separators. The raw value is stored
        // unchanged.
        String displayVal = Optional.ofNullable(value).map(Object::toString).orElse("-").trim();
        calcVal.setDisplayVal(StringHelper.subString(displayVal, 30000, ";", ","));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        return calcVal;
    }

    /**
     * Builds a value type that carries only the cell type and an optional value; execute passes
     * null for the value.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * True when any non-null dimension of the plan system has the given type; null entries in the
     * list are skipped.
     */
    private boolean seekDim(DimensionType dimType) {
        Optional<Dimension> dimOp = system.getDimList().stream().filter(Objects::nonNull).filter(dim -> dim.getDimType() == dimType).findAny();
        return dimOp.isPresent();
    }
}
