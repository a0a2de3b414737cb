/*
 * Drives fpm_report operations end to end through text scripts. run prepends the shared plan
 * system to the script lines and hands them to RunnerSupport.run, which returns the printed output
 * of every store, op and show step. Each test stores reports through the fixture's report and rows
 * helpers and runs one or more ops in order, so later ops see the effects of earlier ones. It then
 * asserts on the output text, mostly on the last printed state of a row picked out by last, or on
 * the block of one op picked out by job.
 */
package kd.tmc.fpm.business.opservice.report;

import static kd.tmc.fpm.business.ReportPlanFixture.SUM_CONFIG;
import static kd.tmc.fpm.business.ReportPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.ReportPlanFixture.job;
import static kd.tmc.fpm.business.ReportPlanFixture.last;
import static kd.tmc.fpm.business.ReportPlanFixture.report;
import static kd.tmc.fpm.business.ReportPlanFixture.rows;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * The plan report (fpm_report) operations: save, submit (initialising new reports), list submit,
 * unsubmit, rule verify, audit and the plan status it gives, unaudit, delete, plan change, execution
 * bias analysis and record, and the multidimensional sync.
 */
class ReportPlanOperationsTest {

    /**
     * SYSTEM is joined straight to the first line with no separator, so the first script line
     * follows whatever SYSTEM ends with; the lines themselves are joined with line breaks.
     */
    private static String run(String... lines) {
        return RunnerSupport.run(SYSTEM + String.join("\n", lines));
    }

    /** Asserts that the row line holds the data row of this entry id with the fields (a regex part). */
    private static void assertRow(String line, long id, String fields) {
        // The regex starts at the opening brace of the row with this id and uses [^}]*, so the
        // fields must be found inside that same row object. The comma after the id keeps id 9411
        // from matching a row 94110. fields is regex text, not quoted, so a dollar sign in it
        // would need escaping.
        assertTrue(Pattern.compile("\\{\"id\":" + id + ",[^}]*" + fields).matcher(line).find(), id + " " + fields + " expected in " + line);
    }

    /** The id a stored row got ("stored $r1 fpm_report id=..."). */
    private static String id(String out, String var) {
        // The search for " id=" starts only after "stored $r1 ", and the trailing space keeps $r1
        // from matching "stored $r10 ". Adding 4 skips " id=", so a line "stored $r1 fpm_report
        // id=123" gives "123".
        int at = out.indexOf(" id=", out.indexOf("stored " + var + " ")) + 4;
        return out.substring(at, out.indexOf('\n', at));
    }

    /**
     * $n1 and $n2 go through one save with $other as creator, and both come back with $u as
     * informant and creator in place of $other. $n3 is saved with the option isGenTime "1"; it
     * keeps $u as creator but gets no informant at all.
     */
    @Test
    void saveMakesTheUserInformantAndCreatorUnlessTheTimerGeneratesTheReport() {
        String out = run(
                "store $other bos_user {\"number\": \"U2\", \"name\": \"Other\"}",
                "new $n1 fpm_report {\"billno\": \"N1\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reportperiod\": \"$jan\", \"creator\": \"$other\"}",
                "new $n2 fpm_report {\"billno\": \"N2\", \"bodysys\": \"$sys\", \"reportorg\": \"$b\", \"reportperiod\": \"$jan\", \"creator\": \"$other\"}",
                "op fpm_report save $n1 $n2",
                "new $n3 fpm_report {\"billno\": \"N3\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reportperiod\": \"$feb\", \"creator\": \"$other\"}",
                "op fpm_report save $n3 {\"isGenTime\": \"1\"}");
        for (String n : new String[]{"$n1", "$n2"}) {
            // contains checks an exact run of fields, so the output must print initflag, informant
            // and creator side by side in this order.
            assertTrue(last(out, n).contains("\"initflag\":true,\"informant\":\"$u\",\"creator\":\"$u\""), out);
        }
        assertTrue(last(out, "$n3").contains("\"creator\":\"$u\"") && !last(out, "$n3").contains("informant"), out);
    }

