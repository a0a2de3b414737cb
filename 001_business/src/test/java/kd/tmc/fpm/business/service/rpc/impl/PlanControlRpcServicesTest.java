/*
 * Exercises plan control by feeding a shared ControlPlanFixture script lines: "store" lines create
 * records bound to $-variables and "rpc" lines call a service method. Each test then checks the
 * fixture's text output, the execution records in fpm_executeplan and the amounts on report rows.
 * The fixture is built once, so every test sees the data left by the others. For that reason each
 * test uses its own bill numbers and reads a row's amounts before acting. The status letters
 * checked are D after tryControl, C after submit and B after roll back.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.ControlPlanFixture;

/**
 * Plan control of business bills through the RPC services: FpmControlRpcService matches each bill
 * to a report data row by the match rule and pre-occupies (holds) its amount under the control
 * strategy; FpmControlSubmitService confirms held records, FpmControlRollBackService takes them
 * back. The tests share report row 7001 (S-PAY, plan 1000, strict) and 7002 (S-RCV, plan 500, no
 * control intensity), so they compare amounts before and after.
 */
class PlanControlRpcServicesTest {

    /**
     * Script line for tryControl: the first %s is a comma-separated list of quoted bill variables
     * and the second is the operation type letter; the trailing newline lets it be appended to
     * other lines.
     */
    private static final String TRY = "rpc kd.tmc.fpm.business.service.rpc.impl.FpmControlRpcService dispatch [[%s], \"fpm\", \"submit\", \"%s\", \"tryControl\"]\n";

    /**
     * Shared by all tests and never reset, so amounts on rows 7001 and 7002 accumulate across
     * tests.
     */
    private static ControlPlanFixture fixture;

    @BeforeAll
    static void store() {
        fixture = new ControlPlanFixture(ControlPlanFixture.SYSTEM + ControlPlanFixture.CONTROL);
    }

    /**
     * The variable (e.g. $b1) names the stored bill for later lines; $org and $cny are variables
     * the fixture's own script defines.
     */
    private static String bill(String var, String number, String subject, int amount) {
        return "store " + var + " demo_paybill {\"billno\": \"" + number + "\", \"org\": \"$org\", \"currency\": \"$cny\", \"bizdate\": \"2024-01-15\","
                + " \"planitem\": \"" + subject + "\", \"amount\": " + amount + "}\n";
    }

    /**
     * BigDecimal.add keeps the larger scale, so held.add(500) keeps the stored scale and still
     * compares equal under assertEquals.
     */
    private static BigDecimal amount(long reportDataId, String field) {
        return new BigDecimal(ControlPlanFixture.amount(reportDataId, field));
    }

    /**
     * Returns null when no record carries the bill number, which the refusal tests rely on.
     */
    private static DynamicObject record(String billNo) {
        return QueryServiceHelper.queryOne("fpm_executeplan", "id,reportdataid,executeoperatorstatus,deleteflag,realamt",
                new QFilter[]{new QFilter("bizbillcode", "=", billNo)});
    }

    @Test
    void tryControlHoldsTheAmountOfEachBillOnTheMatchedRow() {
        // Read first, because earlier tests may already hold amounts on row 7001.
        BigDecimal held = amount(7001, "holdlockamt");
        String out = fixture.run(bill("$b1", "PAY-1", "S-PAY", 300) + bill("$b2", "PAY-2", "S-PAY", 200) + String.format(TRY, "\"$b1\", \"$b2\"", "C"));
        // "[1" only checks that the success list is not empty and that its first id starts with
        // the digit 1.
        assertTrue(out.contains("\"code\":\"SUCCESS\"") && out.contains("\"successIdList\":[1"), out);
        for (String billNo : new String[]{"PAY-1", "PAY-2"}) {
            DynamicObject record = record(billNo);
            assertEquals(7001L, record.getLong("reportdataid"), billNo);
            assertEquals("D", record.getString("executeoperatorstatus"), billNo);
        }
        // Both bills match S-PAY's row, so the hold grows by 300 + 200 = 500.
        assertEquals(held.add(new BigDecimal(500)), amount(7001, "holdlockamt"));
    }

