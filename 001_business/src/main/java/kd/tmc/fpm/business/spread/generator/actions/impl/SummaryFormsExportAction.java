/*
 * Adds the information header for an exported analysis table. Seven fixed labels go in row 0 with
 * their values in row 1: system, plan subjects, currencies, plan amount version, exchange rate
 * table, rate date and amount unit. Company and settlement method columns are added only when the
 * fund plan system has those dimensions. Member names are loaded from fpm_member, and the rate
 * table from bd_exratetable, using the ids held in the AnalysisHeader. Every calc model then has
 * its cells shifted three rows down, and both header rows are appended to its formula structure
 * list after the shift so they stay at rows 0 and 1.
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
 * @Description 分析表导出时，附加信息行数据处理
 *
 * */
public class SummaryFormsExportAction implements IReportDataProcessAction {

    /**
     * Supplies the ids, plan version, rate settings and amount unit shown as header values.
     */
    private AnalysisHeader headerInfo;
    /**
     * Gives the name for the first value cell and the dimension list checked by seekDim.
     */
    private FundPlanSystem system;

    public SummaryFormsExportAction(AnalysisHeader headerInfo, FundPlanSystem system) {
        this.headerInfo = headerInfo;
        this.system = system;
    }

    /**
     * The label order must match the order in which execute appends values. The list's size, 7, is
     * also the first column index used by the optional company and settlement columns.
     */
    private static List<String> extraHeaders = new ArrayList<String>(){{
        add(ResManager.loadKDString("体系", "SummaryFormsExportAction_0", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀
        add(ResManager.loadKDString("计划科目", "SummaryFormsExportAction_1", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀
        add(ResManager.loadKDString("币别", "SummaryFormsExportAction_2", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀
        add(ResManager.loadKDString("计划额度版本", "SummaryFormsExportAction_3", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀
        add(ResManager.loadKDString("汇率表", "SummaryFormsExportAction_4", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀
        add(ResManager.loadKDString("汇率日期", "SummaryFormsExportAction_5", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀
        add(ResManager.loadKDString("金额单位", "SummaryFormsExportAction_6", "tmc-fpm-business", new Object[0]));//导出分析表时附加行前缀

    }};

    @Override
    public void execute(ReportModel reportModel) {
        // One TEXT value type with no value is shared by every header cell.
        ReportValueType textType = getValType(ReportCellType.TEXT, null);
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(extraHeaders.size());
        for (int i = 0; i < extraHeaders.size(); ++i) {
            headerDescCalcVals.add(createCalcVal(extraHeaders.get(i), textType, 0, i, false));
        }

        // Values start at row 1, column 0. col++ after each value keeps it under the label built
        // from the same index.
        int row = 1;
        int col = 0;

        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(extraHeaders.size());

        //体系
        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), textType, row, col ++, true);
        headerValCalcVals.add(systemCalcVal);

        //计划科目
        List<Long> acctIds = headerInfo.getSubjects();
        String acctInfoStr = "-";
        // Each id-list value defaults to '-'. Otherwise the names of the loaded members, skipping
        // nulls, are joined with commas.
        if (EmptyUtil.isNoEmpty(acctIds)) {
            DynamicObject[] accounts = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{
                    new QFilter("id", "in", acctIds)
            });
            acctInfoStr = Arrays.stream(accounts).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal acctInfoCalcVal = createCalcVal(acctInfoStr, textType, row, col ++, true);
        headerValCalcVals.add(acctInfoCalcVal);

        //币别
        List<Long> currencyIds = headerInfo.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            DynamicObject[] currencys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{
                    new QFilter("id", "in", currencyIds)
            });
            currencyStr = Arrays.stream(currencys).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, textType, row, col ++, true);
        headerValCalcVals.add(currencyCalcVal);

        // 计划额度版本
        String plannversion = headerInfo.getPlannversion().replaceAll(",","");
        // Commas are removed from the stored version string, and the result is mapped to its
        // display name through PlanAmtVersionEnum.
        ReportCalcVal planVerCalcVal = createCalcVal(PlanAmtVersionEnum.getNameByVal(plannversion), textType, row, col ++, true);
        headerValCalcVals.add(planVerCalcVal);

        //汇率表
        Long exchangeRateTableId = headerInfo.getExchangeRateTableId();
        String exchangeRateTableStr = "-";
        // The rate table shows '-' both when no id is set and when no bd_exratetable row matches
        // the id.
        if (EmptyUtil.isNoEmpty(exchangeRateTableId)) {
            DynamicObject exchangeRateTable = TmcDataServiceHelper.loadSingle("bd_exratetable", "id,name,number", new QFilter[]{
                    new QFilter("id", "=", exchangeRateTableId)
            });
            exchangeRateTableStr = Optional.ofNullable(exchangeRateTable).map(o -> o.getString("name")).orElseGet(() -> "-");
        }
        ReportCalcVal exchangeRateTableCalcVal = createCalcVal(exchangeRateTableStr, textType, row, col ++, true);
        headerValCalcVals.add(exchangeRateTableCalcVal);

        //汇率日期
        Date exchangeRateDate = headerInfo.getExchangeRateDate();
        // A missing rate date shows '-'; otherwise the date is formatted as yyyy-MM-dd.
        String exchangeRateDateStr = Optional.ofNullable(exchangeRateDate).map(o -> DateUtils.formatString(o, "yyyy-MM-dd")).orElseGet(() -> "-");
        ReportCalcVal exchangeRateDateCalcVal = createCalcVal(exchangeRateDateStr, textType, row, col ++, true);
        headerValCalcVals.add(exchangeRateDateCalcVal);

        //金额单位
        AmountUnit amountUnit = headerInfo.getAmountUnit();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit.getName(), textType, row, col ++, true);
        headerValCalcVals.add(amountUnitCalcVal);



        //如果存在组织维度，则添加组织维度数据，否则不添加
        boolean companyDimExist = seekDim(DimensionType.COMPANY);
        // An optional column takes the next free index on both rows: the label at
        // headerDescCalcVals.size() and the value at col, and these two stay equal. With both
        // dimensions present, company is column 7 and settlement is column 8; with settlement
        // only, settlement takes column 7.
        if (companyDimExist) {
            String companyDesc = ResManager.loadKDString("公司", "SummaryFormsExportAction_7", "tmc-fpm-business", new Object[0]);//导出分析表时附加行前缀
            headerDescCalcVals.add(createCalcVal(companyDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> companyIds = headerInfo.getCompany();
            String companyStr = "-";
            if (EmptyUtil.isNoEmpty(companyIds)) {
                DynamicObject[] companys = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{
                        new QFilter("id", "in", companyIds)
                });
                companyStr = Arrays.stream(companys).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
            }
            ReportCalcVal companyCalcVal = createCalcVal(companyStr, textType, row, col ++, true);
            headerValCalcVals.add(companyCalcVal);
        }

        //如果存在结算方式维度，则添加结算方式维度数据，否则不添加
        boolean settlementDimExist = seekDim(DimensionType.SETTLEMENT_TYPE);
        // Follows the same pattern as the company column and is placed after it when both exist.
        if (settlementDimExist) {
            String settlementDesc = ResManager.loadKDString("结算方式", "SummaryFormsExportAction_8", "tmc-fpm-business", new Object[0]);//导出分析表时附加行前缀
            headerDescCalcVals.add(createCalcVal(settlementDesc, textType, 0, headerDescCalcVals.size(), false));
            List<Long> settlementIds = headerInfo.getSettlementMethod();
            String settlementStr = "-";
            if (EmptyUtil.isNoEmpty(settlementIds)) {
                DynamicObject[] settlements = TmcDataServiceHelper.load("fpm_member", "id,name,number", new QFilter[]{
                        new QFilter("id", "in", settlementIds)
                });
                settlementStr = Arrays.stream(settlements).filter(Objects::nonNull).map(o -> o.getString("name")).collect(Collectors.joining(","));
            }
            ReportCalcVal settlementCalcVal = createCalcVal(settlementStr, textType, row, col ++, true);
            headerValCalcVals.add(settlementCalcVal);
        }

        List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
        // No page dimension cells or tree leaves are touched here, and every model receives the
        // same header cell instances.
        for (ReportCalcModel reportCalcModel : reportCalcModelList) {
            //将公式结构行偏移并设置表头信息
            List<ReportCalcVal> extValList = reportCalcModel.getExtValList();
            if (EmptyUtil.isEmpty(extValList)) {
                extValList = new ArrayList<>(10);
            }
            // The shift runs before the header rows are added. A formula cell at row 0 moves to
            // row 3, while the labels keep row 0 and the values keep row 1.
            extValList.forEach(o -> o.setRow(o.getRow() + 3));
            extValList.addAll(headerDescCalcVals);
            // Both header rows go into the formula structure list; the data cell list is only
            // shifted.
            extValList.addAll(headerValCalcVals);
            reportCalcModel.setExtValList(extValList);

            //将数据单元行偏移
            List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
            dataValList.forEach(o -> o.setRow(o.getRow() + 3));

            //将维度值行偏移
            List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
            rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
            colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
            // The row offset is raised by the same 3 rows as the cells.
            reportCalcModel.setRowOffset(reportCalcModel.getRowOffset() + 3);
        }
    }

    /**
     * Builds a 1x1 cell that is not a summary, remark or data cell, showing value.toString(), or
     * '-' for null. Unlike the summary plan export, no display type is set here.
     */
    private ReportCalcVal createCalcVal(Object value, ReportValueType type,
                                        int row, int col, boolean isEnable) {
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

    private ReportValueType getValType(ReportCellType cellType, Object val){
        ReportValueType valType = new ReportValueType();
        valType.setValue(val);
        valType.setReportCellType(cellType);
        return valType;
    }

    /**
     * 体系中是否含有该维度
     */
    private boolean seekDim(DimensionType dimType) {
        // Returns true when any non-null dimension in the system's list has the given type. This
        // decides whether the company or settlement column is added.
        Optional<Dimension> dimOp = system.getDimList().stream().filter(Objects::nonNull)
                .filter(dim -> dim.getDimType() == dimType).findAny();
        return dimOp.isPresent();
    }
}
