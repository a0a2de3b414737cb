/*
 * Fills the cells of a detail-style report calculation model from report data. transfer first
 * wraps every data item with a random key and its non-virtual dimension info and builds a query
 * index over them for remark lookups. It then keeps the data on the current page, groups it by
 * row, and walks each non-summary row of cells. Dimension and remark cells are handled before
 * amount cells. Amount cells get plan, actual, balance or metric values. Dimension cells copy
 * values from the row's first data, and remark cells go through dealRemarkCell and
 * findAuxiliaryValue. Finally bdDisplayValHandle turns base-data ids into display text, and the
 * model's detail grouping is rebuilt.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AuxiliaryFieldsUseType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateReferencePosType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.provider.ReportBaseDataProvider;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * Detail-report strategy; the fund plan system supplies auxiliary field definitions, and the
 * optional get-value service decides how metric and smart-verification cells are valued.
 */
public class DetailReportDataToCalcValStrategy implements IReportDataToCalcValStrategy {

    private ReportDataGetValService getValService;
    private FundPlanSystem system;
    /**
     * Auxiliary fields keyed by id, used by findAuxiliaryValue to decide which period a remark
     * belongs to.
     */
    private Map<Long, AuxiliaryField> auxiliaryFieldMap;

    public DetailReportDataToCalcValStrategy(FundPlanSystem system, ReportDataGetValService getValService) {
        this.getValService = getValService;
        this.system = system;
        // When two auxiliary fields share an id, the merge function keeps the first one met.
        this.auxiliaryFieldMap = system.getAuxiliaryFieldList().stream().collect(Collectors.toMap(AuxiliaryField::getId, v -> v, (k1, k2) -> k1));
    }

