/*
 * Drives the report controllers through scripted sessions and checks both what they send to the
 * spreadsheet view and what they store. Each test appends store, view and controller commands to
 * the SYSTEM fixture and hands the whole script to RunnerSupport.run, which returns one text log.
 * Calls in one script act in order on the same page and data, so an edit only reaches the database
 * if a later save or submit runs. The fixture helpers then cut one call's output out of the log
 * (job) and read sheet cells from it (bookCell, updatedCell). QueryServiceHelper reads the stored
 * bills afterwards to check what the saves wrote.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import static kd.tmc.fpm.business.SheetPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.SheetPlanFixture.bookCell;
import static kd.tmc.fpm.business.SheetPlanFixture.job;
import static kd.tmc.fpm.business.SheetPlanFixture.report;
import static kd.tmc.fpm.business.SheetPlanFixture.updatedCell;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * The controllers that put a report into the form's spreadsheet (plain view): the plan report, the
 * execution bias analysis, the plan change bill and the analysis report. The sheet's rows are the
 * subjects in (row 1), out (row 2) and net = in - out (row 3), column 1 is January.
 */
class ReportSheetControllersTest {

    /**
     * Prefix for a runner command that calls a controller method: the class's simple name and
     * method follow, then the arguments as a bracketed list that may hold fixture ids such as $rd.
     */
    private static final String CTRL = "mvc kd.tmc.fpm.business.mvc.controller.impl.";

