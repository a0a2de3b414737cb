/*
 * Tests the plan change bill operations by building store and op commands as script text,
 * appending them to the SYSTEM script, and running it through RunnerSupport. The change and line
 * helpers produce fpm_reportplan_adjust bills that refer to report $ra and to variables such as
 * $sys, $a, $cur and $jan, which are expected to be defined by SYSTEM. Assertions look for
 * validator messages and "success ids" lines, and read the last printed state of a variable
 * through last and assertPlanAmt.
 */
package kd.tmc.fpm.business.opservice.report;

import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.assertPlanAmt;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.last;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.report;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.row;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Plan change operations (fpm_reportplan_adjust): the submit checks, audit (the adjustment written back to
 * the plan and summed into the upper summary report), delete (change status of the plans recomputed),
 * track up, rule verify and the two imports.
 */
class ReportChangeOperationsTest {

    /** A change bill of org A in January over report $ra, with its change rows (each gets its detail row). */
    private static String change(String var, String number, String status, String adjustType, String more, String... lines) {
        // One detail row is built for each change row, and it points back at that row's id.
        StringBuilder detail = new StringBuilder();
        for (String l : lines) {
            // Copies the characters from index 7 up to the first comma. Because line() always
            // starts with "{\"id\": ", which is 7 characters, this yields the id; for example,
            // "{\"id\": 111, ..." gives 111.
            detail.append(detail.isEmpty() ? "" : ", ").append("{\"detail_maindimdataid\": ").append(l, 7, l.indexOf(',')).append('}');
        }
        // With no lines, both entries become empty arrays. Since "more" is appended raw after the
        // detail entry, it must be empty or begin with ", ".
        return "store " + var + " fpm_reportplan_adjust {\"billno\": \"" + number + "\", \"billstatus\": \"" + status + "\", \"bodysys\": \"$sys\","
                + " \"reportorg\": \"$a\", \"reporttype\": \"$month\", \"reportperiod\": \"$jan\", \"adjusttype\": \"" + adjustType + "\","
                + " \"originalreportids\": \"$ra\", \"mainreportid\": \"$ra\", \"creator\": \"$u\", \"main_entryentity\": [" + String.join(", ", lines) + "],"
                + " \"detail_entryentity\": [" + detail + "]" + more + "}";
    }

    /** A change row of report $ra's data row (org A, January): its plan amount and this adjustment. */
    private static String line(long id, long dataId, String subject, int plan, int adjust) {
        // The original plan equals the current plan, and the adjusted plan is plan plus adjust;
        // for example, 40 + (-30) gives 10.
        return "{\"id\": " + id + ", \"main_originalreportid\": \"$ra\", \"main_originalreportdataid\": " + dataId + ", \"main_bodysys\": \"$sys\","
                + " \"main_orgmem\": \"$a\", \"main_currencymem\": \"$cur\", \"main_periodmem\": \"$jan\", \"main_subjectmem\": \"" + subject + "\","
                + " \"main_planamt\": " + plan + ", \"main_originalplanamt\": " + plan + ", \"main_currentadjustamt\": " + adjust
                + ", \"main_adjustedplanamt\": " + (plan + adjust) + ", \"main_maintable\": true, \"main_amountunit\": \"one\", \"main_reportperiod\": \"$jan\"}";
    }

