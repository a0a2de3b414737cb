/*
 * Builds an import template workbook from a set of plan report ids. getOriginalData loads each
 * report, runs the template export executor, and keeps its non-null calculation models.
 * exportParamsPrepare then turns each kept model into one generated sheet and works out the file
 * name. exportParamsPrepare reads the model list and the report and system fields that
 * getOriginalData fills, so it needs that call first. While the workbook is written, hook adds
 * dropdown validations for unlocked dropdown cells, and customStyles gives date cells a day
 * format.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportTemplateExportImpl extends AbsReportFormsExportExcel implements IExcelExportBasicOp {


    private static Log logger = LogFactory.getLog(ReportTemplateExportImpl.class);

    /**
     * Both collaborators are created per export instance and are used only inside getOriginalData.
     */
    private IReportBizService reportBizService = new ReportBizService();
    private IDimensionRepository dimRepo = new DimensionRepository();
    // 数据模型List
    private List<PlanReportExportModel> planReportExportModels;
    /**
     * Ids are kept as strings and parsed with Long.valueOf when loading, so a non-numeric id
     * throws NumberFormatException for that id.
     */
    private Set<String> reportIds;

    /**
     * Holds the last report loaded by getOriginalData, even one that yielded no models; it
     * supplies the period in the file name and the id in hidden sheet names.
     */
    private Report report;
    /**
     * System of that same last report; only its name is used, in the file name.
     */
    private FundPlanSystem system;

    public ReportTemplateExportImpl(Set<String> reportIds) {
        this.reportIds = reportIds;
    }

    @Override
    protected void getOriginalData() {
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(reportIds.size());
        for (String reportId : reportIds) {
            // A failed load aborts the whole export: the non-null messages are joined with 、 into
            // the KDBizException text, and reports already loaded are dropped.
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(Long.valueOf(reportId));
            if (!reportFpmOperateResult.isSuccess()) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制模板数据异常: %1$s", "ReportTemplateExportImpl_0", "tmc-fpm-business", new Object[0]), errMsg));
            }
            Report report = reportFpmOperateResult.getData();
            // The system is loaded again for every report id, because the executor needs the
            // system matching each report.
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportTemplExecutorOfExport(system, report);
            ReportModel reportModel = new ReportModel();

            // The executor fills the empty ReportModel passed in, rather than returning a new one.
            reportExecutor.executeAction(reportModel);
            if (EmptyUtil.isNoEmpty(reportModel)) {

                // Null calculation models are dropped, and a report left with none adds no entry,
                // so it produces no sheet.
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList, report);
                    planReportExportModels.add(model);
                }
            }
            // These are assigned outside the checks above, so after the loop they describe the
            // last id in the iteration order of reportIds, whether or not it produced models.
            this.report = report;
            this.system = system;
        }
        this.planReportExportModels = planReportExportModels;
    }


    /**
     * Puts one generated sheet per calculation model into sheetMap and returns the workbook file
     * name; with no models it returns an empty-template name dated yyyyMMdd and leaves sheetMap
     * untouched.
     */
    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // 开始进行简单的参数准备

        if (EmptyUtil.isEmpty(planReportExportModels)) {
            // 空数据
            return String.format(ResManager.loadKDString("空数据模板_%1$s.xlsx", "ReportTemplateExportImpl_1", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }

        // The counter is shared across all reports, so prefixes run 1, 2, 3 through the whole
        // workbook and keep sheet names distinct even when company, report name and page
        // dimensions repeat.
        int sheetIdx = 1;
        // The file name uses the first period member of the last loaded report and that report's
        // system name.
        String excelName = String.format(ResManager.loadKDString("%1$s_%2$s_引入模板.xlsx", "ReportTemplateExportImpl_2", "tmc-fpm-business", new Object[0]),
                report.getPeriodMemberList().get(0).getName(),
                system.getName()
        );
        for (PlanReportExportModel planReportExportModel : planReportExportModels) {
            Report report = planReportExportModel.getReport();
            List<ReportCalcModel> reportCalcModels = planReportExportModel.getReportCalcModels();
            for (ReportCalcModel calcModel : reportCalcModels) {
                String pageDimStr = calcModel.getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                // E.g. index 3, company HQ, report Plan and page dimension values CNY and Q1 give
                // the sheet name 3)HQ_Plan_CNY_Q1.
                String sheetName = String.format("%s)%s_%s_%s", sheetIdx++, report.getCompanyMemberList().get(0).getName(), report.getName(), pageDimStr);
                // The instance is discarded at once, so this line matters only through what its
                // constructor does with calcModel before generate runs.
                new DAGFormulaManager(calcModel, null);
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(calcModel);
                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }

    // 聚合报表及其计算模型
    private static class PlanReportExportModel {
        private List<ReportCalcModel> reportCalcModels;
        private Report report;

        public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
        }

        public List<ReportCalcModel> getReportCalcModels() {
            return reportCalcModels;
        }

        public Report getReport() {
            return report;
        }
    }


    @Override
    public XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        return wb.createSheet(name);
    }


    @Override
    protected void hook(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook xssfWB) {
        // 下拉框
        setSelectBox(dataSource, sheet, xssfWB);
    }


    @Override
    public void customStyles(XSSFCellStyle xssfCellStyle, Cell cell, XSSFWorkbook xssfWB) {
        if (cell.getCellType() == CellTypeEnum.DATE) {
            XSSFCreationHelper creationHelper = xssfWB.getCreationHelper();
            xssfCellStyle.setDataFormat(
                    creationHelper.createDataFormat().getFormat("yyyy/MM/dd"));
        }
    }




    /**
     * Adds list validations for unlocked dropdown cells. The first row that has such cells sets
     * the options: each of its dropdown cells gets one validation covering its column from that
     * row down to the last dropdown row. A column with dropdown cells only in lower rows gets
     * none.
     */
    private void setSelectBox(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook workbook) {

        List<Cell> selectBoxList = dataSource
                .stream()
                .filter(cell -> cell.getCellType() == CellTypeEnum.DOWNBOXWIDGET)
                .filter(cell -> !cell.isLock())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(selectBoxList)) {
            return;
        }
        // The list is known to be non-empty here, so orElse(0) never applies.
        int maxRow = selectBoxList.stream().max(Comparator.comparing(Cell::getRow)).map(Cell::getRow).orElse(0);
        int minRow = selectBoxList.stream().min(Comparator.comparing(Cell::getRow)).map(Cell::getRow).orElse(0);
        org.apache.poi.ss.usermodel.DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();

        final String tips = ResManager.loadKDString("提示", "ReportTemplateExportImpl_3", "tmc-fpm-business", new Object[0]);
        final String warnMsg1 = ResManager.loadKDString("不允许自己输入，请选择下拉框里的数据", "ReportTemplateExportImpl_4", "tmc-fpm-business", new Object[0]);
        final String warnMsg2 = ResManager.loadKDString("请选择下拉框里的数据", "ReportTemplateExportImpl_5", "tmc-fpm-business", new Object[0]);

        // 整列相同的下拉框放在最上面一行

        List<Cell> minSelectBoxList = selectBoxList.stream().filter(cell -> cell.getRow() == minRow).collect(Collectors.toList());
        // The counter starts at the current sheet count, which includes hidden sheets added by
        // earlier calls; e.g. a workbook with 3 sheets names its first oversized list Hidden<id>3.
        int largeCelIdx = workbook.getNumberOfSheets();
        for (Cell cell : minSelectBoxList) {
            // 可以设置下拉框
            String[] selectData = (String[]) cell.getWidgetValue();
            // This measures the options the way an explicit list is stored, comma-joined, and
            // Excel limits that list formula to 255 characters. E.g. options A, BB and CCC join to
            // A,BB,CCC, length 8, and take the explicit branch.
            int length = String.join(",", selectData).length();
            // The range covers rows minRow through maxRow in this cell's single column.
            CellRangeAddressList addressList = new CellRangeAddressList(minRow, maxRow, cell.getCol(), cell.getCol());

            // 长度超了，采用创建隐藏sheet的方法
            if (length > 255) {
                // The name is unique per report id and per oversized column within this call. The
                // counter starts at the workbook's sheet count on each call, so each sheet gets its
                // own hidden lists; when a name already exists it is reused, not rebuilt.
                String hiddenSheetName = "Hidden" + report.getId() + largeCelIdx++;
                // 引用库名
                String rangeName = hiddenSheetName + "range";

                // 单元格拼接后大于255，新建sheet存放
                if (workbook.getSheetIndex(hiddenSheetName) == -1) {
                    // Each option goes into column A of its own row, the sheet is hidden, and a
                    // workbook name points at A1 through A<n>; e.g. 40 options give $A$1:$A$40.
                    XSSFSheet hiddenSheet = workbook.createSheet(hiddenSheetName);
                    for (int i = 0; i < selectData.length; ++i) {
                        XSSFRow row = hiddenSheet.createRow(i);
                        XSSFCell _cell = row.createCell(0);
                        _cell.setCellValue(selectData[i]);
                    }
                    workbook.setSheetHidden(workbook.getSheetIndex(hiddenSheet), true);
                    Name namedRange = workbook.createName();
                    namedRange.setNameName(rangeName);
                    namedRange.setRefersToFormula(hiddenSheetName + "!$A$1:$A$" + selectData.length);
                }
                DataValidationHelper validationHelper = sheet.getDataValidationHelper();
                // The constraint refers to the workbook name instead of listing the values, so the
                // 255-character limit does not apply.
                DataValidationConstraint constraint = validationHelper.createFormulaListConstraint(rangeName);
                DataValidation dataValidation = validationHelper.createValidation(constraint, addressList);
                dataValidation.setSuppressDropDownArrow(true);
                dataValidation.setShowErrorBox(true);
                // Both branches use a STOP error box, so a typed value outside the list is
                // rejected, and a prompt is shown when the cell is selected.
                dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                dataValidation.createErrorBox(tips, warnMsg1);
                dataValidation.createPromptBox(tips, warnMsg2);
                dataValidation.setShowPromptBox(true);
                sheet.addValidationData(dataValidation);
            } else {
                // 单元格拼接后不超过255，直接设置下拉框
                DataValidationConstraint constraint = dataValidationHelper.createExplicitListConstraint(selectData);
                DataValidation dataValidation = dataValidationHelper.createValidation(constraint, addressList);
                dataValidation.setSuppressDropDownArrow(true);
                dataValidation.setShowErrorBox(true);
                dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                dataValidation.createErrorBox(tips, warnMsg1);
                dataValidation.createPromptBox(tips, warnMsg2);
                dataValidation.setShowPromptBox(true);
                sheet.addValidationData(dataValidation);
            }
        }


    }



}
