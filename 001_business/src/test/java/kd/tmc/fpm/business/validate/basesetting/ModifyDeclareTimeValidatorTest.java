/*
 * Runs modifydeclaretime on batches of plan reports built with ReportPlanFixture's SYSTEM and
 * report helper. The tests show that ModifyDeclareTimeValidator accepts only reports whose report
 * type and period match those of the first report in the batch.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static kd.tmc.fpm.business.ReportPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.ReportPlanFixture.report;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class ModifyDeclareTimeValidatorTest {

    @Test
    void refusesThePlansOfASecondPeriodOrReportType() {
        // $w1 is a weekly period under $y, with its own report type. $r2 and $r5 share January
        // with $r1 and differ only in later report arguments, yet both pass.
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                "store $week fpm_orgreporttype {\"number\": \"RT-W\", \"name\": \"Weekly\", \"orgreportcycle\": \"YW\"}",
                "store $w1 fpm_member {\"number\": \"2024W01\", \"name\": \"2024年第1周\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\","
                        + " \"level\": 2, \"isleaf\": true, \"parent\": \"$y\", \"periodtype\": \"YW\", \"reporttype\": \"$week\", \"startdate\": \"2024-01-01\"}",
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$r2", false, "$b", "$jan", "B", "A", ""),
                report("$r3", false, "$a", "$feb", "A", "A", ""),
                report("$r4", false, "$b", "$w1", "A", "A", ""),
                report("$r5", false, "$a", "$jan", "C", "B", ""),
                "op fpm_report modifydeclaretime $r1 $r2 $r3 $r4 $r5"));
        String refusal = ": 请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量变更处理";
        assertTrue(out.contains("ModifyDeclareTimeValidator: Error $r3" + refusal), out);
        assertTrue(out.contains("ModifyDeclareTimeValidator: Error $r4" + refusal), out);
        assertTrue(out.contains("success ids: $r1 $r2 $r5\n"), out);
    }

    @Test
    void refusesEveryPlanOfTheSecondPeriodNotOnlyTheFirst() {
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                report("$r1", false, "$a", "$jan", "A", "A", ""),
                report("$r2", false, "$a", "$feb", "A", "A", ""),
                report("$r3", false, "$b", "$feb", "A", "A", ""),
                "op fpm_report modifydeclaretime $r1 $r2 $r3"));
        assertTrue(out.contains("ModifyDeclareTimeValidator: Error $r3: 请勾选同一个编报类型以及同一个编报期间下的资金计划单据做批量变更处理"), out);
        // $r2 and $r3 both fall in February, and neither is among the success ids, so every report
        // of a second period is refused.
        assertTrue(out.contains("success ids: $r1\n"), out);
    }
}
