/*
 * Adds a two-row description block to the top of every table in a report model. Row 0 holds labels
 * and row 1 holds the matching values for the plan system, analysis template, currencies,
 * exchange-rate table, exchange-rate date and amount unit. A company column and a
 * settlement-method column are added only when the system's dimensions include those types.
 * execute builds both rows as lists of text cells through createCalcVal, looking up names by id.
 * It then moves every existing cell of each ReportCalcModel down three rows and appends the same
 * header cell objects to each model's extra-value list, while seekDim decides whether the optional
 * columns are added.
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

/**
 * 综合查询-报表
 * 在各个表格的表头上面增加：体系、统计分析模板、币别、汇率表、汇率日期、金额单位，以及公司、结算方式（体系中存在时）
 */
public class SynthesisReportFormsExportAction implements IReportDataProcessAction {
    /**
     * Supplies the ids and settings read for the value row: the template, currencies,
     * exchange-rate table and date, amount unit, companies and settlement methods.
     */
    private AnalysisHeader headerInfo;

    /**
     * Gives the name shown in the first value cell and the dimension list that seekDim scans.
     */
    private FundPlanSystem system;

    public SynthesisReportFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * Labels for the six fixed columns, in column order. This order must match the order in which
     * execute adds value cells, because the label row and the value row use the same column
     * indexes. The list is static, so every instance shares it.
     */
    private static List<String> extraHeaders = new ArrayList<String>() {
        {
            add(ResManager.loadKDString("体系", "SynthesisReportFormsExportAction_0", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("统计分析模板", "SynthesisReportFormsExportAction_1", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("币别", "SynthesisReportFormsExportAction_2", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率表", "SynthesisReportFormsExportAction_3", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("汇率日期", "SynthesisReportFormsExportAction_4", "tmc-fpm-business", new Object[0]));
            add(ResManager.loadKDString("金额单位", "SynthesisReportFormsExportAction_5", "tmc-fpm-business", new Object[0]));
        }
    };


    @Override
    public void execute(ReportModel reportModel) {
        // One text value type is shared by every header cell built below, and its value stays
        // null.
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        //构造描述行
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        // Label cells sit on row 0 at columns 0 to 5 and are created disabled, unlike the value
        // cells on row 1.
        for (int i = 0; i < extraHeaders.size(); i++) {
            // 填充描述头
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, 0, i, false));
        }

        // 添加值行
        int row = 1;
        // col advances by one for each value cell, so each value stays under its label; after the
        // six fixed cells it is 6, the next free column.
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());

        //系统
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);

        //统计分析模板
        Long analysisTemplateId = headerInfo.getAnalysisTemplateId();
        // Loads the analysis template by id; the cell shows its number rather than its name.
        DynamicObject template = TmcDataServiceHelper.loadSingle("fpm_template", "id,name,number",
                new QFilter[]{new QFilter("id", "=", analysisTemplateId)});
        ReportCalcVal planVerCalcVal = createCalcVal(template.getString("number"), textType, row, col++, true);
        headerValCalcVals.add(planVerCalcVal);

        /* 币别 */
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        // With no currency ids the cell shows "-". Otherwise the names of the fpm_member records
        // found are joined with commas, so two ids give "nameA,nameB", and null entries in the
        // loaded array are dropped.
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                    new QFilter[]{new QFilter("id", "in", currencyIds)});
            currencyStr = Arrays.stream(currencys).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);

        /* 汇率表 */
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // The cell stays "-" when no table id is set or when the id loads no record.
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number", new QFilter[] {new QFilter("id", "=", exchangeRateTableId)});
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        /* 汇率日期 */
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A null date shows as "-"; otherwise only the day is kept, in yyyy-MM-dd form.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate).map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        /* 金额单位 */
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        // The amount unit is shown by its enum name, with no "-" fallback.
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        /* 公司（如果体系中存在公司时） */
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        // Optional columns take the next free index on both rows. The label uses the current size
        // of the label list and the value uses col, and the two are equal here: for example, both
        // are 6 when only one optional column exists, or 6 and then 7 when both exist.
        if (companyDimExist) {
            // 填充头-公司
            String companyDesc = ResManager.loadKDString("公司", "SynthesisReportFormsExportAction_6", "tmc-fpm-business", new Object[0]);
            headerDescCalcVals.add(createCalcVal(companyDesc, textType, 0, headerDescCalcVals.size(), false));
            // 填充值-公司
            List<Long> companyIds = headerInfo.getCompany();
            // Company names come from fpm_member in the same way as currencies: comma-joined, with
            // "-" when no company ids are set.
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)) {
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                        new QFilter[]{new QFilter("id", "in", companyIds)});
                companyStr = Arrays.stream(companys).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col++, true);
            headerValCalcVals.add(companyCalcVal);
        }
        /* 结算方式（如果体系中存在结算方式时） */
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        // Follows the same pattern as the company column; this column lands at index 7 when
        // company was added, otherwise at 6.
        if (settlementDimExist) {
            // 填充头-结算方式
            String settlementDesc = ResManager.loadKDString("结算方式", "SynthesisReportFormsExportAction_7", "tmc-fpm-business", new Object[0]);
            headerDescCalcVals.add(createCalcVal(settlementDesc, textType, 0, headerDescCalcVals.size(), false));
            // 填充值-结算方式
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)) {
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number",
                        new QFilter[]{new QFilter("id", "in", settlementIds)});
                settlementStr = Arrays.stream(settlements).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        // 添加描述头和值头
        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // The header lists built above are added to every model, so all tables share the same
        // header cell objects.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            // A model without extra values gets a new list, which is stored back through
            // setExtValList below.
            if(EmptyUtil.isEmpty(extValList)){
                extValList = new ArrayList<>(10);
            }
            // 所有值都向下偏移3行
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            // 添加描述头和值头
            extValList.addAll(headerDescCalcVals);
            // The header cells are appended after the shift, so they keep rows 0 and 1. Because
            // content moves down three rows, row 2 is left empty as a gap; for example, a cell
            // formerly on row 0 lands on row 3.
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);
            // 所有值都向下偏移3行
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            // Data, row-dimension and column-dimension cells move by the same three rows as the
            // extra cells, so the table stays aligned under the header.
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            // 所有值都向下偏移3行
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }

    }

    /**
     * Builds a cell spanning one row and one column that is not a summary, remark or data cell.
     * The display text is value.toString(), or "-" when value is null, and isEnable is false for
     * labels and true for values.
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
        calcVal.setDisplayVal(Optional.ofNullable(value).map(Object::toString).orElseGet(() -> "-"));
        calcVal.setRowSpan(1);
        calcVal.setColSpan(1);
        return calcVal;
    }

    /**
     * Pairs a cell type with a value; execute passes null because header cells carry their text in
     * the cell itself.
     */
    private ReportValueType getValType(ReportCellType cellType, Object val) {
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * 体系中是否存在某个 维度
     */
    private boolean seekDim(DimensionType dimType) {
        // Null entries in the dimension list are skipped, and one match is enough, so repeated
        // dimensions of the same type change nothing.
        Optional<Dimension> dimOp = system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType)
                .findAny();
        return dimOp.isPresent();
    }
}