    @Test
    void submitNeedsAnAdjustmentThatKeepsTheExecutedAmountCoveredAndATransferThatBalances() {
        // Row 102 ($out) has 40 planned with 20 executed. $none has no change row, $over lowers 40
        // by 30, $within declares inflow 20 and outflow 5 totals, and $ok lowers 40 by 10, which
        // leaves 30 and still covers the 20.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "B", "reportplan",
                        row(101, "$in", "\"planamt\": 100, \"orgplanamt\": 100"), row(102, "$out", "\"planamt\": 40, \"orgplanamt\": 40, \"realamt\": 20")),
                change("$none", "CH-E", "A", "AMOUNT_ADDITIONAL", ""),
                change("$over", "CH-X", "A", "AMOUNT_ADDITIONAL", "", line(111, 102, "$out", 40, -30)),
                change("$within", "CH-W", "A", "AMOUNT_WITHIN",
                        ", \"adjust_entryentity\": [{\"adjust_currency\": \"$cur\", \"adjust_amtunit\": \"one\", \"adjust_adjustsumamtin\": 20, \"adjust_adjustsumamtout\": 5}]",
                        line(112, 101, "$in", 100, 20)),
                change("$ok", "CH-OK", "A", "AMOUNT_ADDITIONAL", "", line(113, 102, "$out", 40, -10)),
                "op fpm_reportplan_adjust submit $none $over $within $ok"));
        assertTrue(out.contains("ReportChangeSubmitValidator: Error $none: 提交失败，请录入本次调整额度后再提交。"), out);
        // 40 - 30 leaves less than the 20 already executed
        assertTrue(out.contains("ReportChangeSubmitValidator: Error $over: 计划调整单【CH-X】本次调整的维度组合【Purchase out/人民币/Jan】的调整后可用余额小于0"), out);
        // For a within-quota transfer, both the inflow and outflow adjustment totals of a currency
        // must be 0, so 20 and 5 fail.
        assertTrue(out.contains("ReportChangeSubmitValidator: Error $within: 额度内调剂的校验不通过，请确认计划调整单【CH-W】【人民币】下的额度调整信息，"
                + "确保流入调整总额:20.00、流出调整总额:5.00 必须为0。"), out);
        // Only $ok passes, and its bill status moves from A to B.
        assertTrue(out.contains("success ids: $ok\n") && last(out, "$ok").contains("\"billstatus\":\"B\""), out);
    }

    @Test
    void aBatchSubmitChecksEachBillOfTheSameReportAgainstItsExecutedAmount() {
        // $ok comes first in the batch, and $over reuses the same report row 302.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "B", "reportplan",
                        row(301, "$in", "\"planamt\": 100, \"orgplanamt\": 100"), row(302, "$out", "\"planamt\": 40, \"orgplanamt\": 40, \"realamt\": 20")),
                change("$ok", "CH-OK", "A", "AMOUNT_ADDITIONAL", "", line(313, 302, "$out", 40, -10)),
                change("$over", "CH-X", "A", "AMOUNT_ADDITIONAL", "", line(311, 302, "$out", 40, -30)),
                "op fpm_reportplan_adjust submit $ok $over"));
        // the second bill of the batch still sees the 20 executed on the report row
        assertTrue(out.contains("ReportChangeSubmitValidator: Error $over: 计划调整单【CH-X】本次调整的维度组合【Purchase out/人民币/Jan】的调整后可用余额小于0"), out);
        // Only $ok succeeds.
        assertTrue(out.contains("success ids: $ok\n"), out);
    }

    @Test
    void auditWritesTheAdjustmentIntoThePlanAndTheUpperSumReport() {
        // replace puts sourceidentry (HQ row 203 from 201, row 204 from 202) and a sumentry naming
        // $ra into the HQ report JSON by rewriting its closing "}]}". Both change bills are
        // already submitted (status B).
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "B", "reportplan",
                        row(201, "$in", "\"planamt\": 100, \"orgplanamt\": 100"), row(202, "$out", "\"planamt\": 40, \"orgplanamt\": 40")),
                report("$rs", "R-HQ", "$hq", "$jan", "A", "A", "sumplan", row(203, "$in", "\"planamt\": 100"), row(204, "$out", "\"planamt\": 40"))
                        .replace("}]}", "}], \"sourceidentry\": [{\"rdi_reportdataid\": 203, \"sourcedocid\": 201}, {\"rdi_reportdataid\": 204, \"sourcedocid\": 202}],"
                                + " \"sumentry\": [{\"sumorgreportid\": \"$ra\", \"sumstatus\": \"sum\"}]}"),
                change("$c1", "CH-1", "B", "AMOUNT_ADDITIONAL", "", line(211, 201, "$in", 100, 20)),
                change("$c2", "CH-2", "B", "AMOUNT_ADDITIONAL", "", line(212, 202, "$out", 40, 5)),
                "op fpm_reportplan_adjust audit $c1 $c2",
                "show fpm_report"));
        assertTrue(out.contains("success ids: $c1 $c2\n"), out);
        // Audit moves both bills to status C.
        assertTrue(last(out, "$c1").contains("\"billstatus\":\"C\"") && last(out, "$c2").contains("\"billstatus\":\"C\""), out);
        String a = last(out, "$ra");
        // 100 + 20 = 120.
        assertPlanAmt(a, "$in", "120");
        // 40 + 5 = 45.
        assertPlanAmt(a, "$out", "45");
        // The audited change marks the plan report as changed.
        assertTrue(a.contains("\"changestatus\":\"changed\""), a);
        // HQ sums A: the adjustments reach its summary report too
        assertPlanAmt(last(out, "$rs"), "$in", "120");
        assertPlanAmt(last(out, "$rs"), "$out", "45");
    }

    @Test
    void auditAddsARowToTheUpperSumReportThatHoldsNoRowForTheAdjustedRow() {
        // HQ's summary report has a row of "in" only; the change adjusts A's "out"
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "B", "reportplan",
                        row(501, "$in", "\"planamt\": 100, \"orgplanamt\": 100"), row(502, "$out", "\"planamt\": 40, \"orgplanamt\": 40")),
                report("$rs", "R-HQ", "$hq", "$jan", "A", "A", "sumplan", row(503, "$in", "\"planamt\": 100"))
                        .replace("}]}", "}], \"sourceidentry\": [{\"rdi_reportdataid\": 503, \"sourcedocid\": 501}],"
                                + " \"sumentry\": [{\"sumorgreportid\": \"$ra\", \"sumstatus\": \"sum\"}]}"),
                change("$c1", "CH-1", "B", "AMOUNT_ADDITIONAL", "", line(511, 502, "$out", 40, 5)),
                "op fpm_reportplan_adjust audit $c1",
                "show fpm_report"));
        // The single bill is audited.
        assertTrue(out.contains("success ids: $c1\n"), out);
        // The existing "in" row of the summary is left at 100.
        assertPlanAmt(last(out, "$rs"), "$in", "100");
        // the new summary row of "out" is kept
        assertPlanAmt(last(out, "$rs"), "$out", "45");
    }

    @Test
    void deleteRecomputesTheChangeStatusAndTheOtherOperationsRun() {
        // $ra starts as changed and $rb as changing. $c1 is audited over $ra, $c2 covers both
        // reports, and $c3 covers only $rb.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "B", "reportplan").replace("\"unchange\"", "\"changed\""),
                report("$rb", "R-B", "$b", "$jan", "C", "B", "reportplan").replace("\"unchange\"", "\"changing\""),
                change("$c1", "CH-1", "C", "AMOUNT_ADDITIONAL", ""),
                change("$c2", "CH-2", "A", "AMOUNT_ADDITIONAL", "").replace("\"originalreportids\": \"$ra\"", "\"originalreportids\": \"$ra,$rb\""),
                change("$c3", "CH-3", "A", "AMOUNT_ADDITIONAL", "").replace("\"originalreportids\": \"$ra\"", "\"originalreportids\": \"$rb\""),
                "op fpm_reportplan_adjust trackup $c1 $c2",
                "op fpm_reportplan_adjust trackup $c1",
                "op fpm_reportplan_adjust ruleverify $c1 $c2",
                "op fpm_reportplan_adjust importforms $c1 $c2",
                "op fpm_reportplan_adjust importtemplate $c1 $c2",
                "op fpm_reportplan_adjust delete $c2 $c3",
                "show fpm_report"));
        // Track-up on two bills is rejected as fatal, while a single bill succeeds.
        assertTrue(out.contains("ReportChangeTrackUpValidator: FatalError -: 不支持多笔联查，请选择一条记录。"), out);
        assertTrue(out.contains("op fpm_reportplan_adjust trackup $c1\n   success: true"), out);
        // Rule verify and the two imports accept both bills in one call.
        for (String op : new String[]{"ruleverify", "importforms", "importtemplate"}) {
            assertTrue(out.contains("op fpm_reportplan_adjust " + op + " $c1 $c2\n   success: true\n   success ids: $c1 $c2"), op + "\n" + out);
        }
        // Both deleted bills are gone from the store.
        assertTrue(out.contains("success ids: $c2 $c3\n   $c2 now: (not stored)\n   $c3 now: (not stored)"), out);
        // A still has the audited CH-1, B has no audited change left
        assertTrue(last(out, "$ra").contains("\"changestatus\":\"changed\""), out);
        assertTrue(last(out, "$rb").contains("\"changestatus\":\"unchange\""), out);
    }
}
