/*
 * Builds a stored plan report into the spreadsheet model and checks two consumers of it: the
 * commands sent to the spreadsheet control, and the Excel workbook export. Each test stores a
 * report through the runner with SheetPlanFixture's system and report script, then looks it up by
 * bill number. The command test loads the report through ReportManageService with a page cache and
 * turns its current calculation model into a Book. It then runs the initialization generator chain
 * on an invoker and reads back the recorded commands. The export tests read the written file back
 * from the temp-file cache, using the configKey and id found in the returned URL.
 */
package kd.tmc.fpm.business.spread;

import static kd.tmc.fpm.business.SheetPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.SheetPlanFixture.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;
import kd.tmc.fpm.business.cache.FpmPageCacheService;
import kd.tmc.fpm.business.mvc.service.impl.ReportManageService;
import kd.tmc.fpm.business.spread.command.generator.ReportInitializationGenerator;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.SheetFrozenInfo;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * The report spreadsheet built from a plan report's template: the commands the spreadsheet control is
 * sent to show it, and the Excel export of the same sheet. Rows: in (1), out (2), net = in - out (3);
 * column 1: January.
 */
class ReportSpreadTest {

    /** Stores the report and returns its id and its plan system's id. */
    private static long[] storeReport(String var, String billNo, int firstRowId) {
        // One report for org $a with two data rows, in 100 and out 40, whose ids are firstRowId
        // and firstRowId + 1; each test passes its own start (5101, 5201, 5301) so the row ids
        // never coincide.
        RunnerSupport.run(SYSTEM + report(var, "$a", "A", "A", "reportplan", firstRowId, "$in", 100, 0, firstRowId + 1, "$out", 40, 0));
        // The caller must pass the bill number that report(...) stores for var, as "S1" for "$s1";
        // otherwise queryOne finds no row.
        DynamicObject rep = QueryServiceHelper.queryOne("fpm_report", "id,bodysys", new QFilter[]{new QFilter("billno", "=", billNo)});
        return new long[]{rep.getLong("id"), rep.getLong("bodysys")};
    }

    @Test
    void theSheetOfAReportIsSentAsItsCellsStylesSpansAndFrozenHeaders() {
        long[] ids = storeReport("$s1", "S1", 5101);
        // The false flag and the page cache named "spread-test" are passed as they stand; getData
        // yields the data manager whose current calculation model feeds the generator.
        IReportDataManagerV2 manager = new ReportManageService().loadReport(ids[0], ids[1], false, new FpmPageCacheService("spread-test")).getData();
        Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(manager.getCurrCalcModel());
        SpreadCommandInvoker invoker = new SpreadCommandInvoker("report");
        // generatorChain builds the command chain on the invoker and execCommand runs it, which
        // fills the command list read below.
        new ReportInitializationGenerator(Collections.singletonList(10), Collections.singletonList(5)).generatorChain(invoker, book).execCommand();

        // The merge function keeps the first command of each method name; without it, a repeated
        // method name would make toMap throw IllegalStateException.
        Map<String, List<Object>> commands = invoker.getCommands().stream()
                .collect(Collectors.toMap(SpreadCommandInvoker.SpreadCommand::getMethod, SpreadCommandInvoker.SpreadCommand::getParams, (a, b) -> a));
        assertTrue(commands.keySet().containsAll(Arrays.asList("updateCellValue2", "setSpan", "setCellStyle", "frozenSheet")), commands.keySet().toString());
        // header texts and the stored amounts, the net cell computed from them
        List<?> values = (List<?>) commands.get("updateCellValue2").get(0);
        // Each cell is rendered as "r,c=value", with text trimmed and numbers normalized through
        // BigDecimal.stripTrailingZeros (100.00 becomes 100), then sorted so command order does
        // not matter; the net cell is 100 - 40 = 60.
        assertEquals("0,1=Jan 1,0=Sales in 1,1=100 2,0=Purchase out 2,1=40 3,0=Net 3,1=60", values.stream().map(Map.class::cast)
                .map(v -> v.get("r") + "," + v.get("c") + "=" + (v.get("v") instanceof String ? ((String) v.get("v")).trim() : new java.math.BigDecimal(String.valueOf(v.get("v")))
                        .stripTrailingZeros().toPlainString())).sorted().collect(Collectors.joining(" ")));
        // the header row and the subject column stay in view
        SheetFrozenInfo frozen = (SheetFrozenInfo) commands.get("frozenSheet").get(0);
        // 1/1 keeps one header row and one subject column frozen.
        assertEquals("1/1", frozen.getR() + "/" + frozen.getC());
    }