    /**
     * $r1 and $r3 are stored with initflag false and no rows, and $r2 with one $in row of 70. $r1
     * and $r2 are submitted together, and $r3 alone with the option ReportOpType "op".
     */
    @Test
    void submitInitialisesTheDataOfNewReportsUnlessFlaggedAsAFormOperation() {
        String out = run(
                report("$r1", false, "$a", "$jan", "A", "A", ", \"initflag\": false"),
                report("$r2", false, "$b", "$jan", "A", "A", rows("$b", "$jan", 9221, "$in", 70)),
                report("$r3", false, "$a", "$feb", "A", "A", ", \"initflag\": false"),
                "op fpm_report submitop $r1 $r2",
                "op fpm_report submitop $r3 {\"ReportOpType\": \"op\"}");
        String r1 = last(out, "$r1");
        // $r1 was initialised: it has status B, initflag set and $u as informant.
        assertTrue(r1.contains("\"billstatus\":\"B\"") && r1.contains("\"initflag\":true,\"informant\":\"$u\""), r1);
        // Each of the two subjects must have a row on $r1's org and period with the currency $cur.
        for (String subject : new String[]{"$in", "$out"}) {
            assertTrue(r1.contains("\"orgmem\":\"$a\",\"currencymem\":\"$cur\",\"periodmem\":\"$jan\",\"subjectmem\":\"" + subject + "\""), r1);
        }
        String r2 = last(out, "$r2");
        // $r2 keeps its stored 70 and gets no $out row added.
        assertTrue(r2.contains("\"billstatus\":\"B\"") && r2.contains("\"planamt\":\"70\"") && !r2.contains("\"subjectmem\":\"$out\""), r2);
        String r3 = last(out, "$r3");
        // The form-operation flag gives status B only: no rows are built and initflag is not
        // printed.
        assertTrue(r3.contains("\"billstatus\":\"B\"") && !r3.contains("maindimentry") && !r3.contains("initflag"), r3);
    }

    /**
     * The submit op here, the list submit, succeeds on both. Unsubmit then takes $r1 back, and
     * ruleverify reports both ids as successes.
     */
    @Test
    void listSubmitUnsubmitAndRuleVerifySetOnlyTheBillStatus() {
        String out = run(
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$r2", false, "$b", "$jan", "A", "A", ""),
                "op fpm_report submit $r1 $r2",
                "op fpm_report unsubmit $r1",
                "op fpm_report ruleverify $r1 $r2",
                "show fpm_report");
        assertTrue(job(out, "op fpm_report submit $r1 $r2").contains("success ids: $r1 $r2"), out);
        assertTrue(job(out, "op fpm_report ruleverify $r1 $r2").contains("success ids: $r1 $r2"), out);
        // Final statuses: $r1 is back to A and $r2 is still at B after ruleverify.
        assertTrue(last(out, "$r1").contains("\"billstatus\":\"A\""), out);
        assertTrue(last(out, "$r2").contains("\"billstatus\":\"B\""), out);
    }

