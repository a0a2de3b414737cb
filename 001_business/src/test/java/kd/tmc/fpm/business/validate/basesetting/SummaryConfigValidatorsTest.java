/*
 * Runs disable and delete on summary configurations against a fixed set of report types, period
 * members and reports. Each test checks validator messages, success ids and the stored state
 * afterwards. The tests expect a configuration to be judged by the summary plans of its own body
 * system whose period belongs to one of its report types. REPORTS gives each type exactly one
 * report, so each outcome traces to one bill.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Disable and delete of summary settings (fpm_summaryconfig) and their validators. */
class SummaryConfigValidatorsTest {

    /** Summary plans of the monthly type (effective) and the weekly type (in progress), and a plan of the quarterly one. */
    private static final String REPORTS = """
            store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW"}
            store $q fpm_orgreporttype {"number": "RT-Q", "name": "Quarterly", "orgreportcycle": "Q"}
            store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
            store $pm fpm_member {"number": "PM", "name": "2024-01", "reporttype": "$m", "dimtype": "Period"}
            store $pw fpm_member {"number": "PW", "name": "2024-W1", "reporttype": "$w", "dimtype": "Period"}
            store $pq fpm_member {"number": "PQ", "name": "2024-Q1", "reporttype": "$q", "dimtype": "Period"}
            store $r1 fpm_report {"billno": "R1", "bodysys": "$s", "reportplantype": "sumplan", "planstatus": "B", "reportperiod": "$pm"}
            store $r2 fpm_report {"billno": "R2", "bodysys": "$s", "reportplantype": "sumplan", "planstatus": "A", "reportperiod": "$pw"}
            store $r3 fpm_report {"billno": "R3", "bodysys": "$s", "reportplantype": "reportplan", "planstatus": "A", "reportperiod": "$pq"}
            """;

    @Test
    void disableIsRefusedOnlyWhileASummaryPlanOfItsReportTypeIsInProgress() {
        // $weekly also lists the quarterly type, but R3 is a plan and not a summary plan, so only
        // the in-progress weekly R2 blocks it. $monthly's summary plan R1 is effective and does
        // not block it.
        String out = RunnerSupport.run(REPORTS + """
                store $monthly fpm_summaryconfig {"number": "C1", "name": "monthly", "bodysys": "$s", "sumreporttype": ["$m"]}
                store $weekly fpm_summaryconfig {"number": "C2", "name": "weekly", "bodysys": "$s", "sumreporttype": ["$q", "$w"]}
                op fpm_summaryconfig disable $monthly $weekly
                """);
        assertTrue(out.contains("SummaryConfigDisableValidator: Error $weekly: 禁用失败，当前体系下对应编报类型【Weekly】/【2024-W1】"
                + "正处于上报流程中，存在在途单据，暂不允许禁用处理，请确认。\n   success ids: $monthly\n"), out);
        // The disabled configuration keeps its report types and has enable switched to 0.
        assertTrue(out.contains("\"sumreporttype\":[\"$m\"],\"status\":\"C\",\"enable\":\"0\"}"), out);
    }

    @Test
    void disableChecksTheSummaryPlansOfEachConfigurationsOwnBodySystem() {
        // $r4 is an in-progress monthly summary plan of S2 only, so $other in S2 is refused.
        // $monthly in S1, whose monthly plan R1 is effective, passes, and $weekly in S1 is still
        // refused by R2.
        String out = RunnerSupport.run(REPORTS + """
                store $s2 fpm_bodysysmanage {"number": "S2", "name": "Sys two"}
                store $r4 fpm_report {"billno": "R4", "bodysys": "$s2", "reportplantype": "sumplan", "planstatus": "A", "reportperiod": "$pm"}
                store $weekly fpm_summaryconfig {"number": "C6", "name": "weekly", "bodysys": "$s", "sumreporttype": ["$w"]}
                store $other fpm_summaryconfig {"number": "C7", "name": "monthly two", "bodysys": "$s2", "sumreporttype": ["$m"]}
                store $monthly fpm_summaryconfig {"number": "C8", "name": "monthly", "bodysys": "$s", "sumreporttype": ["$m"]}
                op fpm_summaryconfig disable $weekly $other $monthly
                """);
        assertTrue(out.contains("Error $other: 禁用失败，当前体系下对应编报类型【Monthly】/【2024-01】正处于上报流程中"), out);
        assertTrue(out.contains("success ids: $monthly\n"), out);
    }

    @Test
    void deleteStopsEnabledSettingsAndRefusesTypesWithSummaryPlans() {
        // $on is still enabled and $used covers the monthly type, which has summary plan R1. $free
        // covers only the quarterly type, which has no summary plan, so $free alone is deleted.
        String out = RunnerSupport.run(REPORTS + """
                store $on fpm_summaryconfig {"number": "C3", "name": "enabled", "bodysys": "$s", "sumreporttype": ["$q"], "enable": "1"}
                store $used fpm_summaryconfig {"number": "C4", "name": "monthly", "bodysys": "$s", "sumreporttype": ["$m"], "enable": "0"}
                store $free fpm_summaryconfig {"number": "C5", "name": "quarterly", "bodysys": "$s", "sumreporttype": ["$q"], "enable": "0"}
                op fpm_summaryconfig delete $on $used $free
                show fpm_summaryconfig
                """);
        assertTrue(out.contains("SummaryConfigDeleteValidator: Error $used: 删除失败，当前体系下对应编报类型【Monthly】"
                + "已存在汇总编制单据，不允许进行删除操作\n   success ids: $free\n   $free now: (not stored)"), out);
        // The show listing after the delete proves $on and $used remain stored and $free is gone.
        assertTrue(out.contains("  $on {\"id\":") && out.contains("  $used {\"id\":") && !out.contains("  $free {"), out);
    }
}
