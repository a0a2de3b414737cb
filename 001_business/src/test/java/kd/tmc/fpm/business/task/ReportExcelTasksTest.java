package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.tmc.fpm.business.RunnerSupport;

/** The plan bills' Excel tasks: template export, batch import (started from a form page) and the click on the task. */
class ReportExcelTasksTest {

    private static final String EXPORT = "task kd.tmc.fpm.business.task.ReportTemplateExportTask ";
    private static final String IMPORT = "task kd.tmc.fpm.business.task.ReportImportDataTask ";
    private static final Pattern FILE = Pattern.compile("custom data: \\{\"taskinfo\":\"([^\"]*configKey=(\\w+)&id=(\\w+)&name=[^\"]*)\",\"success\":true}");

    /** Exports the audited reports of A and B; the output and the exported file's URL (groups: url, configKey, id). */
    private static Matcher export(String more) {
        String out = RunnerSupport.run(PlanFixture.SYSTEM + PlanFixture.REPORTS + EXPORT + "{\"ids\": \"$ra,$rb\"}\n" + more);
        Matcher file = FILE.matcher(out);
        assertTrue(file.find(), out);
        // no ids: the task stops after its first progress, with no result
        assertTrue(more.isEmpty() || out.endsWith("status: COMPLETED, progress: 0\n   message: 已开启并发执行任务\n"), out);
        return file;
    }

    @Test
    void exportsOneSheetAReportIntoATemporaryFileAndNothingWithoutIds() throws Exception {
        Matcher file = export(EXPORT + "{\"ids\": \"\"}\n");
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (Workbook book = WorkbookFactory.create(files.get(file.group(2), file.group(3)).getInputStream())) {
            DataFormatter text = new DataFormatter();
            List<String> sheets = new ArrayList<>();
            for (Sheet sheet : book) {
                // header: system, report number, org; then the subject rows of the template
                sheets.add(sheet.getSheetName().replaceFirst("^\\d\\)", "") + " " + text.formatCellValue(sheet.getRow(1).getCell(1))
                        + " " + text.formatCellValue(sheet.getRow(1).getCell(2)) + " " + text.formatCellValue(sheet.getRow(1).getCell(3))
                        + " " + text.formatCellValue(sheet.getRow(9).getCell(2)) + "/" + text.formatCellValue(sheet.getRow(10).getCell(2)));
            }
            sheets.sort(null);
            assertEquals("[Sub A_A Jan_Sub A_人民币_计划额度 SYS R-A A Sales in/Purchase out, "
                    + "Sub B_B Jan_Sub B_人民币_计划额度 SYS R-B B Sales in/Purchase out]", sheets.toString());
        }
    }

    @Test
    void importRefusesNoFileTwoFilesAndBillsThatAreNoLongerStaged() {
        String url = export("").group(1);
        String params = "{\"pageId\": \"imp\", \"reportImportType\": \"batch\", \"reportFileUrl\": ";
        String out = RunnerSupport.run(String.join("\n", "view page imp",
                IMPORT + "{\"pageId\": \"imp\", \"reportImportType\": \"batch\"}",
                IMPORT + params + "\"[\\\"" + url + "\\\",\\\"" + url + "\\\"]\"}",
                // the exported bills are audited: only staged bills take imported data
                IMPORT + params + "\"[\\\"" + url + "\\\"]\"}"));
        assertTrue(out.contains("\"errorMessage\":\"请先上传Excel文档。\",\"success\":false}"), out);
        assertTrue(out.contains("\"errorMessage\":\"仅支持引入一个Excel文件数据，请确认。\",\"success\":false}"), out);
        assertTrue(out.contains("\"errorMessage\":\"按【报表编码】无法匹配到系统中暂存状态的计划编制表，无法引入数据。 \",\"success\":false}"), out);
        assertEquals(3, out.split("view.addService\\(\"kd.bos.form.IPageCache\",\\{[^\\n]*\"pageId\":\"imp\"}\\)", -1).length - 1, out);
    }

    @Test
    void clickClearsAnEndedTaskAndReopensTheProgressOfARunningOneOnlyFromItsOpenPage() {
        String click = "task kd.tmc.fpm.business.task.ReportImportDataClickTask ";
        String out = RunnerSupport.run(String.join("\n", "view page main",
                EXPORT + "{\"ids\": \"\"}",
                click + "{\"appId\": \"fpm\"}",
                click + "{\"running\": true, \"appId\": \"fpm\"}",
                click + "{\"running\": true, \"appId\": \"fpm\", \"caption\": \"引入数据\", \"parentPageId\": \"imp\"}"));
        assertTrue(out.contains("   clear task: true\n   view.showMessage(\"任务已经结束\")\n"), out);
        assertTrue(out.contains("   clear task: false\n   view.showMessage(\"启动任务的页面已经关闭，不能再打开进度界面\")\n"), out);
        assertTrue(Pattern.compile("clear task: false\n   parent view.showForm\\(\\{\"caption\":\"引入数据\",\"customParams\":\\{[^\n]*\"sch_taskid\":\"\\w+\",\"ServiceAppId\":\"fpm\"},"
                + "\"formId\":\"sch_taskprogress\",\"openStyle\":\\{\"showType\":\"Modal\"}[^\n]*\n   view.sendFormAction\\(\"PlainView\\[imp]\"\\)").matcher(out).find(), out);
    }
}