    @Test
    void theExcelExportWritesTheSheetOfEachReport() throws Exception {
        long[] ids = storeReport("$x1", "X1", 5201);
        // item1 is the success flag and item2 the download URL, which doubles as the failure
        // message in the assertion.
        Tuple<Boolean, String> exported = new ReportPlanFormsExportImpl(Set.of(ids[0])).export();
        assertTrue(exported.item1, exported.item2);
        String url = exported.item2;
        // Both keys are taken from the URL's query string by regex; if a key were absent,
        // replaceAll would return the whole URL and the cache lookup would fail.
        String configKey = url.replaceAll(".*configKey=(\\w+).*", "$1");
        String id = url.replaceAll(".*[?&]id=(\\w+).*", "$1");
        // The cast gives access to get(configKey, id), which returns the written workbook file.
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (Workbook workbook = WorkbookFactory.create(files.get(configKey, id).getInputStream())) {
            assertEquals(1, workbook.getNumberOfSheets());
            Sheet sheet = workbook.getSheetAt(0);
            // The sheet name joins the org's name and the bill number with underscores, as in "Sub
            // A_X1_".
            assertTrue(sheet.getSheetName().contains("Sub A_X1_"), sheet.getSheetName());
            DataFormatter text = new DataFormatter();
            StringBuilder cells = new StringBuilder();
            // Every cell is formatted as displayed and ended with "|", so the regex below can
            // match labels next to their amounts while allowing an optional ".00".
            sheet.forEach(row -> row.forEach(cell -> cells.append(text.formatCellValue(cell).trim()).append('|')));
            assertTrue(cells.toString().matches("(?s).*Jan\\|.*Sales in\\|100(\\.00)?\\|.*Purchase out\\|40(\\.00)?\\|.*Net\\|60(\\.00)?\\|.*"), cells.toString());
        }
    }

    @Test
    void theExcelExportOfTwoReportsNamesEachSheetWithItsOwnReportNumber() throws Exception {
        // Two reports for the same org: Y1 with in 100 and out 40, Y2 with a single in row of 70.
        RunnerSupport.run(SYSTEM + report("$y1", "$a", "A", "A", "reportplan", 5301, "$in", 100, 0, 5302, "$out", 40, 0) + "\n"
                + report("$y2", "$a", "A", "A", "reportplan", 5303, "$in", 70, 0));
        Set<Long> ids = QueryServiceHelper.query("fpm_report", "id", new QFilter[]{new QFilter("billno", "in", List.of("Y1", "Y2"))})
                .stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
        Tuple<Boolean, String> exported = new ReportPlanFormsExportImpl(ids).export();
        assertTrue(exported.item1, exported.item2);
        String url = exported.item2;
        TempFileCacheDownloadable files = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try (Workbook workbook = WorkbookFactory.create(files.get(url.replaceAll(".*configKey=(\\w+).*", "$1"), url.replaceAll(".*[?&]id=(\\w+).*", "$1")).getInputStream())) {
            List<String> numbers = new java.util.ArrayList<>();
            // Each sheet name is cut down to the bill number between "Sub A_" and the next
            // underscore; the names are sorted because the workbook's sheet order is not part of
            // the check.
            workbook.forEach(sheet -> numbers.add(sheet.getSheetName().replaceAll(".*Sub A_(\\w+)_.*", "$1")));
            numbers.sort(null);
            assertEquals("[Y1, Y2]", numbers.toString());
        }
    }
}
