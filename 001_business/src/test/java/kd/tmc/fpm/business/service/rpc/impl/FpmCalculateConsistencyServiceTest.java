package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.ControlPlanFixture;

/**
 * The eventual-consistency service of the report calculation: auditing a submitted plan report
 * registers it (FpmAsyncCalculateHelper), and after the audit commits it sets the actual amount of
 * the opening balance subjects of the first period to their plan amount.
 */
class FpmCalculateConsistencyServiceTest {

    @Test
    void auditLetsTheServiceSetTheOpeningBalanceActualAndOtherMethodsDoNothing() {
        // Sets the fixture report to billstatus B and planstatus C so it can be audited. If the
        // fixture text changes, replace matches nothing and the test breaks silently.
        ControlPlanFixture fixture = new ControlPlanFixture(ControlPlanFixture.SYSTEM
                .replace("\"billstatus\": \"C\", \"planstatus\": \"B\"", "\"billstatus\": \"B\", \"planstatus\": \"C\""));
        String out = fixture.run("""
                op fpm_report audit $rpt
                rpc kd.tmc.fpm.business.service.rpc.impl.FpmCalculateConsistencyService execute [{"@type": "kd.bos.kdtx.common.CommonParam",
                  "methodName": "rebuildAll", "reportIds": ["$rpt"]}, null]
                rpc kd.tmc.fpm.business.service.rpc.impl.FpmCalculateConsistencyService execute [{"@type": "kd.bos.kdtx.common.CommonParam"}, null]
                """);
        assertTrue(out.contains("success ids: " + fixture.id("$rpt")), out);
        // Only amount row 7003 gets its plan amount 250 as realamt; row 7001 stays 0.
        assertEquals("250", ControlPlanFixture.amount(7003, "realamt"));
        assertEquals("0", ControlPlanFixture.amount(7001, "realamt"));
        // answers[0] is the text before the first line and answers[1] is the audit. answers[2] is
        // the rpc with a method name. answers[3] is the rpc without one, which throws
        // NullPointerException.
        String[] answers = out.split("== line ");
        assertTrue(answers[2].contains("returned: {\"success\":true"), answers[2]);
        assertTrue(answers[3].contains("exception: NullPointerException"), answers[3]);
    }
}