    /**
     * $r1 is the submitted main table of $a in January, with row 9411 ($in 100) and row 9412 ($out
     * 40). $s1, passed true, is an audited table of the same org and period that is not in the
     * audit list. $s2 is a submitted table of $b.
     */
    @Test
    void auditWithoutASummaryNodeMakesTheMainTableAndItsSubTablesEffective() {
        String out = run(
                report("$r1", false, "$a", "$jan", "B", "A", rows("$a", "$jan", 9411, "$in", 100, 9412, "$out", 40)),
                report("$s1", true, "$a", "$jan", "C", "A", rows("$a", "$jan", 9413, "$out", 40)),
                report("$s2", true, "$b", "$jan", "B", "A", rows("$b", "$jan", 9423, "$out", 25)),
                "op fpm_report audit $r1 $s2",
                "show fpm_report");
        assertTrue(job(out, "op fpm_report audit $r1 $s2").contains("success ids: $r1 $s2"), out);
        String r1 = last(out, "$r1");
        // Without a summary config, the audit moves the main table to plan status B at once.
        assertTrue(r1.contains("\"billstatus\":\"C\",\"planstatus\":\"B\""), r1);
        // The audit copies the reported 100 into orgplanamt, reportplanamt and planamt and marks
        // the row effective.
        assertRow(r1, 9411, "\"orgplanamt\":\"100\",\"reportplanamt\":\"100\",\"planamt\":\"100\"[^}]*\"effectflag\":true");
        assertRow(r1, 9412, "\"orgplanamt\":\"40\",\"reportplanamt\":\"40\"[^}]*\"effectflag\":true");
        String s1 = last(out, "$s1");
        // $s1 was not audited here, yet it follows its main table of the same org and period to
        // plan status B, with its row effective.
        assertTrue(s1.contains("\"planstatus\":\"B\""), s1);
        assertRow(s1, 9413, "\"orgplanamt\":\"40\"[^}]*\"effectflag\":true");
        // a sub table audited on its own only takes its reported amounts
        String s2 = last(out, "$s2");
        assertTrue(s2.contains("\"billstatus\":\"C\",\"planstatus\":\"A\"") && !s2.contains("effectflag"), s2);
        assertRow(s2, 9423, "\"orgplanamt\":\"0\",\"reportplanamt\":\"25\",\"planamt\":\"25\"");
    }

    /**
     * This is the same single main table as the audit test above, but with SUM_CONFIG in the
     * script, and the audit ends at plan status C instead of B.
     */
    @Test
    void auditUnderASummaryAuditNodeLeavesThePlanReporting() {
        String out = run(SUM_CONFIG,
                report("$r1", false, "$a", "$jan", "B", "A", rows("$a", "$jan", 9511, "$in", 100)),
                "op fpm_report audit $r1");
        String r1 = last(out, "$r1");
        assertTrue(r1.contains("\"billstatus\":\"C\",\"planstatus\":\"C\"") && !r1.contains("effectflag"), r1);
        // The amounts are still copied to orgplanamt and reportplanamt of row 9511, but the row is
        // not marked effective.
        assertRow(r1, 9511, "\"orgplanamt\":\"100\",\"reportplanamt\":\"100\"");
    }

    /**
     * $r1 is audited first so that unaudit has something to undo. $r2 carries a declare deadline
     * in the past, and $s3 is a sub table whose main table $r3 is already audited.
     */
    @Test
    void unauditUndoesTheAuditAndRefusesPastDeadlinesAndSubTablesOfAnAuditedMainTable() {
        String out = run(
                report("$r1", false, "$a", "$jan", "B", "A", rows("$a", "$jan", 9611, "$in", 100)),
                report("$s1", true, "$a", "$jan", "C", "A", rows("$a", "$jan", 9613, "$out", 40)),
                "op fpm_report audit $r1",
                report("$r2", false, "$b", "$jan", "C", "B", ", \"declaredeadline\": \"2020-01-31 00:00:00\""),
                report("$r3", false, "$b", "$feb", "C", "B", ""),
                report("$s3", true, "$b", "$feb", "C", "B", ""),
                "op fpm_report unaudit $r1 $s3",
                "op fpm_report unaudit $r1",
                "op fpm_report unaudit $r2 $s3",
                "show fpm_report");
        // $s3 marks the transaction for rollback, so nothing of the batch is kept and $r1 is no success
        assertTrue(job(out, "op fpm_report unaudit $r1 $s3").contains("success ids: (none)"), out);
        // The line break after $r1 makes sure $r1 is the only success id.
        assertTrue(job(out, "op fpm_report unaudit $r1").contains("success ids: $r1\n"), out);
        String unaudit = job(out, "op fpm_report unaudit $r2 $s3");
        // The message says the current time is past the declaration deadline of the plan bill.
        assertTrue(unaudit.contains("operation: Error $r2: R2:当前时间已超过资金计划单据的申报截止时间"), unaudit);
        // The message asks to revoke the main table R3, already submitted or audited, before
        // unauditing S3.
        assertTrue(unaudit.contains("operation: Error $s3: S3:【s3】所关联的主表【r3】已提交/已审核，请先撤销对应的主表后，再做反审核处理"), unaudit);
        assertTrue(unaudit.contains("success ids: (none)"), unaudit);
        // Unaudit returns $r1 to bill status A, not B, and drops the effect flags of its rows; its
        // sub table $s1 returns to plan status A with it.
        assertTrue(last(out, "$r1").contains("\"billstatus\":\"A\",\"planstatus\":\"A\"") && !last(out, "$r1").contains("effectflag"), out);
        assertTrue(last(out, "$s1").contains("\"planstatus\":\"A\"") && !last(out, "$s1").contains("effectflag"), out);
        // The refused ids keep their audited state.
        assertTrue(last(out, "$r2").contains("\"billstatus\":\"C\",\"planstatus\":\"B\""), out);
        assertTrue(last(out, "$s3").contains("\"billstatus\":\"C\",\"planstatus\":\"B\""), out);
    }

