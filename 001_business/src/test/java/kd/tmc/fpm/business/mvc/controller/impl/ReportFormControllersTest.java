/*
 * Drives the form controllers in two ways. One is as "mvc" lines in scripts run by
 * RunnerSupport.run, whose transcript is cut into jobs with job(out, n, name). The other is
 * constructing a controller directly with a Proxy view that records each call, read back with arg.
 * Scripts start from SheetPlanFixture.SYSTEM, or from DETAIL_SYSTEM derived from it by text
 * replacement, and add plans(base): plans of orgs A and B, HQ's summary plan report and a summary
 * plan record. Their entry ids are offset by base, and every call of plans here uses a different
 * base. Stored results are read back through QueryServiceHelper and compared after trailing zeros
 * are stripped.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static kd.tmc.fpm.business.SheetPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.SheetPlanFixture.bookCell;
import static kd.tmc.fpm.business.SheetPlanFixture.job;
import static kd.tmc.fpm.business.SheetPlanFixture.report;
import static kd.tmc.fpm.business.SheetPlanFixture.updatedCell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;

/**
 * The form controllers without a spreadsheet: linked execution records of a cell, the evaluation of
 * summary plan amounts, the inspection started from the form and the report data verification (of the
 * stored report, of the sheet open on the form and of a summary plan's report); and the analysis sheets
 * opened from a summary plan (its orgs' sub report and the analysis on a detail template).
 * Where a form hands the same object to two calls (the verify DTO) or reads what its view was given,
 * the controller is driven with a recording view in place of the runner's plain view.
 */
class ReportFormControllersTest {

    /**
     * Prefix of an "mvc" script line; the controller's simple class name, the method and the JSON
     * arguments follow it.
     */
    private static final String CTRL = "mvc kd.tmc.fpm.business.mvc.controller.impl.";

    /** A verification rule on the plan amounts of S-OUT (checked) and S-IN: var/number, name, relation, orgs it applies to. */
    private static final String RULE = "store $%s fpm_reportcheckrule {\"number\": \"%1$s\", \"name\": \"%s\", \"bodysysmanage\": \"$sys\", \"checktype\": \"IN_TABLE\", \"reporttype\": [\"$month\"],"
            + " \"checkeffect\": \"WARN\", \"dataverifyrel\": \"%s\", \"expression\": \"S-OUT %3$s S-IN\", \"enable\": \"1\", \"valueformulavalue_tag\": \"fplantamt\","
            + " \"valuedformulavalue_tag\": \"fplantamt\", \"entryentity\": [{\"dimension\": \"$dorg\", \"mulmembers\": [%s]}],"
            + " \"checkdimensionvalue_tag\": \"[{\\\"dimensionId\\\": $dsub, \\\"dimsionEnums\\\": \\\"SUBJECTS\\\", \\\"memberParams\\\": [{\\\"dimensionMemberId\\\": $out}]}]\","
            + " \"checkeddimensionvalue_tag\": \"[{\\\"dimensionId\\\": $dsub, \\\"dimsionEnums\\\": \\\"SUBJECTS\\\", \\\"memberParams\\\": [{\\\"dimensionMemberId\\\": $in}]}]\"}";

    /** Plans of A (in 100 of which 30 executed, out 40) and B (in 70), and HQ's summary plan over them (in 170, out 40). */
    private static String plans(int base) {
        // The summary cells sit at base + 11 (in) and base + 12 (out). A's rows are base + 1 (in)
        // and base + 2 (out); B's row is base + 3.
        int sumIn = base + 11;
        int sumOut = base + 12;
        // The replace splices a sourceidentry list into the summary report text at its "]}". It
        // links the in cell to A's and B's in rows, and the out cell to A's out row. The summary
        // config puts HQ, with sum audit, above A and B. Record SP-base points at $rs through
        // originalreportids.
        return String.join("\n",
                report("$ra", "$a", "C", "C", "reportplan", base + 1, "$in", 100, 30, base + 2, "$out", 40, 0),
                report("$rb", "$b", "C", "C", "reportplan", base + 3, "$in", 70, 0),
                report("$rs", "$hq", "A", "A", "sumplan", sumIn, "$in", 170, 0, sumOut, "$out", 40, 0).replace("]}", "], \"sourceidentry\": ["
                        + String.format("{\"rdi_reportdataid\": %1$s, \"sourcedocid\": %2$s}, {\"rdi_reportdataid\": %1$s, \"sourcedocid\": %3$s}, ", sumIn, base + 1, base + 3)
                        + String.format("{\"rdi_reportdataid\": %s, \"sourcedocid\": %s}]}", sumOut, base + 2)),
                "store $cfg fpm_summaryconfig {\"number\": \"SC\", \"name\": \"Sum\", \"bodysys\": \"$sys\", \"sumreporttype\": [\"$month\"], \"enable\": \"1\","
                        + " \"treeentryentity\": [{\"sum_reportorg\": \"$hq\", \"sum_issumaudit\": true}, {\"sum_reportorg\": \"$a\"}, {\"sum_reportorg\": \"$b\"}]}",
                "store $sp fpm_reportplansum {\"billno\": \"SP-" + base + "\", \"name\": \"SP\", \"billstatus\": \"A\", \"planstatus\": \"A\", \"bodysys\": \"$sys\","
                        + " \"reportorg\": \"$hq\", \"reporttype\": \"$month\", \"reportperiod\": \"$jan\", \"originalreportids\": \"$rs\", \"exratetable\": \"$rates\","
                        + " \"exchangeratedate\": \"2024-01-01\", \"amountunit\": \"one\", \"summarytype\": \"REPORTPLAN\", \"creator\": \"$u\"}");
    }

    /**
     * The plan system with the subject "in" entered in detail on the detail template T1-D (page org and
     * currency, columns the subject and the periods January and February, expanded), and February.
     */
    private static final String DETAIL_SYSTEM = detailSystem();

