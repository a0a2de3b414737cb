/*
 * Drives the fpm_report operation validators through scripts built on the shared ReportPlanFixture
 * system. report(...) stores a plan bill for an org and period, and a true flag marks a sub table
 * linked to the main table of the same org and period. Most tests run one script through the local
 * run helper, then read the section of one op with job or the latest state of a bill with last.
 * The lock test instead drives a Runner directly, so mutex locks can be taken and released between
 * two batches of ops on the same stored data.
 */
package kd.tmc.fpm.business.validate.report;

import static kd.tmc.fpm.business.ReportPlanFixture.SUM_CONFIG;
import static kd.tmc.fpm.business.ReportPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.ReportPlanFixture.job;
import static kd.tmc.fpm.business.ReportPlanFixture.last;
import static kd.tmc.fpm.business.ReportPlanFixture.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;
import runner.Runner;

/**
 * The validators of the plan report (fpm_report) operations: submit, audit (and submit) of a sub
 * table whose main table is being edited, unaudit, plan change, execution bias analysis and record,
 * repulse, message inform and delete.
 */
class ReportPlanValidatorsTest {

    /**
     * SYSTEM comes first, then the arguments joined by newlines, so each argument becomes one or
     * more script lines after the shared setup.
     */
    private static String run(String... lines) {
        return RunnerSupport.run(SYSTEM + String.join("\n", lines));
    }

    @Test
    void submitRefusesPastDeadlinesUnauditedSubTablesAndReportsWhoseSummaryParentSubmitted() {
        // $r1 has the unaudited sub table $s1, $r2 has a deadline in the past, and $r3 sits under
        // the February summary plan $g2, which is already submitted. $s5 has none of these and is
        // the only bill to pass.
        String out = run(SUM_CONFIG,
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$s1", true, "$a", "$jan", "A", "A", ""),
                report("$r2", false, "$b", "$jan", "A", "A", ", \"declaredeadline\": \"2020-01-31 00:00:00\""),
                report("$g2", false, "$grp", "$feb", "B", "A", ""),
                report("$r3", false, "$a", "$feb", "A", "A", ""),
                report("$s5", true, "$b", "$jan", "A", "A", ""),
                "op fpm_report submitop $r1 $r2 $r3 $s5");
        assertTrue(out.contains("ReportPlanSubmitValidator: Error $r1: 【r1】所对应的s1子表尚未审核，请确认所有子表均已审核后，方可提交本报表！"), out);
        assertTrue(out.contains("ReportPlanSubmitValidator: Error $r2: 已超过【r2】的申报截止时间，暂不允许提交，请确认后再处理"), out);
        assertTrue(out.contains("ReportPlanSubmitValidator: Error $r3: 上级汇总单据已提交，下级不允许提交。"), out);
        assertTrue(out.contains("success ids: $s5\n") && last(out, "$s5").contains("\"billstatus\":\"B\""), out);
    }