    /**
     * $s1 is a sub table of the same org and period as $r1, and $s9 belongs to another org. $ic is
     * an in/out collect bill whose one entry points at $r1.
     */
    @Test
    void deleteTakesTheSavedSubTablesAlongAndFreesTheCollectedInOutBills() {
        String out = run(
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$s1", true, "$a", "$jan", "A", "A", ""),
                report("$r2", false, "$a", "$feb", "A", "A", ""),
                report("$s9", true, "$b", "$jan", "A", "A", ""),
                "store $ic fpm_inoutcollect {\"billno\": \"IC1\", \"billstatus\": \"C\", \"applystatus\": \"C\","
                        + " \"entryentity\": [{\"entry_relateplanreportid\": \"$r1\", \"entry_relateplanreport\": \"R1\"}]}",
                "op fpm_report delete $r1 $r2",
                "show fpm_report",
                "show fpm_inoutcollect");
        // The op prints each id's state after the run, and both are gone.
        assertTrue(job(out, "op fpm_report delete $r1 $r2").contains("$r1 now: (not stored)\n   $r2 now: (not stored)"), out);
        // The show output still lists $s9 but not $s1, so deleting $r1 took its sub table along.
        assertTrue(out.contains("  $s9 {") && !out.contains("  $s1 {"), out);
        String ic = last(out, "$ic");
        // The collect bill goes back to apply status A and loses the entry that named $r1.
        assertTrue(ic.contains("\"applystatus\":\"A\"") && !ic.contains("entryentity"), ic);
    }

