/*
 * Tests the plan bills' Excel tasks by running scripts through RunnerSupport on PlanFixture data
 * and reading the text output. Export writes a workbook into the temp file cache and reports its
 * URL in its custom data. The FILE pattern pulls out that URL along with the configKey and id that
 * FILES needs to read the file back. The import tests open a view page in the same script and pass
 * its id as pageId, optionally after editing an exported workbook and saving it under a new URL.
 * The click tests run the click task after an export and check what it does to the task and to the
 * views.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/** The plan bills' Excel tasks: template export, batch import (started from a form page) and the click on the task. */
class ReportExcelTasksTest {

    /**
     * Task script prefixes; each is followed by the task's JSON parameters.
     */
    private static final String EXPORT = "task kd.tmc.fpm.business.task.ReportTemplateExportTask ";
    private static final String IMPORT = "task kd.tmc.fpm.business.task.ReportImportDataTask ";
    /**
     * Groups: 1 is the whole file URL, 2 the configKey and 3 the id.
     */
    private static final Pattern FILE = Pattern.compile("custom data: \\{\"taskinfo\":\"([^\"]*configKey=(\\w+)&id=(\\w+)&name=[^\"]*)\",\"success\":true}");
    /** Staged copies of the fixture's reports (bills S-A, S-B; rows 7101-7103): only staged bills take imported data. */
    private static final String STAGED = PlanFixture.REPORTS.replace("\"C\"", "\"A\"").replace("\"R-", "\"S-").replace("700", "710");
    /**
     * The cast exposes get(configKey, id) and saveAsUrl; it fails with a ClassCastException if the
     * temp file cache is of another type.
     */
    private static final TempFileCacheDownloadable FILES = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();

    /** Exports the reports of A and B; the output and the exported file's URL (groups: url, configKey, id). */
    private static Matcher export(String reports, String more) {
        // The script stores the system and the reports, exports $ra and $rb, then runs the extra
        // lines.
        String out = RunnerSupport.run(PlanFixture.SYSTEM + reports + EXPORT + "{\"ids\": \"$ra,$rb\"}\n" + more);
        // find stops at the first match, so an extra export with no ids cannot change which file
        // is returned.
        Matcher file = FILE.matcher(out);
        assertTrue(file.find(), out);
        // no ids: the task stops after its first progress, with no result
        assertTrue(more.isEmpty() || out.endsWith("status: COMPLETED, progress: 0\n   message: 已开启并发执行任务\n"), out);
        return file;
    }

    private static Workbook open(Matcher file) throws Exception {
        // Reads the exported file back through the cache by configKey and id.
        return WorkbookFactory.create(FILES.get(file.group(2), file.group(3)).getInputStream());
    }

    @Test
    void exportsOneSheetAReportWithItsAmountsIntoATemporaryFileAndNothingWithoutIds() throws Exception {
        try (Workbook book = open(export(PlanFixture.REPORTS, EXPORT + "{\"ids\": \"\"}\n"))) {
            DataFormatter text = new DataFormatter();
            List<String> sheets = new ArrayList<>();
            // Each sheet name loses a leading number and ")" so that the joined text stays the
            // same whatever the sheet order.
            for (Sheet sheet : book) {
                // header: system, report number, org; the period column, then subject = amount rows
                StringBuilder line = new StringBuilder(sheet.getSheetName().replaceFirst("^\\d\\)", ""));
                // Each pair is {row, column}: row 1 columns 1-3 are the header, (4,2) the period,
                // and rows 5-6 hold subject (column 1) and amount (column 2); amounts are joined
                // with "=", e.g. {5,2} adds "=100.00".
                for (int[] at : new int[][]{{1, 1}, {1, 2}, {1, 3}, {4, 2}, {5, 1}, {5, 2}, {6, 1}, {6, 2}}) {
                    line.append(at[1] == 2 && at[0] > 4 ? "=" : " ").append(text.formatCellValue(sheet.getRow(at[0]).getCell(at[1])));
                }
                sheets.add(line.toString());
            }
            // Sorting removes any dependence on sheet order.
            sheets.sort(null);
            // B has no Purchase out amount, so nothing follows its "=".
            assertEquals("[Sub A_A Jan_Sub A_人民币 SYS R-A A Jan Sales in=100.00 Purchase out=40.00, "
                    + "Sub B_B Jan_Sub B_人民币 SYS R-B B Jan Sales in=70.00 Purchase out=]", sheets.toString());
        }
    }