    @Test
    void strictControlRefusesMoreThanTheBalanceWhileASubjectWithoutIntensityTakesIt() {
        BigDecimal payHeld = amount(7001, "holdlockamt");
        BigDecimal rcvHeld = amount(7002, "holdlockamt");
        String out = fixture.run(bill("$b3", "PAY-3", "S-PAY", 5000) + bill("$b4", "PAY-4", "S-RCV", 900)
                + String.format(TRY, "\"$b3\"", "C") + String.format(TRY, "\"$b4\"", "C"));
        // answers[1] and answers[2] are taken as the answers of the two tryControl lines, in
        // script order.
        String[] answers = out.split("== line ");
        // 5000 is above the 1000 plan of the strict S-PAY row, so the message names the bill and
        // the amount with two decimals.
        assertTrue(answers[1].contains("\"code\":\"ERROR\"") && answers[1].contains("资金计划额度不足，单据【PAY-3】")
                && answers[1].contains("预计本次占用（实际扣减）【5000.00元】"), out);
        assertTrue(answers[2].contains("\"code\":\"SUCCESS\""), out);
        // Nothing is held or recorded for the refused bill, while 900 is held on S-RCV although it
        // exceeds its 500 plan.
        assertEquals(null, record("PAY-3"));
        assertEquals(payHeld, amount(7001, "holdlockamt"));
        assertEquals(rcvHeld.add(new BigDecimal(900)), amount(7002, "holdlockamt"));
    }

    @Test
    void aBillOfAnOrgOutsideThePlanIsLeftAloneAndAnUnknownOperationTypeIsAnError() {
        // The replace moves bill PAY-5 from $org to the newly stored org; the same bill is then
        // tried with type C and type Z.
        String out = fixture.run("store $other bos_org {\"number\": \"ORG-X\", \"name\": \"Other\"}\n"
                + bill("$b5", "PAY-5", "S-PAY", 10).replace("\"$org\"", "\"$other\"")
                + String.format(TRY, "\"$b5\"", "C") + String.format(TRY, "\"$b5\"", "Z"));
        String[] answers = out.split("== line ");
        // a bill of an org that is no reporting org of the system is left uncontrolled
        assertTrue(answers[1].contains("\"code\":\"SUCCESS\"") && answers[1].contains("\"successIdList\":[]"), out);
        // Z is an operation type the service does not know.
        assertTrue(answers[2].contains("\"code\":\"ERROR\"") && answers[2].contains("\"errMsg\""), out);
        // Neither call left an execution record.
        assertEquals(null, record("PAY-5"));
    }

    @Test
    void submitTurnsTheHeldAmountIntoTheLockedAmount() {
        // Holds 100 first; the amounts are read only after that, so the check isolates what submit
        // changes.
        fixture.run(bill("$b6", "PAY-6", "S-PAY", 100) + String.format(TRY, "\"$b6\"", "C"));
        BigDecimal held = amount(7001, "holdlockamt");
        BigDecimal locked = amount(7001, "lockamt");
        long recordId = record("PAY-6").getLong("id");
        // Submit takes execution record ids, not bill ids; @type tells the deserializer which
        // class the first argument is.
        String out = fixture.run("rpc kd.tmc.fpm.business.service.rpc.impl.FpmControlSubmitService execute"
                + " [{\"@type\": \"kd.bos.kdtx.common.CommonParam\", \"ctrRecordList\": [" + recordId + "]}, null]\n");
        assertTrue(out.contains("returned: {"), out);
        // Submit moves the 100 from the held amount into the locked amount and marks the record C.
        assertEquals(locked.add(new BigDecimal(100)), amount(7001, "lockamt"));
        assertEquals(held.subtract(new BigDecimal(100)), amount(7001, "holdlockamt"));
        assertEquals("C", record("PAY-6").getString("executeoperatorstatus"));
    }