    /**
     * Report RD plans in at 100 and out at 40 for January, so the loaded net row shows 60. After
     * the edits in is 150 and out is 60, so net becomes 90, and the save stores all three rows.
     */
    @Test
    void planReportLoadsEditsRecomputesTheFormulaAndSavesTheNewRow() {
        // The two updateReportData calls are separate jobs, so the second one's output shows how
        // the net cell reacts on its own to the 5 typed into it.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rd", "$a", "A", "A", "reportplan", 1101, "$in", 100, 0, 1102, "$out", 40, 0),
                "view page rm1",
                CTRL + "ReportManageController loadReport [$rd, $sys, true]",
                CTRL + "ReportManageController updateReportData [[{\"row\": 1, \"col\": 1, \"newValue\": 150}, {\"row\": 2, \"col\": 1, \"newValue\": 60}]]",
                // the formula cell takes no input: it keeps in - out
                CTRL + "ReportManageController updateReportData [[{\"row\": 3, \"col\": 1, \"newValue\": 5}]]",
                CTRL + "ReportManageController saveReport"));
        // The index picks which occurrence of the named call's output to read, here the first
        // loadReport.
        String load = job(out, 1, "ReportManageController loadReport");
        // The net cell is derived when loaded, not read from a stored row: 100 - 40 = 60.
        assertEquals("100/40/60", bookCell(load, 1, 1) + "/" + bookCell(load, 2, 1) + "/" + bookCell(load, 3, 1), load);
        // With true as loadReport's last argument, the load output includes a call that sets the
        // view read-only.
        assertTrue(load.contains("view.setReadOnly(true)"), load);
        String update = job(out, 1, "ReportManageController updateReportData");
        // Both inputs of the formula change in one call, and the net is recomputed in the same
        // job: 150 - 60 = 90.
        assertEquals("150/60/90", updatedCell(update, 1, 1) + "/" + updatedCell(update, 2, 1) + "/" + updatedCell(update, 3, 1), update);
        // The second update typed 5 into the net cell, yet the cell still reports 90.
        assertEquals("90", updatedCell(job(out, 2, "ReportManageController updateReportData"), 3, 1), out);
        // The save's success message must appear in the saveReport job itself; otherwise the
        // stored amounts below could still be the fixture's.
        assertTrue(job(out, 1, "ReportManageController saveReport").contains("view.showSuccessMessage(\"保存报表成功\")"), out);
        // the net row had no data row yet: the save adds it
        assertEquals("150/60/90", planAmt("RD", "S-IN") + "/" + planAmt("RD", "S-OUT") + "/" + planAmt("RD", "S-NET"));
    }

    /**
     * Metric columns push the subjects down a row: row 1 holds the headers, so in is row 2 and out
     * is row 3. The second currency page gets zero rows although it was never shown before its own
     * save.
     */
    @Test
    void planReportWithTwoMetricsAndTwoCurrencyPagesSavesZeroRowsForTheOtherPage() {
        // the template plans in CNY and USD (two pages) with the plan and executed amounts as metric columns
        String system = SYSTEM.replace("\"metricentry\": [{\"newmetrictype\": \"$mplan\", \"preset\": true}]",
                        "\"metricentry\": [{\"newmetrictype\": \"$mplan\", \"preset\": true}, {\"newmetrictype\": \"$mact\", \"preset\": true}]")
                .replace("[\"$cur\"]", "[\"$cur\", \"$usd\"]")
                .replace("store $tpl ", String.join("\n",
                        "store $dollar bd_currency {\"number\": \"USD\", \"name\": \"USD\"}",
                        "store $r1 bd_exrate_tree {\"exctable\": \"$rates\", \"orgcur\": \"$dollar\", \"cur\": \"$cny\", \"excval\": 7, \"effectdate\": \"2020-01-01\"}",
                        "store $r2 bd_exrate_tree {\"exctable\": \"$rates\", \"orgcur\": \"$cny\", \"cur\": \"$dollar\", \"excval\": 0.14, \"effectdate\": \"2020-01-01\"}",
                        "store $usd fpm_member {\"number\": \"USD\", \"name\": \"USD\", \"bodysystem\": \"$sys\", \"dimension\": \"$dcur\", \"dimtype\": \"Currency\", \"level\": 1, \"isleaf\": true, \"sourceid\": \"$dollar\"}",
                        "store $mact fpm_member {\"number\": \"ACTAMT\", \"name\": \"执行额\", \"bodysystem\": \"$sys\", \"dimension\": \"$dmet\", \"dimtype\": \"Metric\", \"level\": 1,"
                                + " \"isleaf\": true, \"sumtype\": \"PLUS\", \"preset\": true, \"metricpresettype\": \"ACTMAT\", \"metrictype\": \"BASE\"}",
                        "store $tpl "));
        // Marks the report as not initialised and lists both currencies on it, so the load starts
        // on the CNY page and the USD page is reached only by refreshReport.
        String out = RunnerSupport.run(system + String.join("\n",
                report("$rd", "$a", "A", "A", "reportplan", 1101, "$in", 100, 30, 1102, "$out", 40, 0)
                        .replace("\"initflag\": true", "\"initflag\": false").replace("[\"$cur\"]", "[\"$cur\", \"$usd\"]"),
                "view page rm1",
                CTRL + "ReportManageController loadReport [$rd, $sys, false]",
                CTRL + "ReportManageController updateReportData [[{\"row\": 2, \"col\": 1, \"newValue\": 150}]]",
                CTRL + "ReportManageController saveReport",
                // switching to the USD page and entering its plan amount
                CTRL + "ReportManageController refreshReport [[$a, $usd], null, false]",
                CTRL + "ReportManageController updateReportData [[{\"row\": 2, \"col\": 1, \"newValue\": 7}]]",
                CTRL + "ReportManageController saveReport"));
        // row 1 holds the metric headers: plan (column 1) and executed (column 2) amounts
        String load = job(out, 1, "ReportManageController loadReport");
        // Row 2 is in: its plan amount 100 and the 30 passed to the fixture as in's second amount
        // appear as two metric columns.
        assertEquals("100/30", bookCell(load, 2, 1) + "/" + bookCell(load, 2, 2), load);
        // Only the first save's message is checked here; the second is checked after the CNY
        // amount below.
        assertTrue(job(out, 1, "ReportManageController saveReport").contains("view.showSuccessMessage(\"保存报表成功\")"), out);
        // The 150 typed into row 2, column 1 lands on the CNY in row; the S-IN query returns one
        // row here because the USD rows have not been saved yet.
        assertEquals("150", planAmt("RD", "S-IN"));
        // the USD page, not shown, gets its zero rows; then in (and net = in - out) as entered: in/net/out
        assertTrue(job(out, 2, "ReportManageController saveReport").contains("view.showSuccessMessage(\"保存报表成功\")"), out);
        // Ordered by subject number, the USD rows come back as S-IN, S-NET, S-OUT. In is the 7
        // entered, out is the zero row added for the page, and net is 7 - 0 = 7.
        assertEquals("7/7/0", QueryServiceHelper.query("fpm_report", "maindimentry.planamt", new QFilter[]{new QFilter("billno", "=", "RD"),
                new QFilter("maindimentry.currencymem.number", "=", "USD")}, "maindimentry.subjectmem.number").stream()
                .map(row -> row.getBigDecimal("maindimentry.planamt").stripTrailingZeros().toPlainString()).collect(java.util.stream.Collectors.joining("/")), out);
    }

    /**
     * Checks the bill status after each of submit, unSubmit, audit and unAudit, that the edit made
     * before submitting is stored, and three refusals a fixed sheet gives.
     */
    @Test
    void planReportSubmitsAuditsAndTakesBothBackAndRefusesWhatAFixedSheetCannotDo() {
        // Each show command dumps the fpm_report bills into the log, so the status can be read
        // after each step.
        String show = "show fpm_report";
        // Nothing calls saveReport here; the 150 edit is stored only through submitReport.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rs", "$a", "A", "A", "reportplan", 1501, "$in", 100, 0, 1502, "$out", 40, 0),
                "view page rm2",
                CTRL + "ReportManageController loadReport [$rs, $sys, false]",
                CTRL + "ReportManageController updateReportData [[{\"row\": 1, \"col\": 1, \"newValue\": 150}]]",
                // submit saves the sheet first
                CTRL + "ReportManageController submitReport", show,
                CTRL + "ReportManageController unSubmit", show,
                CTRL + "ReportManageController submitReport",
                CTRL + "ReportManageController audit", show,
                CTRL + "ReportManageController unAudit", show,
                // a fixed sheet has no rows to delete and takes no paste handling; smart fetch needs a match rule
                CTRL + "ReportManageController deleteRows [{\"method\": \"deleteRows\", \"params\": [2]}]",
                CTRL + "ReportManageController copyDataHandle [[{\"row\": 1, \"col\": 1, \"displayValue\": \"7\"}]]",
                CTRL + "ReportManageController smartGetVal [false]"));
        // Submit reports its own success message, not the save one.
        assertTrue(job(out, 1, "ReportManageController submitReport").contains("view.showSuccessMessage(\"提交报表成功\")"), out);
        // Matches every dump of bill RS and captures its one-letter status; the four shows come
        // after submit, unSubmit, audit and unAudit in that order.
        java.util.regex.Matcher status = java.util.regex.Pattern.compile("\"billno\":\"RS\",\"name\":\"rs\",\"billstatus\":\"(\\w)\"").matcher(out);
        // Joins the captured statuses in log order.
        StringBuilder statuses = new StringBuilder();
        while (status.find()) {
            statuses.append(status.group(1));
        }
        // B after submit, back to A after unSubmit, C after audit, back to A after unAudit.
        assertEquals("BACA", statuses.toString(), out);
        // Submit stored the 150 both as the plan amount and as the original plan amount of the in
        // row.
        assertEquals("150/150", planAmt("RS", "S-IN") + "/" + QueryServiceHelper.queryOne("fpm_report", "maindimentry.orgplanamt", new QFilter[]{
                new QFilter("billno", "=", "RS"), new QFilter("maindimentry.subjectmem.number", "=", "S-IN")}).getBigDecimal("maindimentry.orgplanamt").stripTrailingZeros().toPlainString());
        // The fixed template allows no detail rows, so deleting row index 2 is refused with an
        // error naming its maximum.
        assertTrue(job(out, 1, "ReportManageController deleteRows").contains("view.showErrMessage([\"待删除的第3行大于明细表模板设置的最大行数：0，请确认后再操作\"])"), out);
        // The paste handler produces no view call at all for a fixed sheet.
        assertTrue(!job(out, 1, "ReportManageController copyDataHandle").contains("view."), out);
        // Smart fetch fails because the system has no active fetch rule.
        assertTrue(job(out, 1, "ReportManageController smartGetVal").contains("view.showErrMessage([\"执行失败，体系下无可用状态的计划编制业务取数规则，请检查相关配置\"])"), out);
    }

    /**
     * Reads the one fpm_report entry of the given bill and subject and prints its plan amount in
     * plain form.
     */
    private static String planAmt(String billNo, String subject) {
        // stripTrailingZeros alone would turn 150.00 into 1.5E+2 when printed; toPlainString keeps
        // it "150". The caller expects exactly one matching entry.
        return QueryServiceHelper.queryOne("fpm_report", "maindimentry.planamt", new QFilter[]{new QFilter("billno", "=", billNo),
                new QFilter("maindimentry.subjectmem.number", "=", subject)}).getBigDecimal("maindimentry.planamt").stripTrailingZeros().toPlainString();
    }

    /**
     * Loads report RE into the bias analysis sheet, edits it, reloads it from the store, saves a
     * remark, tries a summary report that is not stored, and finally reloads with a second metric.
     */
    @Test
    void execBiasAnalysisLoadsTheSheetRecomputesAnEditAndRefreshesFromTheStoredReport() {
        // The fpm_auxiliaryfields entry with usetype execDeviationAnalysis supplies the remark
        // column; the getReferIndex answer limits the first loads to the plan metric.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$re", "$a", "C", "C", "reportplan", 1201, "$in", 100, 30, 1202, "$out", 40, 0),
                "store $bias fpm_auxiliaryfields {\"number\": \"AX1\", \"name\": \"Bias reason\", \"bodysys\": \"$sys\", \"usetype\": \"execDeviationAnalysis\"}",
                "store $ea fpm_execbiasanalys {\"billno\": \"EA\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reportperiod\": \"$jan\","
                        + " \"sourcebilltype\": \"fpm_report_f7\", \"sourcebill\": \"$re\", \"creator\": \"$u\"}",
                "view page eb1",
                "view answer getReferIndex {\"metricMemberIds\": [\"$mplan\"]}",
                CTRL + "ExecBiasAnalysManageController loadReport [$re, $sys]",
                CTRL + "ExecBiasAnalysManageController updateReportData [[{\"row\": 1, \"col\": 1, \"newValue\": 120}, {\"row\": 3, \"col\": 1, \"newValue\": 5}]]",
                CTRL + "ExecBiasAnalysManageController loadReport [$re, null, \"eb1\"]",
                // a bias remark typed after the refresh (column 2) is saved
                CTRL + "ExecBiasAnalysManageController updateReportData [[{\"row\": 1, \"col\": 2, \"newValue\": \"late\"}]]",
                CTRL + "ExecBiasAnalysManageController save [$ea]",
                CTRL + "ExecBiasAnalysManageController loadSumReport [42, $sys]",
                // with the executed amount as a second metric, each metric column shows its own amount
                "store $mact fpm_member {\"number\": \"ACTMAT\", \"name\": \"已执行额度\", \"bodysystem\": \"$sys\", \"dimension\": \"$dmet\", \"dimtype\": \"Metric\","
                        + " \"level\": 1, \"isleaf\": true, \"sumtype\": \"PLUS\", \"preset\": true, \"metricpresettype\": \"ACTMAT\", \"metrictype\": \"BASE\"}",
                CTRL + "ExecBiasAnalysManageController loadReport [$re, $sys]"));
        // With a single metric there is no header row: in is row 1 and out is row 2.
        String load = job(out, 1, "ExecBiasAnalysManageController loadReport");
        // The loaded plan amounts 100 and 40 of in and out.
        assertEquals("100/40", bookCell(load, 1, 1) + "/" + bookCell(load, 2, 1), load);
        // The sheet carries the "Sub A" display value and asks the view to refresh its metrics.
        assertTrue(load.contains("\"displayVal\":\"Sub A\"") && load.contains("view.refreshMetric("), load);
        // the edit recomputes net = in - out; the net cell itself takes no input
        String update = job(out, 1, "ExecBiasAnalysManageController updateReportData");
        // 120 - 40 = 80 for net; the 5 sent for row 3 in the same call is not kept.
        assertEquals("120/80", updatedCell(update, 1, 1) + "/" + updatedCell(update, 3, 1), update);
        // the refresh button reloads the stored report into the cached manager, as loaded: bias reason column included
        String refresh = job(out, 2, "ExecBiasAnalysManageController loadReport");
        // The 120 edit was never saved, so the reload shows the stored 100 again.
        assertEquals("100/40", bookCell(refresh, 1, 1) + "/" + bookCell(refresh, 2, 1), refresh);
        // Header cells are written with three spaces on each side of the name.
        assertTrue(refresh.contains("\"displayValue\":\"   Bias reason   \""), refresh);
        // The remark typed after the reload is stored in the report's auxentry.
        assertEquals("late", QueryServiceHelper.queryOne("fpm_report", "auxentry.aux_content", new QFilter[]{new QFilter("billno", "=", "RE")})
                .getString("auxentry.aux_content"), out);
        // Id 42 matches no stored fpm_reportplansum, so the load surfaces a KDBizException in its
        // job output.
        assertTrue(job(out, 1, "ExecBiasAnalysManageController loadSumReport").contains("exception: KDBizException: 数据不存在或已被删除：fpm_reportplansum 42"), out);
        // row 1 now holds the metric headers: plan (column 1) and executed (column 2) amounts of in and out
        String metrics = job(out, 3, "ExecBiasAnalysManageController loadReport");
        // The metric member is stored after the earlier loads, so only the third load shows it: in
        // 100/30 and out 40/0, plan then executed.
        assertEquals("100/30 40/0", bookCell(metrics, 2, 1) + "/" + bookCell(metrics, 2, 2) + " " + bookCell(metrics, 3, 1) + "/" + bookCell(metrics, 3, 2), metrics);
    }

    /**
     * The adjustment metric is computed from its formula tag over the plan and reported amounts:
     * 100 - 80 = 20.
     */
    @Test
    void execBiasAnalysisShowsAMetricFormulaOnTheReportedAmount() {
        // in: plan and original plan 100, reported 80; the adjustment metric (plan - reported) is shown next to the plan
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rf", "$a", "C", "C", "reportplan", 1701, "$in", 100, 0).replace("\"realamt\"", "\"reportplanamt\": 80, \"realamt\""),
                "store $madj fpm_member {\"number\": \"ADJUSTAMT\", \"name\": \"本期调整额度\", \"bodysystem\": \"$sys\", \"dimension\": \"$dmet\", \"dimtype\": \"Metric\","
                        + " \"level\": 1, \"isleaf\": true, \"metrictype\": \"ANALYSE\", \"metricpresettype\": \"ADJUSTAMT\", \"computeformulavalue_tag\": \"fplantamt-freportamt\"}",
                "view page eb5",
                "view answer getMetricHeader {\"metricMemberIds\": [\"$mplan\", \"$madj\"]}",
                CTRL + "ExecBiasAnalysManageController loadReport [$rf, $sys]",
                CTRL + "ExecBiasAnalysManageController loadReport [$rf, [$a, $cur], \"eb5\"]"));
        // The second load refers to the page by name and passes org and currency, and it is the
        // one checked.
        String sheet = job(out, 2, "ExecBiasAnalysManageController loadReport");
        // Row 2 is in: plan 100 in the first metric column, then 20 from the formula.
        assertEquals("100/20", bookCell(sheet, 2, 1) + "/" + bookCell(sheet, 2, 2), sheet);
    }

    /**
     * Uses three pages: a save on the first, a submit on the second that keeps the first remark,
     * and a delete on the third that removes the stored remarks.
     */
    @Test
    void execBiasAnalysisSavesAndSubmitsTheBiasRemarksAndDeleteDropsThem() {
        // Each new view page loads the report again, so the remarks seen there come from the
        // store, not from the previous page.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                "store $bias fpm_auxiliaryfields {\"number\": \"AX1\", \"name\": \"Bias reason\", \"bodysys\": \"$sys\", \"usetype\": \"execDeviationAnalysis\"}",
                report("$rb", "$a", "C", "C", "reportplan", 1601, "$in", 100, 30, 1602, "$out", 40, 0),
                "store $ea fpm_execbiasanalys {\"billno\": \"EA\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reportperiod\": \"$jan\","
                        + " \"sourcebilltype\": \"fpm_report_f7\", \"sourcebill\": \"$rb\", \"creator\": \"$u\"}",
                "view answer getReferIndex {\"metricMemberIds\": [\"$mplan\"]}",
                // column 2 holds the bias remark
                "view page eb2",
                CTRL + "ExecBiasAnalysManageController loadReport [$rb, $sys]",
                CTRL + "ExecBiasAnalysManageController updateReportData [[{\"row\": 1, \"col\": 2, \"newValue\": \"late\"}]]",
                CTRL + "ExecBiasAnalysManageController save [$ea]",
                "view page eb3",
                CTRL + "ExecBiasAnalysManageController loadReport [$rb, $sys]",
                CTRL + "ExecBiasAnalysManageController updateReportData [[{\"row\": 2, \"col\": 2, \"newValue\": \"early\"}]]",
                CTRL + "ExecBiasAnalysManageController submit [$ea]",
                "view page eb4",
                CTRL + "ExecBiasAnalysManageController loadReport [$rb, $sys]",
                CTRL + "ExecBiasAnalysManageController delete [$ea]"));
        // The save on page eb2 reports success.
        assertTrue(job(out, 1, "ExecBiasAnalysManageController save").contains("view.showSuccessMessage(\"保存报表成功\")"), out);
        // The reload on page eb3 shows the remark saved from eb2.
        assertTrue(job(out, 2, "ExecBiasAnalysManageController loadReport").contains("\"displayValue\":\"late\""), out);
        // Submit stores the second remark as well.
        assertTrue(job(out, 1, "ExecBiasAnalysManageController submit").contains("view.showSuccessMessage(\"提交报表成功\")"), out);
        // The reload on page eb4 shows both remarks, one per row.
        String reload = job(out, 3, "ExecBiasAnalysManageController loadReport");
        assertTrue(reload.contains("\"displayValue\":\"late\"") && reload.contains("\"displayValue\":\"early\""), reload);
        // Delete reports success for bill EA.
        assertTrue(job(out, 1, "ExecBiasAnalysManageController delete").contains("view.showSuccessMessage(\"删除报表成功\")"), out);
        // After the delete no auxentry row of bill RB has the AX1 field as its type; the field's
        // id is looked up first.
        assertEquals(0, QueryServiceHelper.query("fpm_report", "auxentry.aux_content", new QFilter[]{new QFilter("billno", "=", "RB"),
                new QFilter("auxentry.aux_bdtype", "=", QueryServiceHelper.queryOne("fpm_auxiliaryfields", "id", new QFilter[]{new QFilter("number", "=", "AX1")}).getLong("id"))}).size());
    }

    /**
     * Shows the change bill's adjust columns, recomputes them after an edit, saves the adjustment
     * and reason back into the bill, and checks the refusals and the case where a needed reference
     * index is left out.
     */
    @Test
    void planChangeShowsTheAdjustColumnsAndRecomputesTheAdjustedAmountsAfterAnEdit() {
        // One stored main entry, for in, links to report row 1301 and already holds an adjustment
        // of 20 on a plan of 100.
        String change = "store $c1 fpm_reportplan_adjust {\"billno\": \"CH-1\", \"billstatus\": \"A\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reporttype\": \"$month\","
                + " \"reportperiod\": \"$jan\", \"adjusttype\": \"AMOUNT_ADDITIONAL\", \"originalreportids\": \"$rc\", \"mainreportid\": \"$rc\", \"creator\": \"$u\","
                + " \"main_entryentity\": [{\"id\": 1311, \"main_originalreportid\": \"$rc\", \"main_originalreportdataid\": 1301, \"main_bodysys\": \"$sys\", \"main_orgmem\": \"$a\","
                + " \"main_currencymem\": \"$cur\", \"main_periodmem\": \"$jan\", \"main_subjectmem\": \"$in\", \"main_planamt\": 100, \"main_originalplanamt\": 100,"
                + " \"main_currentadjustamt\": 20, \"main_adjustedplanamt\": 120, \"main_maintable\": true, \"main_amountunit\": \"one\", \"main_reportperiod\": \"$jan\"}],"
                + " \"detail_entryentity\": [{\"detail_maindimdataid\": 1311}]}";
        // The %s slot puts extra indexes before REALAMT: the first page gets LOCKAMT, the second
        // gets none.
        String refer = "view answer getReferIndex {\"referIndexS\": [\"CURRENTPLANAMT\", %s\"REALAMT\", \"ADJUSTAMT\", \"AFTERADJUSTAMT\", \"ADJUSTEDAVAILABLEAMT\"]}";
        // The report's out row has 20 executed, which the available amount after the edit
        // subtracts.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rc", "$a", "C", "B", "reportplan", 1301, "$in", 100, 0, 1302, "$out", 40, 20),
                change,
                // the adjust reason is the sheet's remark column (7)
                "store $why fpm_auxiliaryfields {\"number\": \"AR\", \"name\": \"Why\", \"bodysys\": \"$sys\", \"type\": \"adjustReason\", \"usetype\": \"plan\"}",
                "view page pc1",
                String.format(refer, "\"LOCKAMT\", "),
                CTRL + "PlanChangeManageController load [$c1, $rc, \"pc1\"]",
                CTRL + "PlanChangeManageController update [[{\"row\": 2, \"col\": 4, \"newValue\": 50}, {\"row\": 3, \"col\": 4, \"newValue\": -5},"
                        + " {\"row\": 3, \"col\": 7, \"newValue\": \"cut\"}]]",
                CTRL + "PlanChangeManageController save [{\"id\": \"$c1\", \"number\": \"CH-1\", \"systemId\": \"$sys\", \"reportOrg\": \"$a\", \"reportType\": \"$month\","
                        + " \"reportPeriod\": \"$jan\", \"originalReportIdList\": [\"$rc\"], \"mainReportId\": \"$rc\", \"adjustType\": \"AMOUNT_ADDITIONAL\","
                        + " \"amountUnit\": \"ONE\", \"creatorId\": \"$u\", \"changeReportList\": [{\"reportId\": \"$rc\"}]}]",
                CTRL + "PlanChangeManageController save [{\"id\": \"$c1\", \"changeReportList\": [{\"reportId\": 5}]}]",
                // a fixed sheet has no rows to delete and takes no paste handling
                CTRL + "PlanChangeManageController copy [[{\"row\": 2, \"col\": 4, \"displayValue\": \"7\"}]]",
                CTRL + "PlanChangeManageController deleteRows [{\"method\": \"deleteRows\", \"params\": [2]}]",
                "view page pc2",
                String.format(refer, ""),
                CTRL + "PlanChangeManageController load [$c1, $rc, \"pc2\"]"));
        // columns: current plan, pre-occupied, executed, this adjustment, plan after it, available after it; row 2 = in
        String load = job(out, 1, "PlanChangeManageController load");
        // Read in columns 1, 3, 4 and 5 of in: plan 100, executed 0, adjustment 20 from the bill,
        // 120 after it.
        assertEquals("100/0/20/120", bookCell(load, 2, 1) + "/" + bookCell(load, 2, 3) + "/" + bookCell(load, 2, 4) + "/" + bookCell(load, 2, 5), load);
        // Both adjust headers appear, padded like every header.
        assertTrue(load.contains("   本次调整额度   ") && load.contains("   调整后可用额度   "), load);
        // The edit replaces in's adjustment of 20 with 50 and gives out -5 and the reason "cut".
        String update = job(out, 1, "PlanChangeManageController update");
        // in: 100 + 50 = 150 available; out: 40 - 5 = 35, of which 20 executed: 15 available
        assertEquals("150/150/35/15", updatedCell(update, 2, 5) + "/" + updatedCell(update, 2, 6) + "/" + updatedCell(update, 3, 5) + "/"
                + updatedCell(update, 3, 6), update);
        // Without LOCKAMT among the indexes, while ADJUSTEDAVAILABLEAMT is still listed, load
        // fails with a KDBizException.
        assertTrue(job(out, 2, "PlanChangeManageController load").contains("exception: KDBizException: 参考指标包含调整后可用余额时必须包含预占用额度和已执行额度"), out);
        // the save writes this adjustment and the reason back into the bill
        assertTrue(job(out, 1, "PlanChangeManageController save").contains("view.showSuccessMessage(\"保存报表成功\")"), out);
        // on the bill's entries, kept with their plan amounts and links to the report's rows: link/plan/adjustment/after
        assertEquals("1301/100/50/150 1302/40/-5/35", adjustEntry("S-IN") + " " + adjustEntry("S-OUT"), out);
        // The "cut" typed in column 7 of the out row is stored as the bill's aux content.
        assertEquals("cut", QueryServiceHelper.queryOne("fpm_reportplan_adjust", "auxentry.aux_content", new QFilter[]{new QFilter("billno", "=", "CH-1")})
                .getString("auxentry.aux_content"), out);
        // A save naming report id 5, which the bill does not hold, is refused.
        assertTrue(job(out, 2, "PlanChangeManageController save").contains("view.showErrMessage([\"调整单中不存在该报表。\"])"), out);
        // As on the plan report, paste handling emits no view call.
        assertTrue(!job(out, 1, "PlanChangeManageController copy").contains("view."), out);
        // Row deletion is refused with the same message as on the plan report.
        assertTrue(job(out, 1, "PlanChangeManageController deleteRows").contains("view.showErrMessage([\"待删除的第3行大于明细表模板设置的最大行数：0，请确认后再操作\"])"), out);
    }

    /**
     * Formats one main entry of bill CH-1 as link/plan/adjustment/after, for example
     * 1301/100/50/150 for S-IN.
     */
    private static String adjustEntry(String subject) {
        // The period filter keeps only entries that have a period member, so one row per subject
        // is expected.
        DynamicObject entry = QueryServiceHelper.queryOne("fpm_reportplan_adjust", "main_entryentity.main_originalreportdataid,main_entryentity.main_planamt,"
                + "main_entryentity.main_currentadjustamt,main_entryentity.main_adjustedplanamt", new QFilter[]{new QFilter("billno", "=", "CH-1"),
                new QFilter("main_entryentity.main_subjectmem.number", "=", subject), new QFilter("main_entryentity.main_periodmem", "!=", 0)});
        // Each amount is prefixed with "/" and printed without trailing zeros, after the linked
        // report row id.
        return entry.getLong("main_entryentity.main_originalreportdataid") + Stream.of("planamt", "currentadjustamt", "adjustedplanamt")
                .map(f -> "/" + entry.getBigDecimal("main_entryentity.main_" + f).stripTrailingZeros().toPlainString()).collect(Collectors.joining());
    }

    /**
     * Loads the analysis template, then a report over HQ, A and B with both subjects, and then one
     * for B's outflow, which B never planned.
     */
    @Test
    void analysisReportShowsTheTemplateAndThePlansPerOrgAndFlowAndRefusesASelectionWithoutData() {
        // The two %s slots take the org list and the subject list.
        String load = CTRL + "AnalysisReportManageController loadAnalysisReport [\"MULTI\", {\"bodySystemId\": \"$sys\", \"reportTypeId\": \"$month\","
                + " \"periodId\": [\"$jan\"], \"org\": [%s], \"currency\": [\"$cur\"], \"reportCurrency\": \"$cur\", \"subjects\": [%s],"
                + " \"flow\": \"D\", \"amountUnit\": \"ONE\"}]";
        // A plans in 100 and out 40; B plans only in 70.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$r1", "$a", "C", "C", "reportplan", 1401, "$in", 100, 0, 1402, "$out", 40, 0),
                report("$r2", "$b", "C", "C", "reportplan", 1403, "$in", 70, 0),
                "view page ar1",
                CTRL + "AnalysisReportManageController loadAnalysisTemplate [$bak]",
                String.format(load, "\"$hq\", \"$a\", \"$b\"", "\"$in\", \"$out\""),
                // B planned no outflow
                String.format(load, "\"$b\"", "\"$out\"")));
        // The template job initialises the view's template from bill T1.
        String template = job(out, 1, "AnalysisReportManageController loadAnalysisTemplate");
        // The template bill's number must show in the data passed to the view.
        assertTrue(template.contains("view.initAnalysisTpl({") && template.contains("\"number\":\"T1\""), template);
        // rows HQ (3, the sum of its orgs), A (4), B (5) and the one total (6); columns inflow (1), outflow (3), net inflow (5) of January
        String sheet = job(out, 1, "AnalysisReportManageController loadAnalysisReport");
        // The inflow, net inflow and Sub B headers appear, padded.
        assertTrue(sheet.contains("   流入   ") && sheet.contains("   净流入   ") && sheet.contains("   Sub B   "), sheet);
        // Collects inflow/outflow/net for rows 3 to 6 of the sheet.
        StringBuilder rows = new StringBuilder();
        // Columns 1, 3 and 5 are read; the columns in between are skipped.
        for (int row = 3; row <= 6; row++) {
            rows.append(bookCell(sheet, row, 1)).append('/').append(bookCell(sheet, row, 3)).append('/').append(bookCell(sheet, row, 5)).append(' ');
        }
        // HQ sums A and B: in 100 + 70 = 170, out 40 + 0 = 40, net 130. The total equals HQ rather
        // than HQ plus its orgs again.
        assertEquals("170/40/130 100/40/60 70/0/70 170/40/130 ", rows.toString(), sheet);
        // A limit of -1 keeps trailing empty parts, so the part count minus one is the number of
        // total headers, which must be one.
        assertEquals(1, sheet.split("   合计   ", -1).length - 1, sheet);
        // B with only the out subject has no planned data in the chosen period, so the load is
        // refused.
        assertTrue(job(out, 2, "AnalysisReportManageController loadAnalysisReport").contains("view.showErrMessage([\"所选编报期间均无编报数据。\"])"), out);
    }

    /**
     * Without HQ in the selection, the total row adds up A and B directly.
     */
    @Test
    void analysisReportOfOrgsWithoutTheirParentTotalsEveryOrg() {
        // Same subjects and period as the previous test, but only the two orgs are selected.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$r1", "$a", "C", "C", "reportplan", 1501, "$in", 100, 0, 1502, "$out", 40, 0),
                report("$r2", "$b", "C", "C", "reportplan", 1503, "$in", 70, 0),
                "view page ar2",
                CTRL + "AnalysisReportManageController loadAnalysisReport [\"MULTI\", {\"bodySystemId\": \"$sys\", \"reportTypeId\": \"$month\","
                        + " \"periodId\": [\"$jan\"], \"org\": [\"$a\", \"$b\"], \"currency\": [\"$cur\"], \"reportCurrency\": \"$cur\","
                        + " \"subjects\": [\"$in\", \"$out\"], \"flow\": \"D\", \"amountUnit\": \"ONE\"}]"));
        // rows A (3), B (4) and the total (5) of both: inflow, outflow, net inflow
        String sheet = job(out, 1, "AnalysisReportManageController loadAnalysisReport");
        // Row 5 is the total: in 100 + 70 = 170, out 40, net 170 - 40 = 130.
        assertEquals("170/40/130", bookCell(sheet, 5, 1) + "/" + bookCell(sheet, 5, 3) + "/" + bookCell(sheet, 5, 5), sheet);
    }
}
