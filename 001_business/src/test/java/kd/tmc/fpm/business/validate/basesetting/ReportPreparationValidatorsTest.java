/*
 * Tests two checks on plan preparations. One is the save rule tying the controlled-level stop time
 * to the default stop time. The other is the refusal of genreportop for a report type that the
 * system's entries mark as disabled. SYSTEM enables the monthly type in its entries and disables
 * the weekly one.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Save and report generation of plan preparations (fpm_reportpreparation) and their validators. */
class ReportPreparationValidatorsTest {

    private static final String SYSTEM = """
            store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW"}
            store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one", "applyrereportentry": [
              {"rerporttype": "$m", "rereporttypestatus": "enable"}, {"rerporttype": "$w", "rereporttypestatus": "disable"}]}
            """;

    @Test
    void saveRefusesAControlledLevelStopTimeLaterThanTheDefaultOne() {
        // $late is one above the default of 36000 and is refused. $same equals it and passes, so
        // equal values are allowed.
        String out = RunnerSupport.run(SYSTEM + """
                new $late fpm_reportpreparation {"number": "P1", "bodysysmanage": "$s", "orgreporttype": "$m",
                  "defaultstopreptime": 36000, "contrlevelstopreptime": 36001}
                new $same fpm_reportpreparation {"number": "P2", "bodysysmanage": "$s", "orgreporttype": "$m",
                  "defaultstopreptime": 36000, "contrlevelstopreptime": 36000}
                op fpm_reportpreparation save $late $same
                """);
        assertTrue(out.contains("ReportPreparationSaveValidator: Error $late: 受控层级停报时间应小于等于默认停报时间\n"
                + "   success ids: $same\n   $same now: {\"id\":"), out);
        // The saved $same is printed with status C and enable "1".
        assertTrue(out.contains("\"contrlevelstopreptime\":36000,\"status\":\"C\",\"enable\":\"1\""), out);
    }

    @Test
    void generatingReportsIsRefusedForAReportTypeTheSystemHasDisabled() {
        // $weekly uses the weekly type, which the system entry marks disabled. $monthly uses the
        // enabled monthly entry.
        String out = RunnerSupport.run(SYSTEM + """
                store $weekly fpm_reportpreparation {"number": "P3", "bodysysmanage": "$s", "orgreporttype": "$w"}
                store $monthly fpm_reportpreparation {"number": "P4", "bodysysmanage": "$s", "orgreporttype": "$m"}
                op fpm_reportpreparation genreportop $weekly $monthly
                """);
        assertTrue(out.contains("ReportPreparationGenReportValidator: Error $weekly: 编报类型已在体系中禁用。\n"
                + "   success ids: $monthly\n"), out);
    }
}
