/*
 * Enables two preparations beside one already enabled and checks that
 * ReportPreparationEnableValidator allows one enabled preparation per plan system and report type.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class ReportPreparationEnableValidatorTest {

    @Test
    void refusesASecondEnabledPreparationOfTheSameSystemAndReportType() {
        // $second shares the system and monthly type with enabled P1. $third uses the weekly type
        // and has no rival.
        String out = RunnerSupport.run(String.join("\n",
                "store $sys fpm_bodysysmanage {\"number\": \"SYS-01\", \"name\": \"Group plan\"}",
                "store $month fpm_orgreporttype {\"number\": \"RT-M\", \"name\": \"Monthly\", \"orgreportcycle\": \"month\"}",
                "store $week fpm_orgreporttype {\"number\": \"RT-W\", \"name\": \"Weekly\", \"orgreportcycle\": \"week\"}",
                "store $first fpm_reportpreparation {\"number\": \"P1\", \"bodysysmanage\": \"$sys\", \"orgreporttype\": \"$month\", \"enable\": \"1\"}",
                "store $second fpm_reportpreparation {\"number\": \"P2\", \"bodysysmanage\": \"$sys\", \"orgreporttype\": \"$month\", \"enable\": \"0\"}",
                "store $third fpm_reportpreparation {\"number\": \"P3\", \"bodysysmanage\": \"$sys\", \"orgreporttype\": \"$week\", \"enable\": \"0\"}",
                "op fpm_reportpreparation enable $second $third",
                "show fpm_reportpreparation"));
        assertTrue(out.contains("ReportPreparationEnableValidator: Error $second"), out);
        assertTrue(out.contains("而编码P1记录已启用"), out);
        assertTrue(out.contains("success ids: $third\n"), out);
        // The refused $second is left with enable "0" in the show listing.
        assertTrue(out.contains("$second {\"id\":") && out.contains("\"orgreporttype\":\"$month\",\"status\":\"C\",\"enable\":\"0\"}"), out);
        assertTrue(out.contains("\"orgreporttype\":\"$week\",\"status\":\"C\",\"enable\":\"1\"}"), out);
    }
}