    @Test
    void actualWriteOnAuditHoldsAnExecutedAmountThatSubmitMakesExecuted() {
        BigDecimal executed = amount(7001, "realamt");
        BigDecimal heldExecuted = amount(7001, "holdrealamt");
        // With operation type A under "audit", the amount is held as an executed amount
        // (holdrealamt) rather than in holdlockamt.
        fixture.run(bill("$b8", "PAY-8", "S-PAY", 50) + "rpc kd.tmc.fpm.business.service.rpc.impl.FpmControlRpcService dispatch [[\"$b8\"], \"fpm\", \"audit\", \"A\", \"tryControl\"]\n");
        DynamicObject record = record("PAY-8");
        assertEquals("D", record.getString("executeoperatorstatus"));
        assertEquals(heldExecuted.add(new BigDecimal(50)), amount(7001, "holdrealamt"));
        fixture.run("rpc kd.tmc.fpm.business.service.rpc.impl.FpmControlSubmitService execute"
                + " [{\"@type\": \"kd.bos.kdtx.common.CommonParam\", \"ctrRecordList\": [" + record.getLong("id") + "]}, null]\n");
        // Submit moves the 50 from holdrealamt into realamt.
        assertEquals(executed.add(new BigDecimal(50)), amount(7001, "realamt"));
        assertEquals(heldExecuted, amount(7001, "holdrealamt"));
    }

    @Test
    void rollBackGivesTheHeldAmountBackAndDropsTheRecord() {
        BigDecimal before = amount(7001, "holdlockamt");
        fixture.run(bill("$b7", "PAY-7", "S-PAY", 150) + String.format(TRY, "\"$b7\"", "C"));
        assertEquals(before.add(new BigDecimal(150)), amount(7001, "holdlockamt"));
        long recordId = record("PAY-7").getLong("id");
        String out = fixture.run("rpc kd.tmc.fpm.business.service.rpc.impl.FpmControlRollBackService execute"
                + " [{\"@type\": \"kd.bos.kdtx.common.CommonParam\", \"ctrRecordList\": [" + recordId + "]}, null]\n");
        assertTrue(out.contains("returned: {"), out);
        // The hold falls back to its value from before the tryControl.
        assertEquals(before, amount(7001, "holdlockamt"));
        DynamicObject record = record("PAY-7");
        // The record is kept, marked B and flagged deleted, rather than removed.
        assertEquals("B", record.getString("executeoperatorstatus"));
        assertTrue(record.getBoolean("deleteflag"));
    }

    @Test
    void submittingACancelGivesBackTheAmountOfAReleaseRelatedToIt() {
        BigDecimal locked = amount(7001, "lockamt");
        // Template arguments: variable, bill code, extra fields and the amount held on row 7001 in
        // the hold entry.
        String rec = "store %s fpm_executeplan {\"bodysys\": \"$sys\", \"billbizetype\": \"$payBill\", \"bizbillcode\": \"%s\", \"matchedreportdataids\": \"7001\","
                + " \"reportdataid\": 7001, %s, \"hold_entryentity\": [{\"hold_reportdataid\": 7001, \"hold_holdlockamt\": %d}]}\n";
        // $c is a cancel (op B, status D) holding -50; $r is a release (op F, status C) holding
        // -20 and related to $c; only $c is submitted.
        fixture.run(String.format(rec, "$c", "PAY-9C", "\"planexecuteop\": \"B\", \"executeoperatorstatus\": \"D\"", -50)
                + String.format(rec, "$r", "PAY-9R", "\"planexecuteop\": \"F\", \"executeoperatorstatus\": \"C\", \"relaterecordid\": $c", -20)
                + "rpc kd.tmc.fpm.business.service.rpc.impl.FpmControlSubmitService execute"
                + " [{\"@type\": \"kd.bos.kdtx.common.CommonParam\", \"ctrRecordList\": [$c]}, null]\n");
        // Submitting the cancel deletes the release that points to it.
        assertTrue(record("PAY-9R").getBoolean("deleteflag"));
        // the cancel takes 50 off, the deleted release's 20 comes back
        assertEquals(locked.subtract(new BigDecimal(30)), amount(7001, "lockamt"));
    }
}