    /**
     * Makes two replacements on SYSTEM. Subject "in" moves from report way 0 to 3, with
     * subtemplate $dtpl. February, the detail template $dtpl and its backup $dbak are inserted
     * just before "store $tpl ", so they are stored ahead of the main template.
     */
    private static String detailSystem() {
        // Shared by the template and its backup. Only releasestatus on the template and
        // templateid, which points at $dtpl, on the backup tell them apart.
        String head = "{\"number\": \"T1-D\", \"name\": \"Detail\", \"model\": \"$sys\", \"templatetype\": \"DET\", \"templateuses\": \"planning\","
                + " \"ismaintable\": false, \"amountunit\": \"one\", ";
        // Org and currency are on the page; subject "in" and the two months are columns, and
        // isopen expands the period column.
        String dims = "\"dimsettingentry\": [{\"dim\": \"$dorg\", \"type\": \"page\", \"sequence\": 1, \"plantemplatemember\": [\"$a\", \"$b\"]},"
                + " {\"dim\": \"$dcur\", \"type\": \"page\", \"sequence\": 2, \"plantemplatemember\": [\"$cur\"]},"
                + " {\"dim\": \"$dsub\", \"type\": \"col\", \"sequence\": 3, \"plantemplatemember\": [\"$in\"]},"
                + " {\"dim\": \"$dper\", \"type\": \"col\", \"sequence\": 4, \"plantemplatemember\": [\"$jan\", \"$feb\"], \"isopen\": true}],"
                + " \"subjecttentry\": [{\"subject\": \"$in\", \"reportways\": \"0\", \"isleaf\": true}], \"currencymember\": [\"$cur\"],"
                + " \"metricentry\": [{\"newmetrictype\": \"$mplan\", \"preset\": true}]}";
        return SYSTEM.replace("{\"subject\": \"$in\", \"reportways\": \"0\", \"isleaf\": true}",
                        "{\"subject\": \"$in\", \"reportways\": \"3\", \"subtemplate\": \"$dtpl\", \"isleaf\": true}")
                .replace("store $tpl ", String.join("\n",
                        "store $feb fpm_member {\"number\": \"2024-02\", \"name\": \"Feb\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\","
                                + " \"parent\": \"$y\", \"level\": 2, \"isleaf\": true, \"sumtype\": \"PLUS\", \"periodtype\": \"M\", \"reporttype\": \"$month\","
                                + " \"startdate\": \"2024-02-01\", \"enddate\": \"2024-02-29\"}",
                        "store $dtpl fpm_template " + head + "\"releasestatus\": true, " + dims,
                        "store $dbak fpm_template_bak " + head + "\"templateid\": \"$dtpl\", " + dims,
                        "store $tpl "));
    }

