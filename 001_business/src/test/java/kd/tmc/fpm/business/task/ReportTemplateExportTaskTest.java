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

class ReportTemplateExportTaskTest {

    private static final String TASK = "task kd.tmc.fpm.business.task.ReportTemplateExportTask ";

    @Test
    void exportsOneSheetAReportIntoATemporaryFileAndNothingWithoutIds() throws Exception {
        String out = RunnerSupport.run(PlanFixture.SYSTEM + PlanFixture.REPORTS
                + TASK + "{\"ids\": \"$ra,$rb\"}\n"
                + TASK + "{\"ids\": \"\"}\n");
        Matcher url = Pattern.compile("custom data: \\{\"taskinfo\":\"[^\"]*configKey=(\\w+)&id=(\\w+)&name=[^\"]*\",\"success\":true}").matcher(out);
        assertTrue(url.find(), out);
        // no ids: the task stops after its first progress, with no result
        assertTrue(out.endsWith("status: COMPLETED, progress: 0\n   message: 已开启并发执行任务\n"), out);

        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (Workbook book = WorkbookFactory.create(files.get(url.group(1), url.group(2)).getInputStream())) {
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
}
