/*
 * Runs the repair data task on an inspection log that covers the two audited reports, and checks
 * that amounts are rebuilt from execution records. E1 (op C, 30, matched to row 7001) becomes
 * lockamt 30 on A's S-IN with realamt 0. E2 (op A, 25, matched to row 7003) becomes realamt 25 on
 * B's S-IN with lockamt 0. After the successful run, the log and both of its error entries are
 * marked REPAIRED. An inspection config id that is not stored ends in success false with a
 * not-found message.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class RepairDataTaskTest {

    /**
     * repairHeader is a JSON string nested inside the task's JSON, so its quotes are escaped
     * twice; config is spliced in unquoted, as a number or a $-variable the runner resolves.
     */
    private static String repair(String config) {
        return "task kd.tmc.fpm.business.task.RepairDataTask {\"repairHeader\": \"{\\\"inspectionLogId\\\": $log, \\\"inspectionConfigId\\\": " + config
                + ", \\\"inspectionScope\\\": \\\"REPORT_INSPECTION\\\", \\\"periodScope\\\": [$jan]}\"}\n";
    }

    @Test
    void resetsTheLockedAndActualAmountsFromTheExecutionRecordsAndMarksTheLogRepaired() {
        String out = RunnerSupport.run(PlanFixture.SYSTEM + PlanFixture.REPORTS + """
                store $lock fpm_executeplan {"billno": "E1", "bodysys": "$sys", "reportorg": "$a", "reportperiod": "$jan", "subjectmem": "$in", "planexecuteop": "C", "realamt": 30, "matchedreportdataids": "7001"}
                store $act fpm_executeplan {"billno": "E2", "bodysys": "$sys", "reportorg": "$b", "reportperiod": "$jan", "subjectmem": "$in", "planexecuteop": "A", "realamt": 25, "matchedreportdataids": "7003"}
                store $check fpm_inspection_config {"number": "IC1", "name": "Amounts", "bodysys": "$sys", "inspectiontype": "EXEC_CONSISTENCY_INSPECTION", "inspectionscope": "REPORT_INSPECTION"}
                store $log fpm_inspection_log {"billno": "L1", "bodysys": "$sys", "inspection_config": "$check", "inspectionscope": "REPORT_INSPECTION", "execresult": "EXCEPTION",
                  "entry_consistency_error": [{"e_cons_reportid": $ra, "e_cons_org": "$a", "e_cons_repairresult": "UNREPAIRED"}, {"e_cons_reportid": $rb, "e_cons_org": "$b", "e_cons_repairresult": "UNREPAIRED"}]}
                """
                + repair("4242") + repair("$check") + "show fpm_report\nshow fpm_inspection_log");
        // The run with config 4242 finds no such config and reports failure in its custom data;
        // the run with $check reports success.
        assertTrue(out.contains("custom data: {\"errorMessage\":\"数据不存在或已被删除：fpm_inspection_config 4242\",\"success\":false}"), out);
        assertTrue(out.contains("custom data: {\"success\":true}"), out);
        assertTrue(Pattern.compile("\"orgmem\":\"\\$a\",[^}]*\"subjectmem\":\"\\$in\",[^}]*\"lockamt\":\"30\",\"realamt\":\"0\"").matcher(out).find(), out);
        assertTrue(Pattern.compile("\"orgmem\":\"\\$b\",[^}]*\"subjectmem\":\"\\$in\",[^}]*\"lockamt\":\"0\",\"realamt\":\"25\"").matcher(out).find(), out);
        assertTrue(out.contains("\"execresult\":\"EXCEPTION\",\"repairresult\":\"REPAIRED\""), out);
        // Both error entries, for $ra and $rb, are counted as repaired.
        assertEquals(2, out.split("\"e_cons_repairresult\":\"REPAIRED\"", -1).length - 1, out);
    }
}