    /**
     * Only $s1 is changed, yet the adjust record covers it together with its main table $r1. $r2,
     * of another org, is untouched.
     */
    @Test
    void planChangeOfASubTableOpensOneChangeRecordWithItsMainTable() {
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "B", ""),
                report("$s1", true, "$a", "$jan", "C", "B", ""),
                report("$r2", false, "$b", "$jan", "C", "B", ""),
                "op fpm_report planchange $s1",
                "show fpm_report",
                "show fpm_reportplan_adjust");
        assertTrue(out.contains("fpm_reportplan_adjust: 1 row(s)"), out);
        // Row ids are numbers assigned at store time, so they are read back from the output to
        // build the pattern.
        String r1 = id(out, "$r1");
        String s1 = id(out, "$s1");
        // Dollar signs are escaped for the regex, and the alternation accepts the two ids in
        // either order in originalreportids.
        assertTrue(Pattern.compile("\"reportorg\":\"\\$a\",\"reporttype\":\"\\$month\",\"reportperiod\":\"\\$jan\",\"adjusttype\":\"AMOUNT_ADDITIONAL\"[^}]*"
                + "\"originalreportids\":\"(" + s1 + "," + r1 + "|" + r1 + "," + s1 + ")\",\"mainreportid\":" + r1 + ",").matcher(out).find(), out);
        assertTrue(last(out, "$r1").contains("\"changestatus\":\"changing\"") && last(out, "$s1").contains("\"changestatus\":\"changing\""), out);
        assertTrue(last(out, "$r2").contains("\"changestatus\":\"unchange\""), out);
    }

    /**
     * Analysis runs on both audited January plans in one op, and then the record op runs for $r1
     * only.
     */
    @Test
    void execBiasAnalysisMakesOneAnalysisBillPerPlanAndTheRecordFindsIt() {
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "B", ""),
                report("$r2", false, "$b", "$jan", "C", "B", ""),
                "op fpm_report execbiasanalys $r1 $r2",
                "op fpm_report execbiasrecord $r1",
                "show fpm_execbiasanalys");
        assertTrue(out.contains("fpm_execbiasanalys: 2 row(s)"), out);
        for (String[] r : new String[][]{{"$r1", "$a"}, {"$r2", "$b"}}) {
            // The analysis bill's name is the variable without its dollar sign. The bill is staged
            // with plan status B, copies the report's system, org, type and period, and names the
            // report as its source of type fpm_report_f7.
            assertTrue(Pattern.compile("\"name\":\"" + r[0].substring(1) + "\",\"billstatus\":\"A\",\"planstatus\":\"B\",\"bodysys\":\"\\$sys\",\"reportorg\":\"\\"
                    + r[1] + "\",\"reporttype\":\"\\$month\",\"reportperiod\":\"\\$jan\",\"sourcebilltype\":\"fpm_report_f7\",\"sourcebill\":\"\\" + r[0]
                    + "\",\"source\":\"1\"[^}]*\"amountunit\":\"one\"").matcher(out).find(), out);
            assertTrue(last(out, r[0]).contains("\"isexecbiasanalys\":true"), out);
        }
        // Reads the label of the first row listed under the show header: the text after the first
        // two spaces, up to the next space.
        int at = out.indexOf("  ", out.indexOf("fpm_execbiasanalys: 2 row(s)") + 1);
        String firstId = out.substring(at + 2, out.indexOf(' ', at + 2));
        // The record op maps bill number R1 to that first listed analysis bill, so the check holds
        // only if $r1's bill is listed first.
        assertTrue(job(out, "op fpm_report execbiasrecord $r1").contains("bill nos: R1 -> " + firstId), out);
    }

    /**
     * The first syncmdd runs before the switch is stored, and it fails. The stored config row
     * turns the switch on, syncsys_mdd runs on the plan system, and the second syncmdd follows.
     * The config row is deleted at the end of the script.
     */
    @Test
    void syncToTheMultidimensionalDatabaseNeedsTheSwitchAndSyncsTheMainData() {
        String out = run(
                report("$r1", false, "$a", "$jan", "C", "B", rows("$a", "$jan", 91011, "$in", 100, 91012, "$out", 40)),
                report("$r2", false, "$b", "$jan", "C", "B", rows("$b", "$jan", 91021, "$in", 70)),
                "op fpm_report syncmdd $r1 $r2",
                "store $on fpm_global_config {\"configgroup\": \"fpm\", \"configkey\": \"startmutilsync\", \"configvalue\": \"true\"}",
                "op fpm_bodysysmanage syncsys_mdd $sys",
                "op fpm_report syncmdd $r1 $r2",
                "show fpm_shreksynclog",
                "op fpm_global_config delete $on");
        // Cuts out the output of the first syncmdd alone, from its op line up to the storing of
        // the switch.
        String off = out.substring(out.indexOf("op fpm_report syncmdd"), out.indexOf("stored $on"));
        // The message says the multidimensional sync parameter is not enabled and must be turned
        // on first.
        assertTrue(off.contains("operation: Error -: 未开启多维同步参数，请先开启再进行同步."), off);
        // Every data row of both reports must have an UPDATE sync log that is done.
        for (long id : new long[]{91011, 91012, 91021}) {
            assertTrue(out.contains("\"entityid\":" + id + ",\"entityname\":\"fpm_report\",\"logtype\":\"UPDATE\",\"syncstatus\":\"SYNC_DONE\""), out);
        }
        assertFalse(out.contains("SYNC_FAILED"), out);
    }
}