    @Override
    public void transfer(ReportDataSource report, ReportCalcModel reportCalcModel) {
        // Each data item gets a fresh UUID key so the index built below can refer back to it; its
        // dimension info leaves out virtual dimensions.
        List<WarpBean<String, ReportData>> warpBeanList = report.getReportDataList().stream().map(item -> {
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(item, rd -> !rd.getDimType().isVirtualDim());
            return new WarpBean<>(UUID.randomUUID().toString(), dimensionInfoBean, item);
        }).collect(Collectors.toList());
        // The resulting index and its key-to-data map are what dealRemarkCell searches when a
        // remark cell has no matching row dimension.
        QueryIndexInfo<String, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, ReportData::isAuxiliaryInfo);
        // Page dimension values of the model; a data item belongs to this page only when its
        // dimension value list contains every one of them, so an empty page list lets every item
        // through.
        List<Object> pageIDList = reportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getValue).collect(Collectors.toList());
        // 属于当前页面的全部dataCell
        Map<Integer, List<ReportData>> rowAndRDMap = report.getReportDataList().stream().filter(o -> o.getDimValList().containsAll(pageIDList)).collect(Collectors.groupingBy(ReportData::getRow));

        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // Metric headers keyed by column; Collectors.toMap without a merge function throws
        // IllegalStateException if two metric headers share a column.
        Map<Integer, Object> colAndMetricMap = colDimValList.stream().filter(ReportCalcVal::isMetric).collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue));
        // 仅非合并单元格才添加进来
        Map<Integer, Object> colAndMReferenceMap = colDimValList.stream().filter(item -> item.isReferenceCell() && item.getColSpan() == 1).collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getValue, (o1, o2) -> o2));


        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        // 非汇总行
        Map<Integer, List<ReportCalcVal>> dataValRowMap = dataValList.stream().filter(item -> !item.isSummary()).collect(Collectors.groupingBy(ReportCalcVal::getRow));
        Iterator<Map.Entry<Integer, List<ReportCalcVal>>> rowIterator = dataValRowMap.entrySet().iterator();
        while (rowIterator.hasNext()) {
            Map.Entry<Integer, List<ReportCalcVal>> next = rowIterator.next();
            Integer currRow = next.getKey();
            List<ReportCalcVal> rowReportCalcValList = next.getValue();
            // A row with no data on this page keeps its cells unchanged.
            List<ReportData> rowReportDataList = rowAndRDMap.get(currRow);
            if (CollectionUtils.isEmpty(rowReportDataList)) {
                continue;
            }
            // Boolean ordering puts false first, so every non-data cell of the row (dimension or
            // remark) is handled before any amount cell.
            List<ReportCalcVal> sortRowReportCalcValList = rowReportCalcValList.stream().sorted(Comparator.comparing(ReportCalcVal::isDataCell)).collect(Collectors.toList());
            for (ReportCalcVal reportCalcVal : sortRowReportCalcValList) {
                int currCol = reportCalcVal.getCol();
                // Dimension cells in this row take their values from this first data item of the
                // row.
                ReportData currRowFirstRD = rowReportDataList.get(0);
                if (reportCalcVal.isDataCell()) {
                    // The cell's full dimension combination comes from the model at this column
                    // and row, and the search is limited to this row's data.
                    DimensionInfoBean currDimInfo = reportCalcModel.getDimensionInfo(currCol, currRow);
                    // 根据当前的单元格的维度组合在运算结果集中找到对应的数据
                    List<ReportData> targetRDList = report.getReportDataByDimInfo(currDimInfo.getDimensionIdList(), currDimInfo.getMemberIdList(), rowReportDataList);
                    if (CollectionUtils.isEmpty(targetRDList)) {
                        continue;
                    }
                    // Two matches for one cell raise a business exception ("duplicate data at the
                    // same row and column of the detail table").
                    if (targetRDList.size() > 1) {
                        throw new KDBizException(ResManager.loadKDString("明细表同一行列存在重复数据。", "DetailReportDataToCalcValStrategy_0", "tmc-fpm-business", new Object[0]));
                    }
                    ReportData targetReportData = targetRDList.get(0);
                    if (targetReportData != null) {
                        // Plan amount is the default. For reference cells, ACTMAT gives actual,
                        // AVLIABLEBANLANCE gives plan − actual − lock, and BANLANCE gives plan −
                        // actual. For example, plan 100, actual 30 and lock 20 give 50 and 70
                        // respectively. Other reference types keep the plan amount.
                        BigDecimal amtVal = targetReportData.getPlanAmt();
                        if (reportCalcVal.isReferenceCell()) {
                            // A reference cell relies on a single-column reference header at its
                            // column, since the lookup result is used with toString.
                            Object reference = colAndMReferenceMap.get(reportCalcVal.getCol());
                            TemplateReferencePosType referenceType = TemplateReferencePosType.getByNumber(reference.toString());
                            if (referenceType == TemplateReferencePosType.ACTMAT) {
                                amtVal = targetReportData.getActAmt();
                            } else if (referenceType == TemplateReferencePosType.AVLIABLEBANLANCE) {
                                amtVal = targetReportData.getPlanAmt().subtract(targetReportData.getActAmt()).subtract(targetReportData.getLockAmt());
                            } else if (referenceType == TemplateReferencePosType.BANLANCE) {
                                amtVal = targetReportData.getPlanAmt().subtract(targetReportData.getActAmt());
                            }
                        } else if (getValService != null && colAndMetricMap.containsKey(reportCalcVal.getCol())) {
                            Object metric = colAndMetricMap.get(reportCalcVal.getCol());
                            // The metric header value must be the exact constant name of
                            // TemplateMetricType, because valueOf throws otherwise.
                            TemplateMetricType metricType = TemplateMetricType.valueOf(metric.toString());
                            amtVal = getValService.getVal(targetReportData, metricType);
                            // 原始计划金额与上报计划金额不一致时标记颜色
                            if (getValService instanceof SumReportDataGetValService && metricType == TemplateMetricType.ORIGINALPLANAMT) {
                                BigDecimal val = getValService.getVal(targetReportData, TemplateMetricType.REPORTPLANAMT);
                                if (amtVal.compareTo(val) != 0) {
                                    reportCalcVal.setSpecialColor(SpecialColorEnum.APPROVED_COLOR);
                                }
                            }
                        } else if (getValService instanceof ReportDataSmartValVerService)  {
                            // The smart value verification service is asked for a value with no
                            // metric type.
                            amtVal = getValService.getVal(targetReportData, null);
                        }
                        reportCalcVal.setValue(amtVal);
                        // Summarized reports identify the cell by the list of source ids; other
                        // sources use the data item's own id.
                        if (report instanceof SumPlanReport) {
                            reportCalcVal.setDataId(targetReportData.getSourceIdList());
                        } else {
                            reportCalcVal.setDataId(targetReportData.getId());
                        }
                        // 设置相关id，后续操作数据时根据业务场景判定使用哪个id
                        reportCalcVal.setSourceIdList(targetReportData.getSourceIdList());
                        // A null amount is shown as an empty string rather than "null".
                        reportCalcVal.setDisplayVal(amtVal == null ? "" : amtVal.toString());
                    }

                    // 明细表金额字段统一类型
                    ReportValueType valueType = reportCalcVal.getValueType();
                    valueType = valueType == null ? new ReportValueType() : valueType;
                    valueType.setReportCellType(ReportCellType.AMOUNT);
                    reportCalcVal.setValueType(valueType);
                    // 设置为数据单元格
                    reportCalcVal.setDataCell(true);
                } else {
                    if (currRowFirstRD == null) {
                        continue;
                    }
                    List<TemplateDim> dimList = currRowFirstRD.getDimList();
                    List<Object> dimValList = currRowFirstRD.getDimValList();
                    // A missing dimension id becomes 0L so the equals comparison below cannot fail
                    // on null; such a cell only matches a dimension whose id equals 0.
                    Long dimensionId = reportCalcVal.getDimensionId() == null ? 0L : reportCalcVal.getDimensionId();
                    Optional<TemplateDim> dimOptional = dimList.stream().filter(item -> item.getDimensionId().equals(dimensionId)).findFirst();
                    // A remark cell whose dimension is not among the row's dimensions is filled
                    // from the auxiliary index instead.
                    if (!dimOptional.isPresent() && reportCalcVal.isRemarkCell()) {
                        dealRemarkCell(reportCalcVal, reportCalcModel, report, queryIndexInfo);
                        continue;
                    }
                    if (!dimOptional.isPresent()) {
                        continue;
                    }
                    TemplateDim templateDim = dimOptional.get();
                    // dimList and dimValList are parallel lists, so the dimension's position gives
                    // its value.
                    int dimIndex = dimList.indexOf(templateDim);
                    Object data = dimValList.get(dimIndex);
                    reportCalcVal.setValue(data);
                    if (data != null) {
                        reportCalcVal.setDisplayVal(data.toString());
                    }
                    if (DetailDimType.COUNTERPARTY_NAME != templateDim.getDetailDimType()) {
                        // Plan dates, and any Date value, are displayed as their epoch-millisecond
                        // number in text form, or null when there is no value.
                        if (DetailDimType.PLAN_DATE == templateDim.getDetailDimType() || (data instanceof Date)) {
                            String dateStr = data == null ? null : String.format("%s", ((Date) data).getTime());
                            reportCalcVal.setDisplayVal(dateStr);
                        } else {
                            // 基础资料类型且显示值为0时清空
                            if (reportCalcVal.getValueType().getReportCellType() == ReportCellType.BASE_DATA && "0".equalsIgnoreCase(reportCalcVal.getDisplayVal())) {
                                reportCalcVal.setDisplayVal("");
                            }
                        }
                    } else {
                        // For counterparty name cells, the counterparty type from the same row is
                        // stored on the value type. bdDisplayValHandle then passes it to the base
                        // data provider when this is a base-data cell. A "0" id is blanked the
                        // same way.
                        Optional<TemplateDim> typeDimOptional = dimList.stream().filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
                        // 往来单位类型维度可能不存在
                        if (typeDimOptional.isPresent()) {
                            TemplateDim typeDim = typeDimOptional.get();
                            int typeDimIndex = dimList.indexOf(typeDim);
                            Object currType = dimValList.get(typeDimIndex);
                            reportCalcVal.getValueType().setValue(currType);
                        }
                        if ("0".equalsIgnoreCase(reportCalcVal.getDisplayVal())) {
                            reportCalcVal.setDisplayVal("");
                        }
                    }
                }
            }
        }
        // Runs only after all rows are filled, so it sees the ids and type values set above.
        bdDisplayValHandle(reportCalcModel);
        // 取数后重新初始化明细表分组
        reportCalcModel.initDetailReportCalcValGroupMap();
    }

    /**
     * Replaces raw ids with readable text for every data cell, including summary cells. For base
     * data, the provider is queried with the value type's value as a string plus the cell value;
     * the name is shown, or the number if the cell's column has the NUMBER display type. For multi
     * base data, the value type holds a map from display text to value; the text of the last entry
     * whose value equals the cell value is used.
     */
    private void bdDisplayValHandle(ReportCalcModel reportCalcModel) {
        ReportBaseDataProvider reportBaseDataProvider = new ReportBaseDataProvider(Collections.singletonList(reportCalcModel));
        Set<Integer> numberColSet = reportCalcModel.getColDimValList().stream().filter(c -> c.getDisplayType() == DisplayTypeEnum.NUMBER).map(ReportCalcVal::getCol).collect(Collectors.toSet());
        for (ReportCalcVal reportCalcVal : reportCalcModel.getDataValList()) {
            ReportValueType valueType = reportCalcVal.getValueType();
            ReportCellType reportCellType = valueType.getReportCellType();
            if (ReportCellType.BASE_DATA == reportCellType) {
                // Both the base data type key and the cell value must be present, otherwise the
                // display text is left as set in transfer.
                if(valueType.getValue() != null && reportCalcVal.getValue() != null) {
                    DynamicObject baseData = reportBaseDataProvider.getBaseData(valueType.getValue().toString(), reportCalcVal.getValue());
                    if (baseData != null) {
                        // 默认展示维度名称，如果设置按编码，就要按编码
                        reportCalcVal.setDisplayVal(baseData.getString("name"));
                        if (CollectionUtils.isNotEmpty(numberColSet) && numberColSet.contains(reportCalcVal.getCol())) {
                            reportCalcVal.setDisplayVal(baseData.getString("number"));
                        }
                    }
                }
            } else if (ReportCellType.MUTI_BASE_DATA == reportCellType) {
                Map<String, Object> value = (Map<String, Object>) valueType.getValue();
                Iterator<Map.Entry<String, Object>> iterator = value.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Object> next = iterator.next();
                    if (next.getValue().equals(reportCalcVal.getValue())) {
                        reportCalcVal.setDisplayVal(next.getKey());
                    }
                }
            }
        }
    }

    /**
     * 处理补充信息
     *
     * @param  reportCalcVal
     * @param  auxiliaryInfoQueryIndex
     * @return void
     */
    private void dealRemarkCell(ReportCalcVal reportCalcVal, ReportCalcModel reportCalcModel, ReportDataSource report, QueryIndexInfo<String, ReportData> auxiliaryInfoQueryIndex) {
        ReportDataIndexQueryMap<String> remarkIndexQueryMap = auxiliaryInfoQueryIndex.getIndexQueryMap();
        Map<String, ReportData> remarkDataMap = auxiliaryInfoQueryIndex.getDataMap();
        if (reportCalcVal.isRemarkCell() && !MapUtils.isEmpty(remarkDataMap)) {
            ReportData reportData = findAuxiliaryValue(reportCalcModel, reportCalcVal, remarkIndexQueryMap, remarkDataMap, report);
            if (reportData != null) {
                String remark = reportData.getAuxiliaryVal(reportCalcVal.getDimensionId());
                reportCalcVal.setDisplayVal(remark);
                reportCalcVal.setValue(remark);

                // Any source that is not a Report qualifies; a Report qualifies only while its
                // init flag is false.
                if (!(report instanceof Report) || !((Report) report).getInitFlag()) {
                    reportData.setCol(reportCalcVal.getCol());
                    reportData.setRow(reportCalcVal.getRow());
                }
                reportCalcVal.setDataId(reportData.getId());

                // 补充信息字段统一为文本类型
                ReportValueType valueType = reportCalcVal.getValueType();
                valueType = valueType == null ? new ReportValueType() : valueType;
                valueType.setReportCellType(ReportCellType.TEXT);
                reportCalcVal.setValueType(valueType);
            }
        }

    }

    /**
     * 根据维度找到匹配的补充信息
     *
     * @param  reportCalcModel 运算模型
     * @param  reportCalcVal 报表计算值
     * @param  remarkIndexQueryMap 补充信息维度索引
     * @param  remarkDataMap 全部补充信息
     * @param  report 数据源
     * @return kd.tmc.fpm.business.domain.model.report.ReportData
     */
    private ReportData findAuxiliaryValue(ReportCalcModel reportCalcModel, ReportCalcVal reportCalcVal, ReportDataIndexQueryMap<String> remarkIndexQueryMap, Map<String, ReportData> remarkDataMap, ReportDataSource report) {
        // Finds the indexed keys matching the cell's dimension info and maps them back to data
        // items. It returns the first item whose report period matches, or null when nothing is
        // indexed or no period matches.
        DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<String> list = remarkIndexQueryMap.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(list)) {
            return null;
        }

        List<ReportData> reportDataList = list.stream().map(remarkDataMap::get).collect(Collectors.toList());
        ReportData reportData = null;
        Predicate<ReportData> predicate;
        Long dimensionId = reportCalcVal.getDimensionId();
        AuxiliaryField auxiliaryField = this.auxiliaryFieldMap.get(dimensionId);
        // The source must have at least one period member; the first one is the default period to
        // match.
        PeriodMember periodMember = report.getPeriodMemberList().get(0);
        // 如果是执行偏差分析的取执行期间的补充信息
        if (auxiliaryField != null && auxiliaryField.getUseType() == AuxiliaryFieldsUseType.EXEC_DEVIATION_ANALYSIS) {
            PeriodMember referencePeriodMember = ((Report) report).getReferencePeriodMember();
            if (referencePeriodMember == null) {
                predicate = r -> r.getReportPeriodId().equals(periodMember.getId());
            } else {
                predicate = r -> r.getReportPeriodId().equals(referencePeriodMember.getId());
            }
        } else {
            predicate = r -> r.getReportPeriodId().equals(periodMember.getId());
        }
        Optional<ReportData> find = reportDataList.stream().filter(predicate).findFirst();
        if (find.isPresent()) {
            reportData = find.get();
        }
        return reportData;
    }

    /**
     * Keeps only dimensions that are neither detail nor marked by isViDim, in template order, each
     * paired with the member at the same index in dimensionInfo. Template dimensions missing from
     * dimensionInfo are dropped. Example: template [A, D(detail), B] with info ids [B, A] and
     * members [b, a] gives ids [A, B] and members [a, b].
     */
    private DimensionInfoBean getMainDimensionInfoBean(DimensionInfoBean dimensionInfo, List<TemplateDim> simpleDimList) {
        List<Long> dimensionIdList = new LinkedList<>();
        List<Object> memberIdList = new LinkedList<>();
        for (int i = 0; i < simpleDimList.size(); i++) {
            TemplateDim templateDim = simpleDimList.get(i);
            if (templateDim.isDetailDim() || templateDim.isViDim()) {
                continue;
            }
            // Ids are compared with compareTo rather than ==, so equal Long values in distinct
            // objects still match; findAny on a sequential range returns the first matching index.
            OptionalInt idxOpt = IntStream.range(0, dimensionInfo.getDimensionIdList().size()).filter(j -> dimensionInfo.getDimensionIdList().get(j).compareTo(templateDim.getDimensionId()) == 0).findAny();
            if (idxOpt.isPresent()) {
                dimensionIdList.add(dimensionInfo.getDimensionIdList().get(idxOpt.getAsInt()));
                memberIdList.add(dimensionInfo.getMemberIdList().get(idxOpt.getAsInt()));
            }
        }

        return new DimensionInfoBean(dimensionIdList, memberIdList);
    }
}
