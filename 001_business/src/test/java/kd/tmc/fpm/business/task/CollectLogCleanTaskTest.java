/*
 * Runs the collect-log clean task against stored logs and checks both its parameter limits and its
 * deletion by age. A run with an interval of 91 days fails before deleting anything, so all three
 * logs remain. A run with timeRange 15 and maxLimit 1 removes the logs from 2020 and 2021, one per
 * batch, and keeps the one dated 2999.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class CollectLogCleanTaskTest {

    private static final String TASK = "task kd.tmc.fpm.business.task.CollectLogCleanTask ";

    @Test
    void deletesTheLogsOlderThanTheIntervalInBatchesAndRefusesAnIntervalOverNinetyDays() {
        String out = RunnerSupport.run(String.join("\n",
                "store $old1 fpm_collectlog {\"billno\": \"LOG-1\", \"createtime\": \"2020-01-01 10:00:00\", \"gathercount\": 3}",
                "store $old2 fpm_collectlog {\"billno\": \"LOG-2\", \"createtime\": \"2021-06-30 10:00:00\", \"gathercount\": 1,",
                "  \"entryentity\": [{\"sourcebillid\": 7, \"execdetail\": \"ok\", \"executeresult\": true}]}",
                "store $new1 fpm_collectlog {\"billno\": \"LOG-3\", \"createtime\": \"2999-01-01 10:00:00\", \"gathercount\": 2}",
                TASK + "{\"timeRange\": 91}",
                "show fpm_collectlog",
                // one log a batch: two batches delete, the third finds none
                TASK + "{\"timeRange\": \"15\", \"maxLimit\": \"1\"}",
                "show fpm_collectlog"));
        assertTrue(out.contains("status: FAILED, progress: 0\n   error: 日期间隔不能超过90天。"), out);
        // The "3 row(s)" listing comes from the show after the refused run.
        assertTrue(out.contains("fpm_collectlog: 3 row(s)"), out);
        assertTrue(out.contains("fpm_collectlog: 1 row(s)\n  $new1 "), out);
    }

    @Test
    void refusesANegativeIntervalAndALimitOverAThousand() {
        // Each refused parameter is given in its own run, so each produces its own error: below
        // zero days, and more than 1000 rows.
        String out = RunnerSupport.run(String.join("\n",
                TASK + "{\"timeRange\": -1}",
                TASK + "{\"maxLimit\": 1001}"));
        assertTrue(out.contains("error: 日期间隔不能小于0天。"), out);
        assertTrue(out.contains("error: 最大清理数量不能超过1000条。"), out);
    }
}