    @Test
    void subTablesAreNeitherAuditedNorSubmittedWhileTheirMainTableIsBeingEdited() {
        // Output goes to a buffer so the id printed when $r1 is stored can be read back before any
        // op runs.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner runner = new Runner(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // A comment-only script run through RunnerSupport before the Runner built here is used;
        // its output is dropped.
        RunnerSupport.run("# starts the stand-in's OLAP server");
        runner.run(Arrays.asList((SYSTEM + String.join("\n",
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$s1", true, "$a", "$jan", "B", "A", ""),
                report("$s2", true, "$a", "$jan", "A", "A", ""))).split("\n")));
        String stored = bytes.toString(StandardCharsets.UTF_8);
        // Finds the stored line of $r1 and takes the text after its id= up to the end of that
        // line; the added 4 is the length of " id=".
        int at = stored.indexOf(" id=", stored.indexOf("stored $r1 ")) + 4;
        List<String> main = List.of(stored.substring(at, stored.indexOf('\n', at)));
        // the form of the main table holds these while it is open
        MutexServiceHelper.batchRequest(main, "fpm_report", "lockSubReport");
        MutexServiceHelper.batchRequest(main, "fpm_report", "lockMainReport");
        // First try, with both locks held: both ops are refused.
        runner.run(List.of("op fpm_report audit $s1", "op fpm_report submitop $s2"));
        MutexServiceHelper.batchRelease(main, "fpm_report", "lockSubReport");
        MutexServiceHelper.batchRelease(main, "fpm_report", "lockMainReport");
        // The same two ops after both locks are released. This time they pass, leaving $s1 at
        // billstatus C and $s2 at B.
        runner.run(List.of("op fpm_report audit $s1", "op fpm_report submitop $s2"));
        // The buffer holds the output of both runs, so the first run's errors and the second run's
        // final states can be read from one string.
        String out = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("ReportPlanAuditValidator: Error $s1: 【s1】所对应的r1主表正在编辑中，退出主表编辑方可审核本报表！"), out);
        assertTrue(out.contains("ReportPlanSubmitValidator: Error $s2: 【s2】所对应的主表正在编辑中，退出主表编辑方可提交本报表！"), out);
        assertTrue(last(out, "$s1").contains("\"billstatus\":\"C\"") && last(out, "$s2").contains("\"billstatus\":\"B\""), out);
    }

    @Test
    void unauditRefusesChangingPlansAndPlansWhoseSummaryPlanIsPastStaging() {
        // $r1 is in plan change, and $r2 is refused for summary bill SUM1, which is past staging.
        // $r3, a February bill, meets neither refusal and is unaudited back to A and A.
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "B", ", \"changestatus\": \"changing\""),
                report("$r2", false, "$b", "$jan", "C", "C", ""),
                report("$r3", false, "$a", "$feb", "C", "B", ""),
                "store $g1 fpm_report {\"billno\": \"G1\", \"name\": \"g1\", \"bodysys\": \"$sys\", \"reportorg\": \"$grp\", \"reportperiod\": \"$jan\","
                        + " \"billstatus\": \"A\", \"planstatus\": \"A\", \"reportplantype\": \"sumplan\"}",
                "store $sum fpm_reportplansum {\"billno\": \"SUM1\", \"name\": \"sum1\", \"bodysys\": \"$sys\", \"reportorg\": \"$grp\", \"reportperiod\": \"$jan\","
                        + " \"billstatus\": \"B\", \"originalreportids\": \"$g1\"}",
                "op fpm_report unaudit $r1 $r2 $r3");
        assertTrue(out.contains("ReportPlanUnAuditValidator: Error $r1: 计划调整中，不允许反审核。"), out);
        assertTrue(out.contains("ReportPlanUnAuditValidator: Error $r2: 操作失败，计划编制单据 R2 所关联的上级汇总单据 [SUM1] 存在非暂存状态，暂不允许进行反审核操作。"), out);
        assertTrue(out.contains("success ids: $r3\n") && last(out, "$r3").contains("\"billstatus\":\"A\",\"planstatus\":\"A\""), out);
    }

    @Test
    void planChangeNeedsOneEffectiveMainAndSubTableSetNotBeingChanged() {
        // $r1 and $r2 belong to different orgs, $r3's plan status is not yet effective, and $s4 is
        // a sub table whose main table $r4 is being changed. Each op runs on its own so every
        // fatal error is seen.
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "B", ""),
                report("$r2", false, "$b", "$jan", "C", "B", ""),
                report("$r3", false, "$a", "$feb", "C", "C", ""),
                report("$r4", false, "$b", "$feb", "C", "B", ", \"changestatus\": \"changing\""),
                report("$s4", true, "$b", "$feb", "C", "B", ""),
                "op fpm_report planchange $r1 $r2",
                "op fpm_report planchange $r3",
                "op fpm_report planchange $s4");
        assertTrue(job(out, "op fpm_report planchange $r1 $r2").contains("ReportPlanChangeValidator: FatalError -: 仅支持选择“同一个编报主体在同一编报期间下，"
                + "且对应同一套主子表范围内的一张/多张单据”发起计划额度调整，请再次确认本次调整的计划编制单据范围。"), out);
        assertTrue(job(out, "op fpm_report planchange $r3").contains("ReportPlanChangeValidator: FatalError -: 当前所选择的资金计划单据中，单据【R3】的计划状态尚未生效，"
                + "暂不支持进行计划额度调整，请确认后再次操作"), out);
        assertTrue(job(out, "op fpm_report planchange $s4").contains("ReportPlanChangeValidator: FatalError -: 当前所选择的计划编制单据【r4】的调整状态为“计划调整中”，暂不支持发起调整。"), out);
        // Each fatal error stops the whole op: no bill is listed as a success and no adjustment
        // bill is created.
        assertTrue(!out.contains("success ids: $") && !out.contains("fpm_reportplan_adjust"), out);
    }

    @Test
    void execBiasAnalysisIsMadeOnceAndItsRecordNeedsOne() {
        // The first analysis of $r1 makes its record. The second op includes $r1 again and is
        // refused whole. The record op then passes $r1 and refuses $r2, which never got an
        // analysis.
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "B", ""),
                report("$r2", false, "$b", "$jan", "C", "B", ""),
                "op fpm_report execbiasanalys $r1",
                "op fpm_report execbiasanalys $r2 $r1",
                "op fpm_report execbiasrecord $r1 $r2");
        assertTrue(job(out, "op fpm_report execbiasanalys $r2 $r1").contains(
                "ReportPlanExecBiasAnalysisValidator: FatalError -: 计划单据【R1】已生成执行偏差分析记录，请确认。\n   success ids: (none)"), out);
        String record = job(out, "op fpm_report execbiasrecord $r1 $r2");
        assertTrue(record.contains("ReportPlanExecBiasRecordValidator: Error $r2: 无关联单据。") && record.contains("success ids: $r1\n"), record);
    }

    @Test
    void repulseTakesOneMainTableWhoseSummaryParentIsStillStaged() {
        // $r1's January summary bill $g1 is past staging, while $r2's February summary bill $g2 is
        // still staged. The ops try two bills at once, a sub table, then each main table alone.
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "C", ""),
                report("$s1", true, "$a", "$jan", "C", "C", ""),
                report("$r2", false, "$a", "$feb", "C", "C", ""),
                "store $g1 fpm_report {\"billno\": \"G1\", \"name\": \"g1\", \"bodysys\": \"$sys\", \"reportorg\": \"$grp\", \"reportperiod\": \"$jan\","
                        + " \"billstatus\": \"B\", \"planstatus\": \"A\", \"reportplantype\": \"sumplan\"}",
                "store $g2 fpm_report {\"billno\": \"G2\", \"name\": \"g2\", \"bodysys\": \"$sys\", \"reportorg\": \"$grp\", \"reportperiod\": \"$feb\","
                        + " \"billstatus\": \"A\", \"planstatus\": \"A\", \"reportplantype\": \"sumplan\"}",
                "op fpm_report repulse $r1 $r2",
                "op fpm_report repulse $s1",
                "op fpm_report repulse $r1",
                "op fpm_report repulse $r2");
        assertTrue(job(out, "op fpm_report repulse $r1 $r2").contains("FatalError -: 请勾选一条记录进行操作"), out);
        assertTrue(job(out, "op fpm_report repulse $s1").contains("FatalError -: 操作失败，请针对计划状态=【上报中】的下级主体的主表单据进行打回处理"), out);
        assertTrue(job(out, "op fpm_report repulse $r1").contains(
                "ReportPlanRepulseValidator: Error $r1: 操作失败，该单据编报主体对应上级汇总节点 集团 2024年1月 汇总处理单据非暂存状态，暂不允许进行打回处理，请确认。"), out);
        assertTrue(job(out, "op fpm_report repulse $r2").contains("success ids: $r2"), out);
    }

    @Test
    void messageInformTakesUnapprovedPlansOfOnePeriod() {
        // $r1 and $r2 share January and are not yet approved, $r3 is in February, and $r4 is
        // already approved. The mixed op refuses $r3 and still informs $r1.
        String out = run(
                report("$r1", false, "$a", "$jan", "B", "A", ""),
                report("$r2", false, "$b", "$jan", "A", "A", ""),
                report("$r3", false, "$a", "$feb", "A", "A", ""),
                report("$r4", false, "$b", "$feb", "C", "B", ""),
                "op fpm_report messageinform $r1 $r2",
                "op fpm_report messageinform $r3 $r1",
                "op fpm_report messageinform $r4");
        assertTrue(job(out, "op fpm_report messageinform $r1 $r2").contains("success ids: $r1 $r2"), out);
        String mixed = job(out, "op fpm_report messageinform $r3 $r1");
        assertTrue(mixed.contains("ReportMessageInformValidator: Error $r3: 操作失败，仅支持针对同一个编报期间下的计划编制单据进行批量催报，请确认单据范围。")
                && mixed.contains("success ids: $r1\n"), mixed);
        assertTrue(job(out, "op fpm_report messageinform $r4").contains("ReportMessageInformValidator: Error $r4: 【R4资金收支周计划表】已审批通过，无须进行催报，请确认后再操作"), out);
    }

    @Test
    void deleteRefusesUnsavedBillsAndBillsWhoseLinkedMainOrSubTablesAreNotSaved() {
        // $r1's sub table $s1 and $s3's main table $r3 are past staging, and $r2 itself is past
        // staging. $r4 stands alone in staging, so only $r4 is deleted.
        String out = run(
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$s1", true, "$a", "$jan", "B", "A", ""),
                report("$r2", false, "$b", "$jan", "B", "A", ""),
                report("$r3", false, "$a", "$feb", "C", "B", ""),
                report("$s3", true, "$a", "$feb", "A", "B", ""),
                report("$r4", false, "$b", "$feb", "A", "A", ""),
                "op fpm_report delete $r1 $r2 $s3 $r4");
        assertTrue(out.contains("ReportProcessDeleteValidator: Error $r1: 操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，而单据【R1】关联的主表/子表单据【S1】非暂存状态，不允许删除。"), out);
        assertTrue(out.contains("ReportProcessDeleteValidator: Error $r2: 操作失败，单据【R2】非暂存状态，不允许删除。"), out);
        assertTrue(out.contains("ReportProcessDeleteValidator: Error $s3: 操作失败，本次操作将会联动删除同一编报主体下的主子表关联单据，而单据【S3】关联的主表/子表单据【R3】非暂存状态，不允许删除。"), out);
        assertTrue(out.contains("success ids: $r4\n   $r4 now: (not stored)"), out);
        // Splitting on the $s3 error and subtracting one counts how often it appears, which must
        // be exactly once.
        assertEquals(1, out.split("ReportProcessDeleteValidator: Error \\$s3").length - 1, out);
    }
}