    /** A's January report on T1-D (under the main template): per line its entry ids and plan amounts of January and February. */
    private static String detailReport(String var, int... idJanFebs) {
        // Reads triples of (first entry id, January amount, February amount). Each triple becomes
        // two main rows: January at the id and February at id + 1, placed at origindatarow triple
        // index + 1 and origindatacol 1 or 2. For example, 2621, 60, 6, 2623, 40, 4 gives 2621
        // (Jan 60, row 1 col 1), 2622 (Feb 6, row 1 col 2), 2623 (Jan 40, row 2 col 1) and 2624
        // (Feb 4, row 2 col 2). That is why callers step the ids by two.
        StringBuilder main = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < idJanFebs.length; i += 3) {
            for (int month = 0; month < 2; month++) {
                int id = idJanFebs[i] + month;
                // Both builders grow together, so the separator worked out from main also serves
                // detail.
                String sep = main.length() == 0 ? "" : ", ";
                main.append(sep).append(String.format("{\"id\": %s, \"system\": \"$sys\", \"orgmem\": \"$a\", \"currencymem\": \"$cur\", \"periodmem\": \"%s\","
                        + " \"subjectmem\": \"$in\", \"planamt\": %s, \"orgplanamt\": %3$s, \"maintable\": false, \"effectflag\": true, \"amountunit\": \"one\","
                        + " \"entryreportperiod\": \"$jan\", \"origindatarow\": %s, \"origindatacol\": %s}", id, month == 0 ? "$jan" : "$feb",
                        idJanFebs[i + 1 + month], i / 3 + 1, month + 1));
                // Each main row gets a detail entry keyed by its id.
                detail.append(sep).append("{\"maindimdataid\": ").append(id).append('}');
            }
        }
        // The bill number is the variable without its "$", in upper case: "$rda" gives "RDA", the
        // planReportNumber that approval gives the detail lines.
        return "store " + var + " fpm_report {\"billno\": \"" + var.substring(1).toUpperCase() + "\", \"billstatus\": \"C\", \"planstatus\": \"C\", \"bodysys\": \"$sys\","
                + " \"template\": \"$dtpl\", \"templatebak\": \"$dbak\", \"parenttemplate\": \"$tpl\", \"reportorg\": \"$a\", \"reportperiod\": \"$jan\","
                + " \"periodlist\": [\"$jan\"], \"currencyrange\": [\"$cur\"], \"exratetable\": \"$rates\", \"exchangeratedate\": \"2024-01-01\", \"initflag\": true,"
                + " \"reportplantype\": \"reportplan\", \"changestatus\": \"unchange\", \"maindimentry\": [" + main + "], \"detailentry\": [" + detail + "]}";
    }

    /**
     * HQ's approval of its summary cell (in, entry base + 11): A's row (base + 1) approved at the given
     * amount, B's (base + 3) at 70, and the given detail lines (entry id, approved, original) of A's
     * detail report $rda.
     */
    private static String approval(int base, String aApproved, int... detailIdApprovedOriginal) {
        // Detail lines arrive as triples (entry id, approved, original). Each is written with a
        // leading comma so it continues the amtDetailInfoList after B's entry.
        StringBuilder details = new StringBuilder();
        for (int i = 0; i < detailIdApprovedOriginal.length; i += 3) {
            details.append(String.format(", {\"reportId\": \"$rda\", \"reportDataId\": %s, \"approvedAmt\": %s, \"originalApprovedAmt\": %s,"
                    + " \"evalAdjustReason\": \"detail cut\", \"evalDetail\": true, \"planReportNumber\": \"RDA\", \"fillUser\": \"$u\"}",
                    detailIdApprovedOriginal[i], detailIdApprovedOriginal[i + 1], detailIdApprovedOriginal[i + 2]));
        }
        return String.format("{\"systemId\": \"$sys\", \"summaryt\": \"REPORTPLAN\", \"member\": \"$hq\", \"orgReportType\": \"$month\","
                + " \"orgReportPeriod\": \"$jan\", \"exRateTable\": \"$rates\", \"exRateDate\": \"2024-01-01\", \"amountUnit\": \"ONE\", \"sumPlanRecordId\": \"$sp\","
                + " \"amountAmtInfoList\": [{\"reportDataId\": %1$s, \"reportDataIdStr\": \"%1$s\", \"approvedAmt\": 170, \"amtDetailInfoList\": ["
                + "{\"reportId\": \"$ra\", \"reportDataId\": %2$s, \"approvedAmt\": %4$s, \"originalApprovedAmt\": 100, \"evalAdjustReason\": \"cut\","
                + " \"evalDetail\": false, \"planReportNumber\": \"RA\", \"fillUser\": \"$u\"},"
                + " {\"reportId\": \"$rb\", \"reportDataId\": %3$s, \"approvedAmt\": 70, \"originalApprovedAmt\": 70, \"evalDetail\": false,"
                + " \"planReportNumber\": \"RB\", \"fillUser\": \"$u\"}%5$s]}]}", base + 11, base + 1, base + 3, aApproved, details);
    }

    /**
     * Returns the id of the row of the entity whose field equals value.
     */
    private static long id(String entity, String field, Object value) {
        return QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter(field, "=", value)}).getLong("id");
    }

    /** A view of the given form interface that records the calls made on it ({name, args}). */
    private static <V> V recordingView(Class<V> type, List<Object[]> calls) {
        // The default page id is "java-" plus the interface's simple name, for example
        // "java-IEvaluateView".
        return recordingView(type, calls, "java-" + type.getSimpleName());
    }

    /** The same on the given page (whose page cache holds a sheet the form shows). */
    private static <V> V recordingView(Class<V> type, List<Object[]> calls, String pageId) {
        // Each call is logged with its name and argument array before it is answered. getPageId
        // returns the given page, so a controller that reads the page cache looks on that page.
        // Every other method returns null, so view methods with a primitive result would throw,
        // because null can't be unboxed.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(new Object[]{method.getName(), args});
            return "getPageId".equals(method.getName()) ? pageId : null;
        }));
    }

    private static Object arg(List<Object[]> calls, String method) {
        // Returns the first argument of the first recorded call of the named method, or null if
        // the view never received that call.
        return calls.stream().filter(c -> method.equals(c[0])).map(c -> ((Object[]) c[1])[0]).findFirst().orElse(null);
    }

    /**
     * Returns one row of the entity, with the listed fields, found by bill number.
     */
    private static DynamicObject head(String entity, String fields, String billNo) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    @Test
    void linkedExecutionRecordsShowTheCellAndTheRowsItSumsAndNeedACellWithData() {
        // With base 2100 the summary in cell is 2111. The second call gives no reportDataId.
        String out = RunnerSupport.run(SYSTEM + plans(2100) + "\n" + String.join("\n",
                CTRL + "ReportLinkExecRecordManageController loadLimitRecords [{\"systemId\": \"$sys\", \"reportId\": \"$rs\", \"reportDataId\": 2111}]",
                CTRL + "ReportLinkExecRecordManageController loadLimitRecords [{\"systemId\": \"$sys\", \"reportId\": \"$rs\"}]"));
        // The expected order is the cell with available 170 first, then A's row with 30 executed
        // and available 70 (plan 100 less 30), then the plan amounts of A's row 2101 and B's row
        // 2103.
        String records = job(out, 1, "loadLimitRecords");
        // the summary cell, then its sources: A's row (30 executed) and B's row
        assertTrue(records.matches("(?s).*\"availableAmt\":170\\.0+,.*\"reportDataId\":2111,.*\"actAmt\":30\\.0+,\"amountUnit\":\"ONE\",\"availableAmt\":70\\.0+,"
                + ".*\"planAmt\":100\\.0+,\"reportDataId\":2101,.*\"planAmt\":70\\.0+,\"reportDataId\":2103,.*"), records);
        // Without a reportDataId no cell is chosen, and the error message is shown instead of
        // records.
        assertTrue(job(out, 2, "loadLimitRecords").contains("view.showErrMessage([\"请选择有编制数据的单元格进行联查。\"])"), out);
    }

    @Test
    void evaluationLoadsTheSummaryCellsAndTheSubordinatePlansBehindThem() {
        // With base 2200 the cell is 2211. The second load names no cells.
        String out = RunnerSupport.run(SYSTEM + plans(2200) + "\n" + String.join("\n",
                CTRL + "EvaluateAmtControllerImpl loadWaitApprovedAmountAmtInfo [{\"sumRecordId\": \"$sp\", \"reportDataIdStr\": \"2211\", \"currencyId\": \"$cur\","
                        + " \"allSubOrgId\": [\"$a\", \"$b\"]}]",
                CTRL + "EvaluateAmtControllerImpl load [{\"sumRecordId\": \"$sp\", \"reportDataIdList\": []}]"));
        // one row per subordinate plan summed into the cell: A's 100 and B's 70
        String sub = job(out, 1, "loadWaitApprovedAmountAmtInfo");
        // The text is cut at each "reportData":{ and the planAmt inside each row is read. The
        // second regex drops trailing zeros, so "100.0000" becomes "100".
        assertEquals(Arrays.asList("100", "70"), Arrays.stream(sub.split("\"reportData\":\\{")).skip(1)
                .map(row -> row.replaceAll("(?s).*?\"planAmt\":([\\d.]+).*", "$1").replaceAll("\\.?0+$", "")).collect(Collectors.toList()), sub);
        // An empty reportDataIdList shows the error message instead of loading a record.
        assertTrue(job(out, 1, "EvaluateAmtControllerImpl load").contains("view.showErrMessage([\"金额核定记录不存在或选中的单元格没有对应的汇总编制数据\"])"), out);

        // Called directly, because the loaded record reaches the view only as the argument of
        // initialize.
        List<Object[]> calls = new ArrayList<>();
        EvalLoadParamDTO param = new EvalLoadParamDTO();
        // The record's id is looked up by its bill number, SP-2200.
        param.setSumRecordId(head("fpm_reportplansum", "id", "SP-2200").getLong("id"));
        param.setReportDataIdList(Arrays.asList("2211", "2212"));
        new EvaluateAmtControllerImpl(recordingView(IEvaluateView.class, calls)).load(param);
        // initialize's first argument is the loaded record.
        ApprovedAmountRecordMore loaded = (ApprovedAmountRecordMore) arg(calls, "initialize");
        // a new record: each cell starts with its summed plan amount
        assertEquals("2211=170, 2212=40", loaded.getRecord().getAmountAmtInfoList().stream()
                .map(info -> info.getReportDataId() + "=" + info.getApprovedAmt().stripTrailingZeros().toPlainString()).collect(Collectors.joining(", ")));
        // Two subordinate orgs come back, although the parameter names none.
        assertEquals(2, loaded.getAllSubOrgIds().size());
        assertFalse(loaded.isEnable());
    }

    @Test
    void evaluationStartsARowWithoutApprovalFromItsCurrentPlanAmount() {
        // A's row was planned at 100 and is now 90
        String out = RunnerSupport.run(SYSTEM + plans(2500).replace("\"planamt\": 100, \"orgplanamt\": 100", "\"planamt\": 90, \"orgplanamt\": 100") + "\n"
                + CTRL + "EvaluateAmtControllerImpl loadWaitApprovedAmountAmtInfo [{\"sumRecordId\": \"$sp\", \"reportDataIdStr\": \"2511\", \"currencyId\": \"$cur\","
                + " \"allSubOrgId\": [\"$a\", \"$b\"]}]");
        String sub = job(out, 1, "loadWaitApprovedAmountAmtInfo");
        // Unlike planAmt, which is read after each marker, evaluateAmt is taken as the last one
        // before a "reportData":{. So pieces 0 and 1 hold the first two rows, and A starts from
        // 90, not from its original 100.
        assertEquals(Arrays.asList("90", "70"), Arrays.stream(sub.split("\"reportData\":\\{")).limit(2)
                .map(row -> row.replaceAll("(?s).*\"evaluateAmt\":([\\d.]+).*", "$1").replaceAll("\\.?0+$", "")).collect(Collectors.toList()), sub);
    }

    @Test
    void inspectionFromTheFormFindsTheRowsThatDifferAndRepairsThemAndRefusesAnUnknownConfig() {
        // Period P-NOW spans the current month, and every execution record is created on its first
        // day, so the period always covers them whenever the test runs.
        LocalDate first = YearMonth.now().atDay(1);
        // Row template taking, in order, the entry id, subject, lock amount and real amount.
        String row = "{\"id\": %s, \"system\": \"$sys\", \"orgmem\": \"$a\", \"periodmem\": \"$p1\", \"subjectmem\": \"%s\", \"currencymem\": \"$cur\","
                + " \"entryreportperiod\": \"$p1\", \"lockamt\": %s, \"realamt\": %s, \"maintable\": true, \"effectflag\": true, \"amountunit\": \"one\"}";
        // Record template taking the variable and bill number, subject, operation, amount and
        // matched entry id.
        String record = "store $%s fpm_executeplan {\"billno\": \"%1$s\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reportperiod\": \"$p1\", \"subjectmem\": \"%s\","
                + " \"planexecuteop\": \"%s\", \"realamt\": %s, \"deleteflag\": false, \"matchedreportdataids\": \"%s\", \"createtime\": \"" + first + " 10:00:00\"}";
        // Row 2301 (in) holds lock 300 and real 100; row 2302 (out) holds lock 0 and real 80. The
        // second execute names config 42, which is not stored.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                "store $p1 fpm_member {\"number\": \"P-NOW\", \"name\": \"This month\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\", \"parent\": \"$y\","
                        + " \"level\": 2, \"isleaf\": true, \"periodtype\": \"M\", \"reporttype\": \"$month\", \"startdate\": \"" + first + "\", \"enddate\": \"" + YearMonth.now().atEndOfMonth() + "\"}",
                "store $rep fpm_report {\"billno\": \"R-NOW\", \"bodysys\": \"$sys\", \"template\": \"$tpl\", \"templatebak\": \"$bak\", \"reportorg\": \"$a\", \"reportperiod\": \"$p1\","
                        + " \"exratetable\": \"$rates\", \"exchangeratedate\": \"" + first + "\", \"billstatus\": \"C\", \"maindimentry\": [" + String.format(row, 2301, "$in", 300, 100)
                        + ", " + String.format(row, 2302, "$out", 0, 80) + "], \"detailentry\": [{\"maindimdataid\": 2301}, {\"maindimdataid\": 2302}]}",
                // pre-occupied 200 and used 100 on the first row, used 50 on the second
                String.format(record, "e1", "$in", "C", 200, 2301), String.format(record, "e2", "$in", "A", 100, 2301), String.format(record, "e3", "$out", "A", 50, 2302),
                "store $ic fpm_inspection_config {\"number\": \"IC-1\", \"name\": \"Amounts\", \"bodysys\": \"$sys\", \"inspectiontype\": \"EXEC_CONSISTENCY_INSPECTION\","
                        + " \"inspectionscope\": \"REPORT_INSPECTION\", \"handletype\": \"MANUAL_HANDLE\", \"enable\": \"1\"}",
                CTRL + "InspectionController execute [{\"inspectionConfigId\": \"$ic\", \"execType\": \"BY_PERIOD\", \"periodScope\": [\"$p1\"]}]",
                CTRL + "InspectionController execute [{\"inspectionConfigId\": 42, \"execType\": \"BY_PERIOD\", \"periodScope\": [\"$p1\"]}]"));
        // The unknown config is refused with an exception that names the entity and the id.
        assertTrue(job(out, 2, "InspectionController execute").contains("exception: KDBizException: 数据不存在或已被删除：fpm_inspection_config 42"), out);
        // The first execute leaves a log, found through its config's number IC-1.
        DynamicObject log = QueryServiceHelper.queryOne("fpm_inspection_log", "id,execresult,inspection_config",
                new QFilter[]{new QFilter("inspection_config.number", "=", "IC-1")});
        assertEquals("EXCEPTION", log.getString("execresult"));
        // Against the records, 2301's lock of 300 differs from 200 and 2302's real of 80 differs
        // from 50. 2301's real of 100 and 2302's lock of 0 agree, so exactly two errors are
        // logged.
        assertEquals(Arrays.asList("计划表实占额度80.0000；执行记录合计额度50.0000", "计划表预占额度300.0000；执行记录合计额度200.0000"), errors(log.getLong("id")));

        // Repair takes the log, its config and the period's stored id, looked up again by number
        // P-NOW.
        RunnerSupport.run(String.format(CTRL + "InspectionController repair [{\"inspectionLogId\": %s, \"inspectionConfigId\": %s, \"inspectionScope\": \"REPORT_INSPECTION\","
                + " \"inspectionType\": \"EXEC_CONSISTENCY_INSPECTION\", \"periodScope\": [%s]}]", log.get("id"), log.get("inspection_config"),
                QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{new QFilter("number", "=", "P-NOW")}).get("id")));
        // After repair, 2301 holds the record totals: lock 200, with real unchanged at 100.
        DynamicObject repaired = QueryServiceHelper.queryOne("fpm_report", "maindimentry.lockamt,maindimentry.realamt",
                new QFilter[]{new QFilter("maindimentry.id", "=", 2301L)});
        assertEquals("200/100", repaired.getBigDecimal("maindimentry.lockamt").stripTrailingZeros().toPlainString() + "/"
                + repaired.getBigDecimal("maindimentry.realamt").stripTrailingZeros().toPlainString());
        // The log's repair result is expected to be REPAIRED.
        assertEquals("REPAIRED", QueryServiceHelper.queryOne("fpm_inspection_log", "repairresult", new QFilter[]{new QFilter("id", "=", log.get("id"))})
                .getString("repairresult"));
    }

    /**
     * Sorting gives a fixed order, whatever order the log entries come back in.
     */
    private static List<String> errors(long logId) {
        return QueryServiceHelper.query("fpm_inspection_log", "entry_consistency_error.e_cons_errorinfo", new QFilter[]{new QFilter("id", "=", logId)})
                .stream().map(o -> o.getString("entry_consistency_error.e_cons_errorinfo")).sorted().collect(Collectors.toList());
    }

    @Test
    void verificationLoadsTheRulesOfTheOrgAndCancelsTheSubmitWhenOneFails() {
        // Template for one loadRule call, taking the org variable, the org name and the report
        // variable. The second argument carries the operation key submit.
        String check = CTRL + "ReportVerifyControllerImpl loadRule [{\"orgId\": \"%s\", \"orgName\": \"%s\", \"reportPeriodId\": \"$jan\", \"reportId\": \"%s\","
                + " \"reportTypeId\": \"$month\", \"dataSourceType\": \"REPORT\"}, {\"operateKey\": \"submit\"}]";
        // V1 (out <= in) applies to A and B, and V2 (out >= in) to A only; HQ has no rule.
        String out = RunnerSupport.run(SYSTEM + plans(2400) + "\n" + String.join("\n",
                String.format(RULE, "V1", "支出不超收入", "<=", "\"$a\", \"$b\""),
                String.format(RULE, "V2", "支出不少于收入", ">=", "\"$a\""),
                "view page rv1",
                String.format(check, "$a", "Sub A", "$ra"),
                String.format(check, "$hq", "HQ", "$rs")));
        // A has rules, so loadRule answers true.
        assertTrue(job(out, 1, "loadRule").contains("   returned: true"), out);
        // HQ has none, so loadRule answers false and shows a warning naming the org.
        assertTrue(job(out, 2, "loadRule").contains("   returned: false\n   view.showWarnMessage(\"【HQ公司】当前未有可用的编报校验规则，请先维护。\")"), out);

        // the form hands the DTO loadRule filled to ruleCheck
        for (String billNo : new String[]{"RA", "RB"}) {
            // The DTO is filled from the stored report's org, period and report type.
            DynamicObject rep = head("fpm_report", "id,reportorg,reportperiod,reportperiod.reporttype", billNo);
            ReportRuleCheckDTO dto = new ReportRuleCheckDTO();
            dto.setReportId(rep.getLong("id"));
            dto.setOrgId(rep.getLong("reportorg"));
            dto.setOrgName(billNo);
            dto.setReportPeriodId(rep.getLong("reportperiod"));
            dto.setReportTypeId(rep.getLong("reportperiod.reporttype"));
            dto.setDataSourceType(ReportDataSourceType.REPORT);
            BeforeDoOperationEventArgs submit = new BeforeDoOperationEventArgs("submit");
            // A fresh call list and view for each bill keep one bill's calls out of the other's
            // checks.
            List<Object[]> calls = new ArrayList<>();
            ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(recordingView(IReportVerifyView.class, calls));
            assertTrue(controller.loadRule(dto, submit));
            controller.ruleCheck(dto, submit);
            if ("RA".equals(billNo)) {
                // A's outflow 40 is not >= its inflow 100; V1 (40 <= 100) passes
                Map<?, ?> dialog = (Map<?, ?>) arg(calls, "showVerifyResultDialog");
                assertTrue(String.valueOf(dialog.get("dataVerifyResult")).matches("(?s).*校验规则【支出不少于收入】未通过：S-OUT >= S-IN，校验数40\\.0*，被校验数100\\.0*，.*"), String.valueOf(dialog));
                assertFalse(String.valueOf(dialog.get("dataVerifyResult")).contains("支出不超收入"), String.valueOf(dialog));
                // A failing rule cancels the submit.
                assertTrue(submit.isCancel());
            } else {
                // V2 is A's only; B's outflow 0 <= inflow 70
                assertEquals("编报数据校验检查全部通过。", arg(calls, "showSuccessMessage"));
                // When every rule passes, the submit is not cancelled.
                assertFalse(submit.isCancel());
            }
        }
    }

    @Test
    void evaluationSavesTheApprovedAmountsAndLoadsTheDetailLinesOfADetailSubjectWithTheirOwnApproval() {
        String out = RunnerSupport.run(DETAIL_SYSTEM + plans(2600) + "\n" + String.join("\n",
                // A's detail lines of "in": January 60 and 40 (February 6 and 4)
                detailReport("$rda", 2621, 60, 6, 2623, 40, 4),
                CTRL + "EvaluateAmtControllerImpl save [" + approval(2600, "90", 2621, 50, 60) + "]",
                CTRL + "EvaluateAmtControllerImpl save [" + approval(2600, "null") + "]",
                CTRL + "EvaluateAmtControllerImpl loadWaitApprovedAmountAmtInfo [{\"sumRecordId\": \"$sp\", \"reportDataIdStr\": \"2611\", \"approvalId\": 2611,"
                        + " \"currencyId\": \"$cur\", \"allSubOrgId\": [\"$a\", \"$b\"]}]"));
        // The complete approval is saved.
        assertTrue(job(out, 1, "EvaluateAmtControllerImpl save").contains("view.showSuccessMessage(\"保存成功\")"), out);
        // A null approved amount for A's row is refused with an error message.
        assertTrue(job(out, 2, "EvaluateAmtControllerImpl save").contains("view.showErrMessage([\"核定金额不能为空。\"])"), out);
        long sumPlanId = head("fpm_reportplansum", "id", "SP-2600").getLong("id");
        // the cell's approved amount is that of its orgs' rows, 90 + 70; the detail line is not added again
        assertEquals("160", QueryServiceHelper.query("fpm_approvedplanquota", "mentryentity.monetary", new QFilter[]{new QFilter("reportid", "=", sumPlanId)})
                .stream().map(row -> row.getBigDecimal("mentryentity.monetary").stripTrailingZeros().toPlainString()).collect(Collectors.joining(", ")));
        // A's row starts from its approved 90 and the reason given, B's from 70
        String sub = job(out, 1, "loadWaitApprovedAmountAmtInfo");
        // A's row starts from its approved 90, not its plan 100.
        assertEquals(Arrays.asList("90", "70"), Arrays.stream(sub.split("\"reportData\":\\{")).limit(2)
                .map(row -> row.replaceAll("(?s).*\"evaluateAmt\":([\\d.]+).*", "$1").replaceAll("\\.?0+$", "")).collect(Collectors.toList()), sub);
        assertTrue(sub.contains("\"evalAdjustReason\":\"cut\""), sub);

        // the detail lines behind A's row: January's of the detail report, the first at its approved 50
        List<Object[]> calls = new ArrayList<>();
        EvalDetailParamDTO param = new EvalDetailParamDTO();
        // A's in row 2601, with the id of detail template T1-D looked up by number.
        param.setReportDataId(2601L);
        param.setChildTemplateId(id("fpm_template", "number", "T1-D"));
        // sumPlanId and 2611 name the summary plan record and the cell.
        new EvaluateAmtControllerImpl(recordingView(IEvaluateView.class, calls)).loadWaitApprovedAmountDetailInfo(sumPlanId, 2611L, List.of(param));
        @SuppressWarnings("unchecked")
        List<WaitApprovedAmountAmtInfoResultDTO> lines = (List<WaitApprovedAmountAmtInfoResultDTO>) arg(calls, "initializeSubEntry");
        assertEquals("2621=50 of 60 detail cut, 2623=40 of 40 null", lines.stream()
                .map(line -> line.getReportData().getId() + "=" + line.getEvaluateAmt().stripTrailingZeros().toPlainString() + " of "
                        + line.getOriginalEvaluateAmt().stripTrailingZeros().toPlainString() + " " + line.getEvalAdjustReason())
                .collect(Collectors.joining(", ")));
    }

    /**
     * V1 applies to A and HQ, and V2 to HQ only. $ra is loaded on page rv7, then row 2, column 1
     * of the sheet is edited to 150 without saving.
     */
    @Test
    void verificationOfTheOpenSheetChecksItsEditedAmountsAndOfASumPlanChecksItsReport() {
        // HQ is on the templates' org pages, so the summary plan shows HQ's rows
        String out = RunnerSupport.run(SYSTEM.replace("\"plantemplatemember\": [\"$a\", \"$b\"]", "\"plantemplatemember\": [\"$hq\", \"$a\", \"$b\"]")
                + plans(2700) + "\n" + String.join("\n",
                String.format(RULE, "V1", "支出不超收入", "<=", "\"$a\", \"$hq\""),
                String.format(RULE, "V2", "支出不少于收入", ">=", "\"$hq\""),
                "view page rv7",
                CTRL + "ReportManageController loadReport [$ra, $sys, false]",
                // A's outflow 40 -> 150 on the sheet, not saved
                CTRL + "ReportManageController updateReportData [[{\"row\": 2, \"col\": 1, \"newValue\": 150}]]"));
        // The sheet shows 150 while the store still holds 40.
        assertEquals("150", updatedCell(job(out, 1, "ReportManageController updateReportData"), 2, 1), out);

        // RA is found through its in row, 2701.
        DynamicObject ra = QueryServiceHelper.queryOne("fpm_report", "id,reportorg,reportperiod,reportperiod.reporttype",
                new QFilter[]{new QFilter("maindimentry.id", "=", 2701L)});
        ReportRuleCheckDTO sheet = new ReportRuleCheckDTO();
        sheet.setReportId(ra.getLong("id"));
        sheet.setOrgId(ra.getLong("reportorg"));
        sheet.setOrgName("Sub A");
        sheet.setReportPeriodId(ra.getLong("reportperiod"));
        sheet.setReportTypeId(ra.getLong("reportperiod.reporttype"));
        sheet.setDataSourceType(ReportDataSourceType.REPORT);
        // The sheet's data manager is read from rv7's page cache, so the check sees the unsaved
        // 150, not the stored 40.
        sheet.setReportManagerJson(new PageCache("rv7").get("reportplan_reportdata_manager_cache"));
        BeforeDoOperationEventArgs submit = new BeforeDoOperationEventArgs("submit");
        List<Object[]> calls = new ArrayList<>();
        // The recording view reports page rv7, where the sheet was loaded.
        ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(recordingView(IReportVerifyView.class, calls, "rv7"));
        assertTrue(controller.loadRule(sheet, submit));
        controller.ruleCheck(sheet, submit);
        // the sheet's 150 > 100 fails V1 (stored: 40 <= 100 would pass)
        String result = verifyResult(calls);
        assertTrue(result.matches("(?s).*校验规则【支出不超收入】未通过：S-OUT <= S-IN，校验数150\\.?0*，被校验数100\\.0*，.*"), result);
        assertTrue(submit.isCancel());

        // HQ's summary report is found through its in cell, 2711.
        DynamicObject rs = QueryServiceHelper.queryOne("fpm_report", "id,reportorg,reportperiod,reportperiod.reporttype",
                new QFilter[]{new QFilter("maindimentry.id", "=", 2711L)});
        ReportRuleCheckDTO sum = new ReportRuleCheckDTO();
        sum.setReportId(rs.getLong("id"));
        // The record id of SP-2700 goes with data source REPORT_SUM.
        sum.setRecordId(head("fpm_reportplansum", "id", "SP-2700").getLong("id"));
        sum.setOrgId(rs.getLong("reportorg"));
        sum.setOrgName("HQ");
        sum.setReportPeriodId(rs.getLong("reportperiod"));
        sum.setReportTypeId(rs.getLong("reportperiod.reporttype"));
        sum.setDataSourceType(ReportDataSourceType.REPORT_SUM);
        submit = new BeforeDoOperationEventArgs("submit");
        calls.clear();
        // A new submit, a cleared call list and page rv8 keep the first check's calls out of this
        // one.
        controller = new ReportVerifyControllerImpl(recordingView(IReportVerifyView.class, calls, "rv8"));
        assertTrue(controller.loadRule(sum, submit));
        controller.ruleCheck(sum, submit);
        // HQ's outflow 40 is not >= its inflow 170; V1 (40 <= 170) passes
        result = verifyResult(calls);
        assertTrue(result.matches("(?s).*校验规则【支出不少于收入】未通过：S-OUT >= S-IN，校验数40\\.0*，被校验数170\\.0*，.*") && !result.contains("支出不超收入"), result);
        // After the check the DTO carries the summary record's bill number.
        assertEquals("SP-2700", sum.getNumber());
        assertTrue(submit.isCancel());
    }

    /** The results the verification dialog was opened with. */
    private static String verifyResult(List<Object[]> calls) {
        // If no dialog was opened, the failure message lists every recorded call with its
        // arguments. It is passed as a Supplier, so it is built only when the check fails.
        Object dialog = arg(calls, "showVerifyResultDialog");
        assertTrue(dialog instanceof Map, () -> "no result dialog; the view was given: " + calls.stream()
                .map(c -> c[0] + (c[1] == null ? "" : Arrays.deepToString((Object[]) c[1]))).collect(Collectors.joining("; ")));
        return String.valueOf(((Map<?, ?>) dialog).get("dataVerifyResult"));
    }

    @Test
    void sumPlanSubReportShowsTheSumOrgAndItsOrgsAndTheApprovedAmountOnTheSumOrg() {
        // Loads HQ's summary sub report over HQ, A and B for January, with subjects in and out.
        String load = CTRL + "AnalysisReportManageController loadSumPlanSubReport [{\"bodySystemId\": \"$sys\", \"reportTypeId\": \"$month\", \"periodId\": [\"$jan\"],"
                + " \"org\": [\"$hq\", \"$a\", \"$b\"], \"currency\": [\"$cur\"], \"reportCurrency\": \"$cur\", \"subjects\": [\"$in\", \"$out\"], \"amountUnit\": \"ONE\","
                + " \"reportSumId\": \"$rs\", \"reportSumRecordId\": \"$sp\", \"sumReportOrg\": \"$hq\", \"exchangeRateTableId\": \"$rates\", \"exchangeRateDate\": \"2024-01-01\"}]";
        // Each load runs on its own page, with January cached as the report period first. The
        // second load follows the saved approval of A's row at 90.
        String out = RunnerSupport.run(SYSTEM + plans(2800) + "\n" + String.join("\n",
                "view page ss1",
                "view cache reportperiod $jan",
                load,
                CTRL + "EvaluateAmtControllerImpl save [" + approval(2800, "90") + "]",
                "view page ss2",
                "view cache reportperiod $jan",
                load));
        // rows in and out of HQ (1, 2), A (3, 4), B (5, 6) and the total (7, 8); column 2 is January
        assertEquals("170/40 100/40 70/0 170/40", subReport(job(out, 1, "loadSumPlanSubReport")));
        // with A's row approved at 90, HQ shows what its orgs were approved
        assertEquals("160/40 100/40 70/0 160/40", subReport(job(out, 2, "loadSumPlanSubReport")));
    }

    @Test
    void sumPlanSubReportWithNoOrgSelectedShowsNoRows() {
        // Both the summary report and the record move from status A to C wherever that text
        // matches.
        String out = RunnerSupport.run(SYSTEM + plans(3000).replace("\"billstatus\": \"A\", \"planstatus\": \"A\"", "\"billstatus\": \"C\", \"planstatus\": \"C\"")
                + "\n" + String.join("\n", "view page ss1", "view cache reportperiod $jan",
                CTRL + "AnalysisReportManageController loadSumPlanSubReport [{\"bodySystemId\": \"$sys\", \"reportTypeId\": \"$month\", \"periodId\": [\"$jan\"],"
                        + " \"org\": [], \"currency\": [\"$cur\"], \"reportCurrency\": \"$cur\", \"subjects\": [\"$in\", \"$out\"], \"amountUnit\": \"ONE\","
                        + " \"reportSumId\": \"$rs\", \"reportSumRecordId\": \"$sp\", \"sumReportOrg\": \"$hq\", \"exchangeRateTableId\": \"$rates\"}]"));
        // the audited summary plan's sub report of no org: the column header only
        String sheet = job(out, 1, "loadSumPlanSubReport");
        // The load succeeds; row 0 has its header cell and row 1 is empty.
        assertTrue(sheet.contains("加载报表成功") && bookCell(sheet, 0, 0) != null && bookCell(sheet, 1, 0) == null, sheet);
    }

    @Test
    void sumPlanSubReportOfANonAuditedSumPlanWithNoOrgSelectedLoads() {
        // No "org" key at all, and the statuses stay A.
        String load = CTRL + "AnalysisReportManageController loadSumPlanSubReport [{\"bodySystemId\": \"$sys\", \"reportTypeId\": \"$month\", \"periodId\": [\"$jan\"],"
                + " \"currency\": [\"$cur\"], \"reportCurrency\": \"$cur\", \"subjects\": [\"$in\", \"$out\"], \"amountUnit\": \"ONE\","
                + " \"reportSumId\": \"$rs\", \"reportSumRecordId\": \"$sp\", \"sumReportOrg\": \"$hq\", \"exchangeRateTableId\": \"$rates\", \"exchangeRateDate\": \"2024-01-01\"}]";
        // Runs on page ss3, with January cached as the report period.
        String out = RunnerSupport.run(SYSTEM + plans(2850) + "\nview page ss3\nview cache reportperiod $jan\n" + load);
        assertTrue(job(out, 1, "loadSumPlanSubReport").contains("加载报表成功"), out);
    }

    /**
     * Reads January (column 2) of rows 1 to 8 in pairs: in/out of HQ, A, B and the total.
     */
    private static String subReport(String sheet) {
        StringBuilder rows = new StringBuilder();
        // Steps two rows at a time, so each pass takes one org's in row and the out row below it.
        for (int row = 1; row <= 8; row += 2) {
            rows.append(rows.length() == 0 ? "" : " ").append(bookCell(sheet, row, 2)).append('/').append(bookCell(sheet, row + 1, 2));
        }
        return rows.toString();
    }

    @Test
    void sumPlanAnalysisOnADetailTemplateKeepsEachDetailLineOnOneRow() {
        // %s is the template backup used for the layout: $dbak for the detail template or $bak for
        // the fixed one.
        String load = CTRL + "AnalysisReportManageController loadSumPlanAnalysisReport [%s, {\"bodySystemId\": \"$sys\", \"reportTypeId\": \"$month\","
                + " \"periodId\": [\"$jan\", \"$feb\"], \"org\": [\"$a\"], \"currency\": [\"$cur\"], \"reportCurrency\": \"$cur\", \"subjects\": [\"$in\"],"
                + " \"amountUnit\": \"ONE\", \"reportSumId\": \"$rs\", \"reportSumRecordId\": \"$sp\", \"sumReportOrg\": \"$hq\"}]";
        // The summary plan is loaded on page sp9. Page pa9's cache is given a data manager whose
        // repository points at sp9 and $rs, so the analysis loaded on pa9 reads the summary plan's
        // data.
        String out = RunnerSupport.run(DETAIL_SYSTEM + plans(2900) + "\n" + String.join("\n",
                detailReport("$rda", 2921, 60, 6, 2923, 40, 4),
                // the summary plan's page keeps its data manager
                "view page sp9",
                CTRL + "ReportManageController loadReport [$rs, $sys, true]",
                "view page pa9",
                "view cache sumplanbill_reportdata_manager_cache {\"@type\": \"kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2\","
                        + " \"repository\": {\"@type\": \"kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2\", \"pageId\": \"sp9\", \"reportId\": $rs}}",
                String.format(load, "$dbak"),
                String.format(load, "$bak")));
        // rows 0 and 1 hold the column headers; column 0 the subject, 1 January, 2 February
        String detail = job(out, 1, "loadSumPlanAnalysisReport");
        // Each detail line keeps one row: 2921 and 2922 on row 2 as 60/6, 2923 and 2924 on row 3
        // as 40/4. Row 4 is empty.
        assertEquals("60/6 40/4 null", bookCell(detail, 2, 1) + "/" + bookCell(detail, 2, 2) + " " + bookCell(detail, 3, 1) + "/" + bookCell(detail, 3, 2)
                + " " + bookCell(detail, 4, 1), detail);
        // the fixed template: A's inflow of January and February
        String fixed = job(out, 2, "loadSumPlanAnalysisReport");
        // On the fixed template, A's in row is row 1: 100 for January and 0 for February.
        assertEquals("100/0", bookCell(fixed, 1, 1) + "/" + bookCell(fixed, 1, 2), fixed);
    }
}