    @Test
    void importOfAnExportedSheetWithChangedAmountsUpdatesTheReportsRows() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The staged copies are exported, because only staged bills accept imported data.
        try (Workbook book = open(export(STAGED, ""))) {
            for (Sheet sheet : book) {
                // A: Sales in 100 -> 120; B: Purchase out (no row yet) -> 30
                boolean a = sheet.getSheetName().contains("Sub A");
                // Row 5 column 2 is the Sales in amount and row 6 column 2 the Purchase out
                // amount, following the layout read in the export test.
                sheet.getRow(a ? 5 : 6).getCell(2).setCellValue(a ? 120 : 30);
            }
            // Written to memory before the workbook is closed by the try block.
            book.write(bytes);
        }
        // Saving the edited bytes gives a new URL that the import task can fetch.
        String url = FILES.saveAsUrl("changed.xlsx", new ByteArrayInputStream(bytes.toByteArray()), 600);
        // The page id must match the opened view page; the URL list is a JSON array carried as an
        // escaped string inside the JSON parameters.
        String out = RunnerSupport.run("view page imp2\n" + IMPORT + "{\"pageId\": \"imp2\", \"reportImportType\": \"batch\", \"reportFileUrl\": \"[\\\"" + url + "\\\"]\"}");
        assertTrue(out.contains("custom data: {\"success\":true}"), out);
        // the stored rows keep their ids and take the new amounts; B gets a new row
        List<String> rows = QueryServiceHelper.query("fpm_report", "billno,maindimentry.id,maindimentry.subjectmem.number,maindimentry.planamt",
                new QFilter[]{new QFilter("billno", "in", List.of("S-A", "S-B"))}).stream()
                .map(r -> r.getString("billno") + " " + (r.getLong("maindimentry.id") < 8000 ? r.getLong("maindimentry.id") : "new") + " "
                        + r.getString("maindimentry.subjectmem.number") + "=" + r.getBigDecimal("maindimentry.planamt").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
        // Sorted lines make the check order-independent; ids of 8000 and above are printed as
        // "new" because a new row's id is not fixed.
        assertEquals("[S-A 7101 S-IN=120, S-A 7102 S-OUT=40, S-B 7103 S-IN=70, S-B new S-OUT=30]", rows.toString());
    }

    @Test
    void importOfAnExportedSheetKeepsTheZipBombCheckOfThisJvm() {
        // The whole URL of the exported, still audited reports is passed to the import.
        String url = export(PlanFixture.REPORTS, "").group(1);
        String out = RunnerSupport.run("view page imp3\n" + IMPORT + "{\"pageId\": \"imp3\", \"reportImportType\": \"batch\", \"reportFileUrl\": \"[\\\"" + url + "\\\"]\"}");
        // the sheet is read (its audited bills are then refused) and the JVM's minimum inflate ratio stays POI's default
        assertTrue(out.contains("无法匹配到系统中暂存状态的计划编制表"), out);
        assertEquals(0.01d, ZipSecureFile.getMinInflateRatio());
    }

    @Test
    void importRefusesNoFileTwoFilesAndBillsThatAreNoLongerStaged() {
        // One exported URL serves the import calls with no file, two files and one file.
        String url = export(PlanFixture.REPORTS, "").group(1);
        String params = "{\"pageId\": \"imp\", \"reportImportType\": \"batch\", \"reportFileUrl\": ";
        String out = RunnerSupport.run(String.join("\n", "view page imp",
                IMPORT + "{\"pageId\": \"imp\", \"reportImportType\": \"batch\"}",
                IMPORT + params + "\"[\\\"" + url + "\\\",\\\"" + url + "\\\"]\"}",
                // the exported bills are audited: only staged bills take imported data
                IMPORT + params + "\"[\\\"" + url + "\\\"]\"}"));
        assertTrue(out.contains("\"errorMessage\":\"请先上传Excel文档。\",\"success\":false}"), out);
        assertTrue(out.contains("\"errorMessage\":\"仅支持引入一个Excel文件数据，请确认。\",\"success\":false}"), out);
        assertTrue(out.contains("\"errorMessage\":\"按【报表编码】无法匹配到系统中暂存状态的计划编制表，无法引入数据。 \",\"success\":false}"), out);
        // Splitting with limit -1 keeps trailing parts, so the part count minus one is the number
        // of page cache services added for page imp, one for each of the three imports.
        assertEquals(3, out.split("view.addService\\(\"kd.bos.form.IPageCache\",\\{[^\\n]*\"pageId\":\"imp\"}\\)", -1).length - 1, out);
    }

    @Test
    void clickClearsAnEndedTaskAndReopensTheProgressOfARunningOneOnlyFromItsOpenPage() {
        String click = "task kd.tmc.fpm.business.task.ReportImportDataClickTask ";
        // The export with empty ids ends without a result; the three clicks then cover an ended
        // task, a running one without a parent page and one with a parent page.
        String out = RunnerSupport.run(String.join("\n", "view page main",
                EXPORT + "{\"ids\": \"\"}",
                click + "{\"appId\": \"fpm\"}",
                click + "{\"running\": true, \"appId\": \"fpm\"}",
                click + "{\"running\": true, \"appId\": \"fpm\", \"caption\": \"引入数据\", \"parentPageId\": \"imp\"}"));
        // A click on a task that is not running clears it and reports that the task has ended.
        assertTrue(out.contains("   clear task: true\n   view.showMessage(\"任务已经结束\")\n"), out);
        // A running task without parentPageId is kept, and the progress form is not opened.
        assertTrue(out.contains("   clear task: false\n   view.showMessage(\"启动任务的页面已经关闭，不能再打开进度界面\")\n"), out);
        // With parentPageId imp, the parent view opens sch_taskprogress as a modal with the task
        // id and the caption, and the action is sent to page imp.
        assertTrue(Pattern.compile("clear task: false\n   parent view.showForm\\(\\{\"caption\":\"引入数据\",\"customParams\":\\{[^\n]*\"sch_taskid\":\"\\w+\",\"ServiceAppId\":\"fpm\"},"
                + "\"formId\":\"sch_taskprogress\",\"openStyle\":\\{\"showType\":\"Modal\"}[^\n]*\n   view.sendFormAction\\(\"PlainView\\[imp]\"\\)").matcher(out).find(), out);
    }
}
