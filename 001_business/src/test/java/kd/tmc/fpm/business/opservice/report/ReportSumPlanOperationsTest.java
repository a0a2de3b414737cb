/*
 * Checks the fpm_reportplansum operations and the summing of reports by scripting them against the
 * SumPlanFixture plan system, where HQ sums A and B and GRP sums HQ. Each test prepends SYSTEM to
 * its lines. It stores main reports with report and summary plans with sumPlan, whose
 * originalreportids names the sum report each plan owns. It then runs ops, rpc calls to
 * SumPlanBizServiceImpl and shows in order, and asserts on the printed text. Validator refusals
 * are read from lines that name the validator, operation failures from "operation: Error" lines,
 * and row state from the last printed line of a variable.
 */
package kd.tmc.fpm.business.opservice.report;

import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.assertPlanAmt;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.last;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.report;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.row;
import static kd.tmc.fpm.business.opservice.report.SumPlanFixture.sumPlan;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Summary plan operations (fpm_reportplansum): submit, unsubmit, audit, unaudit, delete, execution bias
 * analysis and record, rule verify, with their validators; and the summing of the reported sub-reports
 * into the sum plan report.
 */
class ReportSumPlanOperationsTest {

    /**
     * $ra is stored with plan status C and $rb with A; both are January reports under HQ. $sp owns
     * HQ's January sum report $rs, and $spf owns the February one $rf, which has no reports
     * beneath it. After the first submit, the script resubmits $sp, runs ruleverify on both plans
     * and unsubmits both.
     */
    @Test
    void submitCountsTheSubordinatePlansAndCommitsTheSumReportsUnsubmitTakesThemBack() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "A", "C", "reportplan"),
                report("$rb", "R-B", "$b", "$jan", "A", "A", "reportplan"),
                report("$rs", "R-HQ", "$hq", "$jan", "A", "A", "sumplan"),
                report("$rf", "R-HQF", "$hq", "$feb", "A", "A", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "A", "$rs"),
                sumPlan("$spf", "SP-F", "$hq", "$feb", "A", "$rf"),
                "op fpm_reportplansum submit $sp $spf",
                "show fpm_report",
                "op fpm_reportplansum submit $sp",
                "op fpm_reportplansum ruleverify $sp $spf",
                "op fpm_reportplansum unsubmit $sp $spf",
                "show fpm_report"));
        // The line break after $sp keeps the search from stopping at the earlier "submit $sp $spf"
        // line, so submitted holds only the first submit and the show after it.
        String submitted = out.substring(0, out.indexOf("op fpm_reportplansum submit $sp\n"));
        // A is reporting, B not yet: 2 plans under HQ, 1 reported
        assertTrue(last(submitted, "$sp").contains("\"billstatus\":\"B\"") && last(submitted, "$sp")
                .contains("\"subplannum\":2,\"reportedplannum\":1,\"unreportedplannum\":1"), submitted);
        // February has no reports of A or B, and $spf gets no plan counts at all.
        assertTrue(last(submitted, "$spf").contains("\"billstatus\":\"B\"") && !last(submitted, "$spf").contains("subplannum"), submitted);
        // Submitting a sum plan also moves the sum report it owns to B.
        assertTrue(last(submitted, "$rs").contains("\"billstatus\":\"B\"") && last(submitted, "$rf").contains("\"billstatus\":\"B\""), submitted);
        // The subordinate report $ra keeps bill status A.
        assertTrue(last(submitted, "$ra").contains("\"billstatus\":\"A\""), submitted);
        // The second submit of $sp is refused with a message that only staged data may be
        // submitted.
        assertTrue(out.contains("ReportSumPlanSubmitValidator: FatalError $sp: 只有暂存的数据才允许提交。"), out);
        // Ruleverify succeeds on both submitted plans.
        assertTrue(out.contains("op fpm_reportplansum ruleverify $sp $spf\n   success: true\n   success ids: $sp $spf"), out);
        // Unsubmit returns both sum reports to A.
        assertTrue(last(out, "$rs").contains("\"billstatus\":\"A\"") && last(out, "$rf").contains("\"billstatus\":\"A\""), out);
    }

    /**
     * A, audited, has $in 100 and $out 40, and B has $in 70. The rpc sums HQ's plan twice in a
     * row.
     */
    @Test
    void summingAddsUpTheReportedSubReportsOnce() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "C", "reportplan",
                        row(101, "$in", "\"planamt\": 100, \"orgplanamt\": 100"), row(102, "$out", "\"planamt\": 40, \"orgplanamt\": 40")),
                report("$rb", "R-B", "$b", "$jan", "C", "B", "reportplan", row(103, "$in", "\"planamt\": 70, \"orgplanamt\": 70")),
                report("$rs", "R-HQ", "$hq", "$jan", "A", "A", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "A", "$rs"),
                "rpc kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl sumReportSumAllData [$sp]",
                "rpc kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl sumReportSumAllData [$sp]",
                "show fpm_report"));
        // No step of the script may print an exception.
        assertFalse(out.contains("exception"), out);
        String hq = last(out, "$rs");
        // the approved amounts of A and B, on rows of the summary org
        assertPlanAmt(hq, "$in", "170");
        // 170 is 100 + 70. A second sum that added again would give 340 and 80, so the two calls
        // sum only once.
        assertPlanAmt(hq, "$out", "40");
        // Summed rows are booked on HQ's org member, and no row keeps A's.
        assertTrue(hq.contains("\"orgmem\":\"$hq\"") && !hq.contains("\"orgmem\":\"$a\""), hq);
        // The sum report records the summing org report and a sum status of sum.
        assertTrue(hq.contains("\"sumorgreportid\":") && hq.contains("\"sumstatus\":\"sum\""), hq);
    }

    /**
     * $sp and $spf are submitted plans over HQ's January and February sum reports, and $spt is
     * GRP's staged plan over $rt. After the audit, the script submits $spt, tries to unaudit $sp,
     * unsubmits $spt, unaudits $sp again and finally resubmits it.
     */
    @Test
    void auditSumsTheApprovedPlanIntoTheUpperSumPlanAndUnauditWithdrawsIt() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rs", "R-HQ", "$hq", "$jan", "B", "A", "sumplan",
                        row(201, "$in", "\"planamt\": 100"), row(202, "$out", "\"planamt\": 40")),
                report("$rf", "R-HQF", "$hq", "$feb", "B", "A", "sumplan", row(203, "$in", "\"planamt\": 30")),
                report("$rt", "R-GRP", "$top", "$jan", "A", "A", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "B", "$rs"),
                sumPlan("$spf", "SP-F", "$hq", "$feb", "B", "$rf"),
                sumPlan("$spt", "SP-G", "$top", "$jan", "A", "$rt"),
                "op fpm_reportplansum audit $sp $spf",
                "show fpm_report",
                "op fpm_reportplansum submit $spt",
                "op fpm_reportplansum unaudit $sp",
                "op fpm_reportplansum unsubmit $spt",
                "op fpm_reportplansum unaudit $sp",
                "show fpm_report",
                "op fpm_reportplansum submit $sp"));
        // audited covers the audit and the show after it, up to the submit of $spt.
        String audited = out.substring(0, out.indexOf("op fpm_reportplansum submit $spt"));
        assertTrue(audited.contains("success ids: $sp $spf"), audited);
        // HQ has an upper summary node, so its plans are reporting; the approved amount is the plan amount
        assertTrue(last(audited, "$sp").contains("\"billstatus\":\"C\",\"planstatus\":\"C\""), audited);
        assertTrue(last(audited, "$rs").contains("\"billstatus\":\"C\",\"planstatus\":\"C\""), audited);
        // On audit, the plan amount 100 is copied into orgplanamt and reportplanamt.
        assertTrue(last(audited, "$rs").contains("\"orgplanamt\":\"100\",\"reportplanamt\":\"100\",\"planamt\":\"100\""), audited);
        // HQ's January amounts, 100 in and 40 out, are summed into GRP's January report $rt; no
        // GRP report is stored for February's 30.
        assertPlanAmt(last(audited, "$rt"), "$in", "100");
        assertPlanAmt(last(audited, "$rt"), "$out", "40");
        // While $spt is submitted, unaudit of $sp is refused because the upper sum plan SP-G is
        // not staged.
        assertTrue(out.contains("ReportSumPlanUnAuditValidator: FatalError $sp: 操作失败，汇总处理单【SP-J】所关联的上级汇总单据【SP-G】存在非暂存状态"), out);
        // withdrawn runs from the last unaudit of $sp to the last submit, so it holds the
        // successful unaudit and the show after it.
        String withdrawn = out.substring(out.lastIndexOf("op fpm_reportplansum unaudit $sp"), out.lastIndexOf("op fpm_reportplansum submit $sp\n"));
        assertTrue(withdrawn.contains("success ids: $sp\n"), withdrawn);
        // the plan and its sum report are staged again, so the plan can be submitted again
        assertTrue(last(withdrawn, "$sp").contains("\"billstatus\":\"A\",\"planstatus\":\"A\""), out);
        assertTrue(last(withdrawn, "$rs").contains("\"billstatus\":\"A\",\"planstatus\":\"A\""), out);
        // Unaudit takes HQ's 100 back out of $rt, leaving 0, and the sum is marked as cancelled.
        assertPlanAmt(last(withdrawn, "$rt"), "$in", "0");
        assertTrue(last(withdrawn, "$rt").contains("\"sumstatus\":\"cancel\""), out);
        // The final submit of $sp succeeds once the plan is staged again.
        assertTrue(out.substring(out.lastIndexOf("op fpm_reportplansum submit $sp\n")).contains("success ids: $sp\n"), out);
    }

    /**
     * A has $in 100 and B has $out 60, both on template $tpld. Only the quoted "$tpl" of the
     * template field is replaced, so templatebak keeps $bak. $sp is flagged offsetornot, and rule
     * IR-1 pairs subject $in against $out for HQ's monthly reports. The plan is summed and then
     * submitted.
     */
    @Test
    void submitWithInternalOffsetSavesTheOffsetRecordAndFillsTheOffsetAmounts() {
        // the offset reads the subjects of the sub reports' data through their template's dimensions
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                "store $tpld fpm_template {\"number\": \"T2\", \"name\": \"Main dims\", \"model\": \"$sys\", \"templatetype\": \"FIX\", \"templateuses\": \"planning\", \"ismaintable\": true,"
                        + " \"amountunit\": \"one\", \"dimsettingentry\": [{\"dim\": \"$dorg\", \"type\": \"page\", \"sequence\": 1}, {\"dim\": \"$dcur\", \"type\": \"page\", \"sequence\": 2},"
                        + " {\"dim\": \"$dper\", \"type\": \"col\", \"sequence\": 3}, {\"dim\": \"$dsub\", \"type\": \"row\", \"sequence\": 4}]}",
                report("$ra", "R-A", "$a", "$jan", "C", "C", "reportplan", row(401, "$in", "\"planamt\": 100, \"orgplanamt\": 100")).replace("\"$tpl\"", "\"$tpld\""),
                report("$rb", "R-B", "$b", "$jan", "C", "C", "reportplan", row(402, "$out", "\"planamt\": 60, \"orgplanamt\": 60")).replace("\"$tpl\"", "\"$tpld\""),
                report("$rs", "R-HQ", "$hq", "$jan", "A", "A", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "A", "$rs").replace("\"creator\"", "\"offsetornot\": true, \"creator\""),
                "store $rule fpm_internalcancelrule {\"number\": \"IR-1\", \"name\": \"In vs out\", \"bodysys\": \"$sys\", \"enable\": \"1\", \"applyreporttype\": [\"$month\"],"
                        + " \"apply_entryentity\": [{\"apply_reportorg\": \"$hq\"}], \"entryentity\": [{\"entry_rulename\": \"IN/OUT\","
                        + " \"entry_inconfigreal_tag\": \"{\\\"subjectList\\\":[{\\\"id\\\":$in,\\\"seq\\\":1}]}\","
                        + " \"entry_outconfigreal_tag\": \"{\\\"subjectList\\\":[{\\\"id\\\":$out,\\\"seq\\\":1}]}\"}]}",
                "rpc kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl sumReportSumAllData [$sp]",
                "op fpm_reportplansum submit $sp",
                "show fpm_innercancelrecord",
                "show tmc_mq_record",
                "show fpm_report"));
        // The submit of $sp succeeds with the offset on.
        assertTrue(out.contains("success ids: $sp\n"), out);
        // One cancel record holds both sides: A's $in and B's $out.
        assertTrue(out.contains("fpm_innercancelrecord: 1 row(s)") && out.contains("\"cancelorgid\":\"$a\",\"subjectid\":\"$in\"")
                && out.contains("\"cancelorgid\":\"$b\",\"subjectid\":\"$out\""), out);
        // The offset amounts go out as a sum_offsetamt message whose record ends finished and
        // successful.
        assertTrue(out.contains("\"businesstype\":\"sum_offsetamt\",\"msgstatus\":\"fin\",\"businessstatus\":\"succ\""), out);
        // [^}]* keeps each match within one row. Exactly two rows, one per subject, must carry an
        // offset of 60, the lower of A's 100 and B's 60.
        Pattern offset = Pattern.compile("\"subjectmem\":\"\\$(in|out)\"[^}]*\"offsetamt\":\"60\"");
        assertTrue(offset.matcher(last(out, "$rs")).results().count() == 2, last(out, "$rs"));
    }

    /**
     * One script holds four refusals. $sp's audit is refused while GRP's $spt is submitted, and
     * $sp2's unaudit while $ra's change status is changed. $spf's unaudit is refused while row 302
     * has a lock amount of 7. $spf2's audit fails while GRP's February report $rtf is submitted,
     * though its plan $sptf is staged.
     */
    @Test
    void auditAndUnauditAreRefusedWhileTheUpperPlanIsSubmittedOrAmountsAreUsedOrChangedAndAFailedAuditRollsBack() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$ra", "R-A", "$a", "$jan", "C", "C", "reportplan").replace("\"unchange\"", "\"changed\""),
                report("$rs", "R-HQ", "$hq", "$jan", "B", "A", "sumplan"),
                report("$rs2", "R-HQ2", "$hq", "$jan", "C", "C", "sumplan", row(301, "$in", "\"planamt\": 100")),
                report("$rf", "R-HQF", "$hq", "$feb", "C", "C", "sumplan", row(302, "$out", "\"planamt\": 50, \"lockamt\": 7")),
                report("$rt", "R-GRP", "$top", "$jan", "B", "A", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "B", "$rs"),
                sumPlan("$sp2", "SP-J2", "$hq", "$jan", "C", "$rs2"),
                sumPlan("$spf", "SP-F", "$hq", "$feb", "C", "$rf"),
                sumPlan("$spt", "SP-G", "$top", "$jan", "B", "$rt"),
                // February: GRP's plan is staged but its report was submitted; summing up into it fails
                report("$rf2", "R-HQF2", "$hq", "$feb", "B", "A", "sumplan", row(303, "$in", "\"planamt\": 60")),
                report("$rtf", "R-GRPF", "$top", "$feb", "B", "A", "sumplan"),
                sumPlan("$spf2", "SP-F2", "$hq", "$feb", "B", "$rf2"),
                sumPlan("$sptf", "SP-GF", "$top", "$feb", "A", "$rtf"),
                "op fpm_reportplansum audit $sp",
                "op fpm_reportplansum unaudit $sp2",
                "op fpm_reportplansum unaudit $spf",
                "op fpm_reportplansum audit $spf2",
                "show fpm_report",
                "show fpm_reportplansum"));
        // The message says the upper summary org Group has already submitted its summary plan for
        // audit.
        assertTrue(out.contains("ReportSumPlanAuditValidator: FatalError $sp: 操作失败，汇总处理单【SP-J】所关联的上级汇总主体【Group】已提交审核其汇总处理单"), out);
        // The message says a subordinate org has a plan adjustment record this period, so unaudit
        // is not allowed.
        assertTrue(out.contains("ReportSumPlanUnAuditValidator: FatalError $sp2: 操作失败，下级编报主体本期已产生计划调整记录，不允许操作反审核，请确认。"), out);
        // The message says the report already has actual or pre-occupied amounts, so unaudit is
        // not allowed.
        assertTrue(out.contains("ReportSumPlanUnAuditValidator: FatalError $spf: 操作失败，当前报表已有实际数/预占数记录，不允许操作反审核，请确认。"), out);
        // This one fails in the operation, not in a validator: R-GRPF, the upper sum report of
        // R-HQF2, is not staged.
        assertTrue(out.contains("operation: Error $spf2: SP-F2:操作失败，计划编制单据【R-HQF2】所关联的上级汇总单据【R-GRPF】为非暂存状态。"), out);
        // None of the four ops succeeds.
        assertFalse(out.contains("success: true"), out);
        // the failed audit is rolled back: no approved amount, report and plan still submitted
        assertTrue(last(out, "$rf2").contains("\"billstatus\":\"B\",\"planstatus\":\"A\"") && last(out, "$rf2").contains("\"orgplanamt\":\"0\""), out);
        // The plan itself stays submitted.
        assertTrue(last(out, "$spf2").contains("\"billstatus\":\"B\""), out);
    }

    /**
     * $sp and $spt are staged and $spf is submitted; all three are deleted in one op.
     */
    @Test
    void deleteRemovesStagedPlansWithTheirReportsAndRefusesOthers() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rs", "R-HQ", "$hq", "$jan", "A", "A", "sumplan"),
                report("$rf", "R-HQF", "$hq", "$feb", "B", "A", "sumplan"),
                report("$rt", "R-GRP", "$top", "$jan", "A", "A", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "A", "$rs"),
                sumPlan("$spf", "SP-F", "$hq", "$feb", "B", "$rf"),
                sumPlan("$spt", "SP-G", "$top", "$jan", "A", "$rt"),
                "op fpm_reportplansum deletesumplan $sp $spf $spt",
                "show fpm_reportplansum",
                "show fpm_report"));
        // $spf is refused as not staged, while the other two still go through.
        assertTrue(out.contains("ReportSumPlanDeleteValidator: Error $spf: 操作失败，单据【SP-F】非暂存状态，不允许删除。"), out);
        assertTrue(out.contains("success ids: $sp $spt\n   $sp now: (not stored)\n   $spt now: (not stored)"), out);
        // Each table keeps only the February pair, so each deleted plan took its sum report with
        // it.
        assertTrue(out.contains("fpm_reportplansum: 1 row(s)\n  $spf {") && out.contains("fpm_report: 1 row(s)\n  $rf {"), out);
    }

    /**
     * Record is tried on $sp before any analysis exists. Analysis then runs on both plans, then
     * again on $spf alone, and record runs last on both.
     */
    @Test
    void execBiasAnalysisMakesOneBillPerSumPlanOnceAndTheRecordNeedsIt() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$rs", "R-HQ", "$hq", "$jan", "C", "B", "sumplan"),
                report("$rf", "R-HQF", "$hq", "$feb", "C", "B", "sumplan"),
                sumPlan("$sp", "SP-J", "$hq", "$jan", "C", "$rs"),
                sumPlan("$spf", "SP-F", "$hq", "$feb", "C", "$rf"),
                "op fpm_reportplansum execbiasrecord $sp",
                "op fpm_reportplansum execbiasanalys $sp $spf",
                "show fpm_execbiasanalys",
                "op fpm_reportplansum execbiasanalys $spf",
                "op fpm_reportplansum execbiasrecord $sp $spf"));
        // The message says SP-J has no execution bias analysis record yet.
        assertTrue(out.contains("ReportSumPlanExecBiasRecordValidator: FatalError -: 汇总单据【SP-J】未生成执行偏差分析记录，请确认。"), out);
        // Both plans are flagged as analysed.
        assertTrue(last(out, "$sp").contains("\"isexecbiasanalys\":true") && last(out, "$spf").contains("\"isexecbiasanalys\":true"), out);
        assertTrue(out.contains("fpm_execbiasanalys: 2 row(s)"), out);
        // The analysis bill is named after the plan, is staged with plan status A and names the
        // plan as its source of type fpm_reportplansum_f7.
        assertTrue(out.contains("\"name\":\"SP-J\",\"billstatus\":\"A\",\"planstatus\":\"A\",\"bodysys\":\"$sys\",\"reportorg\":\"$hq\",\"reporttype\":\"$month\","
                + "\"reportperiod\":\"$jan\",\"sourcebilltype\":\"fpm_reportplansum_f7\",\"sourcebill\":\"$sp\",\"source\":\"1\""), out);
        assertTrue(out.contains("\"sourcebill\":\"$spf\"") && out.contains("\"amountunit\":\"one\""), out);
        // The second analysis of $spf is refused because its bill already exists.
        assertTrue(out.contains("ReportSumPlanExecBiasAnalysisValidator: FatalError -: 汇总单据【SP-F】已生成执行偏差分析记录，请确认。"), out);
        // the record finds the bills the analysis made: summary bill number -> analysis bill id
        String made = out.substring(out.indexOf("   bill nos: SP-J -> "));
        // Keeps only the bill nos line, which maps each summary bill number to its analysis bill
        // id.
        made = made.substring(0, made.indexOf('\n'));
        assertTrue(made.contains(", SP-F -> "), made);
        // The whole block of the last record op must match: success on both ids, followed directly
        // by that same bill nos line.
        assertTrue(out.contains("op fpm_reportplansum execbiasrecord $sp $spf\n   success: true\n   success ids: $sp $spf\n" + made + "\n"), out);
    }
}
