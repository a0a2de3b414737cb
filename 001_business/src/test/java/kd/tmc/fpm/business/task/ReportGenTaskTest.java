package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class ReportGenTaskTest {

    private static String preparation(String name, String type, String enable) {
        return "store $" + name + " fpm_reportpreparation {\"number\": \"" + name + "\", \"bodysysmanage\": \"$sys\", \"orgreporttype\": \"$" + type
                + "\", \"enable\": \"" + enable + "\", \"declarestartdate\": \"PERIOD_START_BEFORE\", \"stopreportdate\": \"PERIOD_END_BEFORE\"}";
    }

    @Test
    void runsTheGenerationOnEveryEnabledPreparationAndRefusesATypeTheSystemDisabled() {
        String out = RunnerSupport.run(String.join("\n",
                "store $month fpm_orgreporttype {\"number\": \"RT-M\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
                "store $week fpm_orgreporttype {\"number\": \"RT-W\", \"name\": \"Weekly\", \"orgreportcycle\": \"W\"}",
                "store $sys fpm_bodysysmanage {\"number\": \"SYS\", \"name\": \"Plan\", \"applyrereportentry\": [",
                "  {\"rerporttype\": \"$month\", \"rereporttypestatus\": \"enable\"}, {\"rerporttype\": \"$week\", \"rereporttypestatus\": \"disable\"}]}",
                preparation("monthly", "month", "1"),
                preparation("weekly", "week", "1"),
                preparation("off", "week", "0"),
                "task kd.tmc.fpm.business.task.ReportGenTask"));
        assertTrue(out.contains("   operation fpm_reportpreparation.genreportop:\n     success: false\n"
                + "     ReportPreparationGenReportValidator: Error $weekly: 编报类型已在体系中禁用。\n"
                + "     success ids: $monthly\n"), out);
    }
}
