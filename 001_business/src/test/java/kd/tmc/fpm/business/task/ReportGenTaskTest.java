/*
 * Runs the report generation task over report preparations and checks which ones are refused and
 * which reports are generated. Each test stores a period member $now that spans the current month,
 * from its first day to the day before the next month's first day. In the first test, the system's
 * report-type entries gain a weekly type with status disable. The weekly preparation is therefore
 * refused by the validator, and the monthly one succeeds. Its gen_report message then generates
 * reports of template $tpl for A and B.
 */
package kd.tmc.fpm.business.task;

import static kd.tmc.fpm.business.RunnerSupport.assertFound;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class ReportGenTaskTest {

    /**
     * name serves as both the variable and the number; type is a report-type variable given
     * without "$"; enable is "1" or "0".
     */
    private static String preparation(String name, String type, String enable) {
        return "store $" + name + " fpm_reportpreparation {\"number\": \"" + name + "\", \"bodysysmanage\": \"$sys\", \"orgreporttype\": \"$" + type
                + "\", \"enable\": \"" + enable + "\", \"declarestartdate\": \"PERIOD_START_BEFORE\", \"stopreportdate\": \"PERIOD_END_BEFORE\"}";
    }

    @Test
    void runsTheGenerationOnEveryEnabledPreparationAndRefusesATypeTheSystemDisabled() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        // The replace appends a disabled weekly entry after the text that closes the system's
        // report-type entries; if that text did not occur, nothing would change and the refusal
        // check below would fail.
        String out = RunnerSupport.run("store $week fpm_orgreporttype {\"number\": \"RT-W\", \"name\": \"Weekly\", \"orgreportcycle\": \"W\"}\n"
                + PlanFixture.SYSTEM.replace("\"issumreport\": true}]", "\"issumreport\": true}, {\"rerporttype\": \"$week\", \"rereporttypestatus\": \"disable\"}]")
                + String.join("\n",
                "store $now fpm_member {\"number\": \"NOW\", \"name\": \"This month\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\","
                        + " \"parent\": \"$y\", \"level\": 2, \"isleaf\": true, \"periodtype\": \"M\", \"reporttype\": \"$month\","
                        + " \"startdate\": \"" + first + "\", \"enddate\": \"" + first.plusMonths(1).minusDays(1) + "\"}",
                preparation("monthly", "month", "1"),
                preparation("weekly", "week", "1"),
                preparation("off", "week", "0"),
                "task kd.tmc.fpm.business.task.ReportGenTask",
                "show tmc_mq_record", "show fpm_report", "show fpm_reportpreparation"));
        // Only $weekly is refused and only $monthly succeeds; $off, whose enable is "0", appears
        // in neither list.
        assertTrue(out.contains("   operation fpm_reportpreparation.genreportop:\n     success: false\n"
                + "     ReportPreparationGenReportValidator: Error $weekly: 编报类型已在体系中禁用。\n"
                + "     success ids: $monthly\n"), out);
        // the monthly preparation's gen_report message generates the bills of A and B
        assertFound("\"businesstype\":\"gen_report\",\"msgstatus\":\"fin\",\"businessstatus\":\"succ\"", out);
        // Both generated reports use template $tpl and the current period $now, one for org A and
        // one for org B.
        assertFound("\"template\":\"\\$tpl\",[^\\n]*\"reportorg\":\"\\$a\",\"reportperiod\":\"\\$now\"", out);
        assertFound("\"template\":\"\\$tpl\",[^\\n]*\"reportorg\":\"\\$b\",\"reportperiod\":\"\\$now\"", out);
        // The preparation's result detail records the count of generated plan bills, here 2.
        assertFound("\\$monthly \\{[^\\n]*\"execresultdetail\":\"本次生成资金计划单据2条\"", out);
    }

    /**
     * C is a child of HQ but is missing from $cfg's tree entries; its summary template $stpl is
     * left out, and the monthly run still reports 2 generated bills, those of A and B.
     */
    @Test
    void aSummaryTemplateForAnOrgOutsideTheSummaryConfigIsLeftOutAndThePlansAreStillGenerated() {
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String out = RunnerSupport.run(PlanFixture.SYSTEM + String.join("\n",
                "store $c fpm_member {\"number\": \"C\", \"name\": \"Sub C\", \"bodysystem\": \"$sys\", \"dimension\": \"$dorg\", \"dimtype\": \"Org\","
                        + " \"parent\": \"$hq\", \"level\": 2, \"isleaf\": true}",
                "store $stpl fpm_template {\"number\": \"T2\", \"name\": \"C sum\", \"model\": \"$sys\", \"templatetype\": \"FIX\", \"templateuses\": \"summary\","
                        + " \"ismaintable\": true, \"amountunit\": \"one\", \"releasestatus\": true, \"reporttype\": [\"$month\"], \"user\": [\"$c\"], \"currencymember\": [\"$cur\"]}",
                "store $now fpm_member {\"number\": \"NOW\", \"name\": \"This month\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\","
                        + " \"parent\": \"$y\", \"level\": 2, \"isleaf\": true, \"periodtype\": \"M\", \"reporttype\": \"$month\","
                        + " \"startdate\": \"" + first + "\", \"enddate\": \"" + first.plusMonths(1).minusDays(1) + "\"}",
                preparation("monthly", "month", "1"),
                "task kd.tmc.fpm.business.task.ReportGenTask",
                "show fpm_reportpreparation"));
        // C is not in the summary configuration: its summary template is left out, A and B get their plans
        assertFound("\\$monthly \\{[^\\n]*\"execresultdetail\":\"本次生成资金计划单据2条\"", out);
    }
}
