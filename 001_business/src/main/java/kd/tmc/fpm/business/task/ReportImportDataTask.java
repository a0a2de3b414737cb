/*
 * Runs as a background task that imports sheets from one uploaded Excel workbook into staged
 * planning reports. execute resolves the calling page's view and page cache from the job
 * parameters and stores the upload URL list in that cache. doExecute then drives the flow: it
 * reads the file stream from the temp file cache, checks the sheet count, validates every visible
 * sheet against staged reports, groups sheets by report number and hands each group to the import
 * service. Progress and a success or error result are reported back through the task's feedback
 * calls.
 */
package kd.tmc.fpm.business.task;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportImportTypeEnum;
import kd.tmc.fpm.business.mvc.service.IReportImportDataBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportImportDataBizServiceImpl;
import kd.tmc.fpm.business.utils.ImportDataHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * description: 计划编制报表批量引入数据任务
 */
public class ReportImportDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReportImportDataTask.class);
    /**
     * Form view of the page that started the task; execute must set it before doExecute runs,
     * since validation reads the current report id from its model.
     */
    private IFormView formView;
    private IPageCache pageCache;
    /**
     * Each task instance creates its own service, which does the actual writing of sheet data into
     * a report.
     */
    private IReportImportDataBizService reportImportDataBizService = new ReportImportDataBizServiceImpl();
    /**
     * In single-import mode, validation also requires every sheet to belong to the report open in
     * the calling form.
     */
    private ReportImportTypeEnum reportImportType;     // 导入类型

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map ends the task without sending any progress or result feedback.
        if (map == null) {
            return;
        }

        String pageId = (String) map.get("pageId");
        this.reportImportType = ReportImportTypeEnum.getByCode((String) map.get("reportImportType"));
        IFormView view = SessionManager.getCurrent().getView(pageId);
        IPageCache pageCache = new PageCache(pageId);
        // Registers the page cache on the view so other code working with this view can find the
        // same cache.
        view.addService(IPageCache.class, pageCache);
        this.formView = view;
        this.pageCache = pageCache;
        // The value is a JSON list of upload URLs, which getImportStreamFromCache parses later.
        this.pageCache.put("reportFileUrl", (String)map.get("reportFileUrl"));
        doExecute();

    }

    /**
     * Any exception from the import is caught here and turned into a result map, so the caller
     * always gets custom data and a final 100 percent progress.
     */
    private void doExecute() {
        Map<String, Object> returnDataMap = new HashMap<>(16);

        returnDataMap.put("success", true);
        try {
            updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待", "ReportImportDataTask_0", "tmc-fpm-business"), null);
            handleImportData();
        }
        catch (Exception e) {
            logger.error("引入失败 ", e);
            returnDataMap.put("success", false);
            // When the exception has no message, a generic parse-failure text is sent instead.
            String errMsg = StringUtils.isEmpty(e.getMessage()) ? ResManager.loadKDString("解析上传文件失败，请稍后再试或联系管理员。", "ReportImportDataTask_1", "tmc-fpm-business") : e.getMessage();
            returnDataMap.put("errorMessage", errMsg);
        }

        feedbackCustomdata(returnDataMap);
        updatePercent(100, ResManager.loadKDString("执行完成", "ReportImportDataTask_2", "tmc-fpm-business"), null);
    }

    private void handleImportData() throws IOException {
        List<InputStream> importStreamFromCache = getImportStreamFromCache(pageCache);
        int size = importStreamFromCache.size();
        // Only one uploaded file is accepted; an empty list never reaches here because the stream
        // lookup throws first.
        if (size > 1) {
            throw new KDBizException(ResManager.loadKDString("仅支持引入一个Excel文件数据，请确认。", "ReportImportDataTask_3", "tmc-fpm-business"));
        }

        XSSFWorkbook xssfWorkBook = getXssfWorkBook(importStreamFromCache.get(0));
        if (xssfWorkBook.getNumberOfSheets() > 300) {
            throw new KDBizException(ResManager.loadKDString("引入的Excel文件中最多仅支持引入300个sheet页的数据，请确认。", "ReportImportDataTask_4", "tmc-fpm-business"));
        }

        validateImportData(xssfWorkBook);
        Map<String, List<Sheet>> sheetReportMap = groupSheet(xssfWorkBook);
        importWorkBookData(sheetReportMap, xssfWorkBook.getNumberOfSheets());
    }

    /**
     * Hidden sheets are skipped. Checking stops at the first visible sheet whose report number has
     * no staged report, and that case gives the generic not-found error.
     */
    private void validateImportData(XSSFWorkbook xssfWorkBook) {
        Map<String, Sheet> sheetMap = new HashMap<>(1);
        boolean reportExists = true;
        for (Sheet sheet : xssfWorkBook) {
            if (xssfWorkBook.isSheetHidden(xssfWorkBook.getSheetIndex(sheet))) {
                continue;
            }
            String systemNum = ImportDataHelper.getSystemNum(sheet);
            String reportNumber = ImportDataHelper.getReportNumber(sheet);
            String reportPeriodNum = ImportDataHelper.getReportPeriodNum(sheet);
            // The key joins system number and reporting period, so any second distinct key means
            // the sheets mix systems or periods. For example, visible sheets keyed A+P1 and A+P2
            // give two entries and are rejected below.
            sheetMap.put(systemNum + reportPeriodNum, sheet);
            // 按报表编码校验引入的数据，是否能找到对应的系统中暂存的计划编制表
            reportExists = TmcDataServiceHelper.exists("fpm_report", new QFilter[]{
                    new QFilter("billno", "=", reportNumber),
                    new QFilter("billstatus", "=", BillStatus.STAGE.getNumber())
            });
            if (!reportExists) {
                break;
            }
            if (this.reportImportType == ReportImportTypeEnum.IMPORT_SINGLE) {
                // 校验当前报表单据与导入sheet页的报表编码是否匹配
                DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{
                        new QFilter("billno", "=", reportNumber),
                        new QFilter("billstatus", "=", BillStatus.STAGE.getNumber())
                });
                // The loaded report always exists here, because the exists check above passed with
                // the same filters.
                long currentReportId = this.formView.getModel().getDataEntity().getLong("reportid");
                if (report.getLong("id") != currentReportId) {
                    String errMsg = ResManager.loadKDString("按【报表编码】无法匹配到当前计划编制表【%1$s】，无法引入数据。", "ReportImportDataTask_5", "tmc-fpm-business");
                    throw new KDBizException(String.format(errMsg, currentReportId));
                }
            }
        }

        // A workbook whose sheets are all hidden leaves this flag true and the map empty, so it
        // passes validation.
        if (!reportExists) {
            String errMsg = ResManager.loadKDString("按【报表编码】无法匹配到系统中暂存状态的计划编制表，无法引入数据。 ", "ReportImportDataTask_6", "tmc-fpm-business");
            throw new KDBizException(errMsg);
        }

        if (sheetMap.size() > 1) {
            String errMsg = ResManager.loadKDString("引入操作失败，仅支持引入当前体系下的同一个编报期间内的计划表数据，请检查所需引入的数据。", "ReportImportDataTask_7", "tmc-fpm-business");
            throw new KDBizException(errMsg);
        }
    }

    /**
     * Groups visible sheets by their report number. For example, sheets numbered R1, R1 and R2
     * give {R1: [s1, s2], R2: [s3]}.
     */
    private Map<String, List<Sheet>> groupSheet(XSSFWorkbook xssfWorkBook) {
        Map<String, List<Sheet>> resultMap = new HashMap<>(16);
        for (Sheet sheet : xssfWorkBook) {
            if (xssfWorkBook.isSheetHidden(xssfWorkBook.getSheetIndex(sheet))) {
                continue;
            }
            String reportNumber = ImportDataHelper.getReportNumber(sheet);
            // 跳过报表编码为空的页签
            if (StringUtils.isNotBlank(reportNumber)) {
                if (resultMap.containsKey(reportNumber)) {
                    resultMap.get(reportNumber).add(sheet);
                } else {
                    List<Sheet> sheetList = new ArrayList<>();
                    sheetList.add(sheet);
                    resultMap.put(reportNumber, sheetList);
                }
            }
        }
        return resultMap;
    }

    private void importWorkBookData(Map<String, List<Sheet>> sheetReportMap, int size) {
        int idx = 0;
        for (Map.Entry<String, List<Sheet>> entry : sheetReportMap.entrySet()) {
            String reportNumber = entry.getKey();
            // Each group is matched to the staged report with the same bill number, and that
            // report's id is passed to the batch import.
            DynamicObject report = TmcDataServiceHelper.loadSingle("fpm_report", "id", new QFilter[]{
                    new QFilter("billno", "=", reportNumber),
                    new QFilter("billstatus", "=", BillStatus.STAGE.getNumber())
            });
            this.reportImportDataBizService.importReportBatch(report.getLong("id"), entry.getValue());
            int percent = (size - (idx + entry.getValue().size())) / size * 100;
            this.updatePercent(percent, ResManager.loadKDString("任务执行中，请耐心等待", "ReportImportDataTask_8", "tmc-fpm-business"), null);
        }
    }

    /**
     * Sends the message and custom data with the percentage only when a message is given.
     * Otherwise only the percentage is reported.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }


    /**
     * Each URL's query string is split on "&" and "=" into a map. The "configKey" and "id" values
     * then locate the file in the temp file cache. For example, "?configKey=k&id=42" gives the
     * lookup get("k", "42").
     */
    private List<InputStream> getImportStreamFromCache(IPageCache pageCache) {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("reportFileUrl");
        List<InputStream> inputStreams = new ArrayList<>(16);
        if (fileUrl != null) {
            List<String> urls = (List<String>) SerializationUtils.fromJsonString(fileUrl, List.class);
            try {
                for (String url :urls) {
                    String[] reqParams = new URL(url).getQuery().split("&");

                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));

                    InputStream inputStream = content.getInputStream();
                    inputStreams.add(inputStream);
                }
            } catch (MalformedURLException e) {
                logger.error(e);
                throw new KDBizException(ResManager.loadKDString("解析上传文件失败，请稍后再试或联系管理员。", "ReportImportDataTask_9", "tmc-fpm-business"));
            }
        }
        // A missing URL entry in the page cache and an empty URL list both end here with a request
        // to upload a file.
        if (inputStreams.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请先上传Excel文档。", "ReportImportDataTask_10", "tmc-fpm-business"));
        }
        return inputStreams;
    }

    /**
     * The cast means only an .xlsx workbook is accepted. Any other workbook type throws, and
     * doExecute reports that as a failure.
     */
    private XSSFWorkbook getXssfWorkBook(InputStream inputStream) throws IOException {
        try {
            return  (XSSFWorkbook) WorkbookFactory.create(inputStream);
        } finally {
            // The stream is closed whether or not parsing succeeds. Callers must not reuse it.
            inputStream.close();
        }
    }

}
