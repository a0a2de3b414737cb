/*
 * Imports spreadsheet sheets into an existing fund-plan report, then recalculates and saves it.
 * importReportBatch loads the report and its dimension system and has an executor build a
 * ReportModel. Each sheet is paired with one ReportCalcModel: the first one when the template has
 * no page dimensions, otherwise the one whose page-dimension member ids match the sheet. For each
 * pair, checkSheet validates the layout and then the import service converts the sheet. A single
 * ImportDataContext is reused for every sheet, and validation stores derived values on it before
 * conversion. After all sheets, one transaction recalculates, checks, rolls child data up to a
 * parent report and saves.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ImportDataContext;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportFormHeader;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.IReportImportDataService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IReportImportDataBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.POIHelper;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;

public class ReportImportDataBizServiceImpl implements IReportImportDataBizService {

    private static final Log logger = LogFactory.getLog(ReportImportDataBizServiceImpl.class);

    /**
     * Two collaborators come from the service factory at field initialisation. The other four are
     * set in the constructor.
     */
    private IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
    private IDimensionRepository dimensionRepository;
    private IReportImportDataService reportImportDataService = FpmServiceFactory.getBizService(IReportImportDataService.class);
    private IReportDataSaveService dataSaveService;
    private IReportService reportService;
    private IReportDataQueryService dataQueryService;


    public ReportImportDataBizServiceImpl() {
        this.dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        // The save service is created directly with new, unlike the other collaborators, which
        // come from FpmServiceFactory.
        this.dataSaveService = new ReportDataSaveService();
        this.reportService = FpmServiceFactory.getBizService(IReportService.class);
        this.dataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
    }

    /**
     * Nothing is written until every sheet has converted without error. With no page dimensions,
     * sheetList must hold at least one sheet, and only its first sheet is read.
     */
    @Override
    public void importReportBatch(long reportId, List<Sheet> sheetList) {
        //2、根据系统信息构建上下文对象
        ImportDataContext context = new ImportDataContext();
        Report report = reportRepository.loadReport(reportId);

        // Fixed templates have their metric dimension split before the model is built. The
        // matching mergeMetric call runs just before the formula calculation.
        if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
            // 固定表模板，拆分指标维度
            MetricValueUtils.splitMetric(report);
        }

        FundPlanSystem system = dimensionRepository.loadSystem(report.getSystemId());
        context.setReport(report);
        context.setSystem(system);

        //3、根据策略查询器获取对应的执行器
        IReportDataProcessExecutor executor = ReportDataProcessExecutorFactory.getReportDataExecutorOfImport(system, report);

        //4、根据执行器获取对应的当前编制计划对象
        ReportModel reportModel = new ReportModel();

        try {
            // The executor fills the empty reportModel in place. Any failure is rethrown with the
            // exception serialised as JSON as its message.
            executor.executeAction(reportModel);
        } catch (Exception e) {
            logger.error("计划编制导入-构建reportModel异常", e);
            throw new KDBizException(JSONObject.toJSONString(e));
        }

        // A template without page dimensions yields a single sheet/model pairing: the first sheet
        // with the first calc model.
        if (CollectionUtils.isEmpty(report.getTemplate().getPageDimList())){
            context.setSheet(sheetList.get(0));
            // reportCalcModel 与sheet页一一对应的
            context.setReportCalcModel(reportModel.getReportCalcModelList().get(0));
            importData(context);
        }else {
            // 每一个sheet页 与 实体表中的每一行为一一对应关系
            // key -> 页面维数据的id集合
            // val -> reportCalcModel
            Map<Set<Object>, ReportCalcModel> reportCalcModelMap = new HashMap<>(8);
            // 1、读取实体表中的每一行数据
            for (ReportCalcModel reportCalcModel : reportModel.getReportCalcModelList()) {
                // The key is the set of page-dimension values, so their order does not matter. For
                // example, values 101 and 202 give key {101, 202}. If two models share the same
                // set, the later one replaces the earlier in the map.
                Set<Object> key = reportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getValue).collect(Collectors.toSet());
                reportCalcModelMap.put(key,reportCalcModel);
            }
            // The context's sheet and calc model are overwritten on each iteration. The first
            // sheet that fails aborts the rest, and the save step is never reached.
            for (Sheet sheet : sheetList) {
                // 2、找到页面维数据
                ReportCalcModel reportCalcModel = findReportCalcModel(system,report,sheet,reportCalcModelMap);
                context.setSheet(sheet);
                context.setReportCalcModel(reportCalcModel);
                try {
                    importData(context);
                } catch (Exception e) {
                    logger.error("导入失败",e);
                    throw new KDBizException(e.getMessage());
                }
            }
        }

        //保存数据
        try (TXHandle tx = TX.required()) {
            // All recalculation and both saves, this report's and the parent's in sumDataToParent,
            // run in one required transaction. Any exception marks it for rollback and is rethrown
            // as a KDBizException.
            try {
                if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {
                    // 固定表模板，合并指标维度
                    MetricValueUtils.mergeMetric(report);
                }
                //计算公式维
                reportService.calcFormulaData(report, system);
                //重建数据
                report.rebuildTree(system);
                // Report data is rebuilt only after the tree has been rebuilt against the system
                // and the formula values have been computed.
                reportService.reBuildReportData(report,system);
                //数据金额校验
                ReportHelper.checkReportDataAmt(report);
                //汇总数汇总到上级单据
                sumDataToParent(report,system);
                // The init flag is set only after the amount check and the parent roll-up have
                // succeeded, just before this report is saved.
                report.setInitFlag(Boolean.TRUE);
                dataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error("保存reportData失败");
                tx.markRollback();
                throw new KDBizException(JSONObject.toJSONString(e));
            }
        }
    }

    /**
     * Validation always runs before conversion, so a sheet whose layout does not match throws
     * before any of its values reach the report.
     */
    private void importData(ImportDataContext context) {
        //Sheet页校验
        checkSheet(context);
        doImportData(context);

    }

    private void doImportData(ImportDataContext context) {
        // The page-dimension display values are joined with commas for the log line only. For
        // example, "CompanyA,2024Q1" would appear as the page-dimension text.
        String pageDimName = context.getReportCalcModel().getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining(","));
        logger.info(String.format("开始引入页签数据：Sheet名称:[%s], 报表:[%s,%s], 页面维:[%s]",
                context.getSheet().getSheetName(),
                context.getReport().getName(),
                context.getReport().getNumber(),
                pageDimName));
        // Conversion reads the sheet and calc model currently held by the context, plus whatever
        // the validation stored on it.
        reportImportDataService.convertToReport(context);
        logger.info(String.format("引入页签数据完成：Sheet名称:[%s]", context.getSheet().getSheetName()));
    }

    /**
     * Sheet页校验
     *  1、 只进行外观校验
     *      1、行列维的信息和计划编制单据一致性
     *      2、非手工录入项的计划科目节点须为锁定状态
     */
    private void checkSheet(ImportDataContext context) {
        // The row, column and data cells carry sheet coordinates from the model. Each is looked up
        // in the sheet at the same row and column.
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        //校验列头
        colDimValList.forEach(colDimVal -> {
            // 判断sheet数据与列头数据
            Object cellValue = POIHelper.getCellValue(colDimVal.getRow(), colDimVal.getCol(), sheet);
            // A header cell that reads as null is not compared, so blank header positions pass. A
            // non-null column header is cast to String.
            if (cellValue != null) {

                // Asterisks are stripped and whitespace trimmed before an exact comparison. For
                // example, "*Amount " becomes "Amount".
                String cellValueStr = ((String) cellValue).replace("*", "");
                if(!colDimVal.getDisplayVal().equals(cellValueStr.trim())){
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("当前工作表【sheet页：%1$s】内的行列维、页面维信息及维度成员数量与该编报期间下系统已有的计划编制单据的表不一致，无法引入数据，请确认。", "ReportImportDataBizServiceImpl_0", "tmc-fpm-business", new Object[0]), sheet.getSheetName())
                    );
                }
            }
        });
        //校验行头
        rowDimValList.forEach(rowDimVal -> {
            // 判断sheet数据与行头数据
            Object cellValue = POIHelper.getCellValue(rowDimVal.getRow(), rowDimVal.getCol(), sheet);
            // Row headers are compared through toString with no trimming or asterisk removal, so
            // they must match the display value exactly.
            if (cellValue != null && !rowDimVal.getDisplayVal().equals(cellValue.toString())) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("当前工作表【sheet页：%1$s】内的行列维、页面维信息及维度成员数量与该编报期间下系统已有的计划编制单据的表不一致，无法引入数据，请确认。", "ReportImportDataBizServiceImpl_1", "tmc-fpm-business", new Object[0]), sheet.getSheetName())
                );
            }
        });
        //校验不可录数据项是否锁定
        dataValList.stream().filter(c -> !c.isEnable()).forEach(dataVal -> {
            // Only data cells the model marks as not enabled are checked. Each must carry a locked
            // cell style in the sheet, or the import stops.
            CellStyle cellStyle = POIHelper.getCellStyle(dataVal.getRow(), dataVal.getCol(), sheet);
            //判断是否锁定
            boolean locked = cellStyle.getLocked();
            if (!locked) {
                throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行，存在非手工录入项的计划科目节点，引入数据失败。", "ReportImportDataBizServiceImpl_2", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), dataVal.getRow()));
            }
        });
        Report report = context.getReport();
        // Detail templates get an extra pass that computes the data region and checks required
        // columns row by row.
        if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
            // 明细模版校验必录项
            validateDetailReport(context);
        }
    }

    /**
     * 校验明细模式必录项
     */
    private static void validateDetailReport(ImportDataContext context) {
        ReportCalcModel reportCalcModel = context.getReportCalcModel();
        Sheet sheet = context.getSheet();
        // 列头数据
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
        // 数据单元格，用于计算数据列范围
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        Report report = context.getReport();
        // The column range starts at the sentinels 99 and -1 and is narrowed by min/max over the
        // qualifying cells. For example, data cells in columns 2 to 5 give the range (2, 5). If no
        // cell qualifies, the range stays (99, -1) and selects no header columns.
        int rangeFrom = 99;
        int rangeTo = -1;
        for (ReportCalcVal reportCalcVal : dataValList) {
            // 没有维度且不是数据列的单元格要跳过
            if (reportCalcVal.getDimensionId() == null && !reportCalcVal.isDataCell()) {
                continue;
            }
            rangeFrom = Math.min(rangeFrom, reportCalcVal.getCol());
            rangeTo = Math.max(rangeTo, reportCalcVal.getCol());
        }
        Tuple<Integer, Integer> range = new Tuple<>(rangeFrom, rangeTo);
        // The range is stored on the context. Both bounds are inclusive, as the header filter and
        // the empty-row test below use them.
        context.setDataColRange(range);

        // 过滤出数据列范围内的列头单元格
        List<ReportCalcVal> validColDimValList = colDimValList.stream().filter(v -> v.getCol() >= range.item1 && v.getCol() <= range.item2)
                .collect(Collectors.toList());
        // minRow is the topmost header row inside the range, or 0 if none. Only headers on that
        // row whose display type is MUSTRECORD become required columns. They are keyed by column,
        // and the first is kept on duplicates.
        Integer minRow = validColDimValList.stream().min(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);

        // 数据列内包含必录标识判断
        Map<Integer, ReportCalcVal> mustRecordColMap = validColDimValList.stream().filter(c -> c.getRow() == minRow)
                .filter(colDim -> colDim.getDisplayType() != null && colDim.getDisplayType() == DisplayTypeEnum.MUSTRECORD)
                .collect(Collectors.toMap(ReportCalcVal::getCol, Function.identity(), (k1, k2) -> k1));
        // The column height stored on the context is the deepest header row that has a dimension
        // name.
        context.setColHeight(calcColHeight(validColDimValList));

        // 表头列结束的下一行
        int modelColHeight = validColDimValList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(o -> o.getRow() + 1).orElse(0);
        // 数据区前需跳过的行数
        int totalRow = report.getTemplate().getTotalRow();

        // 基础数据列
        Set<Long> baseDataSet = validColDimValList.stream()
                .filter(reportCalcVal -> reportCalcVal.getColSpan() == 1 && Arrays.asList("BD_NAME", "BD_NUMBER")
                        .contains(reportCalcVal.getDimensionName()))
                .collect(Collectors.groupingBy(ReportCalcVal::getDimensionId, Collectors.toSet()))
                .entrySet().stream().filter(entry -> entry.getValue().size() > 1)
                .flatMap(entry -> entry.getValue().stream())
                .map(ReportCalcVal::getDimensionId)
                .collect(Collectors.toSet());
        // baseDataSet holds the dimension ids with more than one distinct single-column BD_NAME or
        // BD_NUMBER header in range. For example, dimension 7 with both a name column and a number
        // column is included, while one with only a name column is not.
        context.setBaseDataSet(baseDataSet);

        // 能添加的最大行数
        int maxNum = report.getTemplate().getMaxLineCount();
        // 实际存在数据的行
        List<Integer> validLines = new ArrayList<>();
        // 检查完整列头到最大列头行内填写的数据是否满足必录校验
        for (int j = 0; j < maxNum; j++) {
            // 实际存在数据的行号从0开始
            int rowIdx = modelColHeight + totalRow + j;
            // 整行为空，就跳过
            if (POIHelper.isEmptyRow(sheet, rowIdx, range.item1, range.item2)) {
                // Data rows start after the last header row plus the template's totalRow. For
                // example, headers on rows 0–1 and totalRow 1 give rows 3 up to 3+maxNum-1. Rows
                // empty within the data range are skipped, but the scan still covers all maxNum
                // rows.
                continue;
            }
            // validLines keeps the 0-based sheet indices of the non-empty rows, in ascending
            // order.
            validLines.add(rowIdx);

            for (Map.Entry<Integer, ReportCalcVal> entry : mustRecordColMap.entrySet()) {
                ReportCalcVal reportCalcVal = entry.getValue();
                boolean isNull = true;
                // For a merged header, one non-blank cell anywhere in its span is enough. For
                // example, column 4 with span 3 checks columns 4, 5 and 6.
                if (reportCalcVal.getColSpan() > 1) {
                    // 存在合并,则如果该列头span的范围列不为空，就通过校验
                    for (int i = reportCalcVal.getCol(); i < reportCalcVal.getCol() + reportCalcVal.getColSpan(); i++) {
                        Object cellValue = POIHelper.getCellValue(rowIdx, i, sheet);
                        if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
                            isNull = false;
                        }
                    }
                } else {
                    Object cellValue = POIHelper.getCellValue(rowIdx, reportCalcVal.getCol(), sheet);
                    if (cellValue != null && StringUtils.isNotBlank(cellValue.toString())) {
                        isNull = false;
                    }
                }
                // The message reports rowIdx + 1, so the user sees a 1-based row number.
                if (isNull) {
                    throw new KDBizException(String.format(ResManager.loadKDString("sheet页：%1$s，第%2$s行【%3$s】字段不可为空。", "ReportImportDataBizServiceImpl_3", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), rowIdx + 1, reportCalcVal.getDisplayVal()));
                }
            }
        }
        // Only rows that passed every required-column check are recorded, because any failure
        // above has already thrown.
        context.setValidLines(validLines);
    }

    /**
     * 计算带维度名称的列头所在的最大行号
     */
    private static int calcColHeight(List<ReportCalcVal> validColDimValList) {
        // Returns the greatest row among headers that have a dimension name, or 0 when there are
        // none. The name ordering does not change the returned row.
        return validColDimValList.stream()
                .filter(reportCalcVal -> reportCalcVal.getDimensionName() != null)
                .sorted(Comparator.comparing(ReportCalcVal::getDimensionName).reversed())
                .max(Comparator.comparing(ReportCalcVal::getRow))
                .map(ReportCalcVal::getRow)
                .orElse(0);
    }

    /**
     * 获取页面维对应的数据
     */
    private ReportCalcModel findReportCalcModel(FundPlanSystem system, Report report, Sheet sheet, Map<Set<Object>, ReportCalcModel> reportCalcModelMap) {
        // The header metadata is rebuilt for each sheet. Only PAGE_DIM entries are used; their
        // cells are expected to hold dimension member numbers.
        List<ReportFormHeader> reportFormHeaderList = reportImportDataService.acquireHeader(report,system);
        // 页面维配置
        List<ReportFormHeader> pageDimMetadata = reportFormHeaderList.stream().filter(metadata -> metadata.getImportDataTypeEnum() == ImportDataTypeEnum.PAGE_DIM).collect(Collectors.toList());
        // 维度成员
        Map<String, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList).flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getNumber, o -> o, (a, b) -> a));
        // Member numbers are mapped to members across every dimension of the system, and the first
        // member wins on duplicate numbers. keySet collects the member ids found in this sheet.
        Set<Object> keySet = new HashSet<>(pageDimMetadata.size());

        // 收集当前sheet页的页面维成员id
        for (ReportFormHeader metadata : pageDimMetadata) {
            Object cellValue = POIHelper.getCellValue(metadata.getRow(), metadata.getCol(), sheet);
            // An unmatched or null page-dimension cell is only logged. The resulting key then
            // lacks that id and will not equal any full model key.
            if (cellValue != null && dimMemberMap.containsKey(cellValue.toString())) {
                DimMember dimMember = dimMemberMap.get(cellValue.toString());
                keySet.add(dimMember.getId());
            }else {
                logger.info(String.format("根据编码匹配页面维失败，当前sheet页：[%s]，行：[%s]，列：[%s]，获取到的单元格数据：[%s]", sheet.getSheetName(), metadata.getRow(), metadata.getCol(), cellValue));
            }
        }

        // 如果存在匹配的页面维组合，则取出对应的数据
        if (CollectionUtils.isNotEmpty(keySet) && reportCalcModelMap.containsKey(keySet)) {
            // A match requires set equality with one model's page-dimension values. A sheet that
            // resolved no page dimension, or only some, falls through to the exception.
            ReportCalcModel reportCalcModel = reportCalcModelMap.get(keySet);
            return reportCalcModel;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("当前工作表【sheet页：%1$s】内的页面维信息与该编报期间下系统已有的计划编制单据的表【%2$s】不一致，无法引入数据，请确认。", "ReportImportDataBizServiceImpl_4", "tmc-fpm-business", new Object[0]), sheet.getSheetName(), report.getNumber()));
    }

    /**
     * 子表汇总数据到父表
     */
    private void sumDataToParent(Report report,FundPlanSystem system) {

        // 非主表时，将数据汇总到上级单据
        if(!report.getTemplate().isMainTable()){
            // Only non-main tables roll up. The parent id comes from the repository, and the
            // parent is loaded with its template, company and period members.
            Long parentReportId = reportRepository.queryParentReportId(report.getId());
            ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
            Set<Long> reportIdSet = new TreeSet<>();
            reportIdSet.add(parentReportId);
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
            // The set holds the single parent id, so the first loaded report is the parent.
            Report parentReport = reportRepository.loadSimpleReport(reportIdSet, propDTO).get(0);

            // If the child holds no data in memory, its stored data is loaded and every amount
            // cleared. That list is attached temporarily, so the roll-up receives rows with
            // cleared amounts rather than nothing.
            boolean subDataEmpty = kd.bos.orm.util.CollectionUtils.isEmpty(report.getReportDataList());
            if (subDataEmpty) {
                ReportDataQueryObject queryObject = new ReportDataQueryObject();
                queryObject.setReportIdS(Lists.newArrayList(report.getId()));
                queryObject.setMainTable(false);
                List<ReportDataQueryResult> subReportDataResults = dataQueryService.queryReportData(queryObject);
                if (!kd.bos.orm.util.CollectionUtils.isEmpty(subReportDataResults)) {
                    List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                    subReportDataList.forEach(reportData -> {
                        reportData.clearAmt();
                    });
                    report.setReportDataList(subReportDataList);
                    logger.info("summarySubData2Main 子表数据清空，清空主表数据");
                }
            }

            // The child's amounts are summed into the parent report in memory. Nothing is saved
            // until the call below.
            reportService.sumToParent(parentReport, report, system);

            // The temporary list is replaced with an empty one, so the child's own save after this
            // method sees no data, as before.
            if (subDataEmpty) {
                report.setReportDataList(new ArrayList<>(0));
            }
            // The parent's amounts are checked before its data is saved with the parent's system
            // id, inside the caller's transaction.
            ReportHelper.checkReportDataAmt(parentReport);
            dataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
        }
    }

}
