/*
 * Runs the cron plan collect-bill task over stored cron plan templates and checks which collect
 * bills it generates. With only a disabled template stored, the task fails for lack of a usable
 * template. After a daily template (amount 500, from 2020-01-01) and an expired one are added,
 * futuredays 2 yields bills for today and the next two days in a single save. A second run saves
 * nothing, because dates up to the template's recorded expect date already exist.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class CronPlanGenInoutCollectBillTaskTest {

    private static final String TASK = "task kd.tmc.fpm.business.task.CronPlanGenInoutCollectBillTask ";

    @Test
    void generatesACollectBillForEachDueDateOfTheEnabledTemplatesOnce() {
        String out = RunnerSupport.run(String.join("\n",
                "store $org bos_org {\"number\": \"ORG-1\", \"name\": \"Group\"}",
                "store $off fpm_cronplanmaintain {\"billno\": \"CP-0\", \"enable\": \"0\", \"inoutcycle\": \"Day\", \"repeatcycle\": 1, \"firstexpectdate\": \"2020-01-01\"}",
                TASK + "{\"futuredays\": \"2\"}",
                "store $daily fpm_cronplanmaintain {\"billno\": \"CP-1\", \"applyorg\": \"$org\", \"inoutdirection\": \"in\", \"currentplanamount\": 500,"
                        + " \"inoutcycle\": \"Day\", \"repeatcycle\": 1, \"firstexpectdate\": \"2020-01-01\"}",
                "store $expired fpm_cronplanmaintain {\"billno\": \"CP-2\", \"applyorg\": \"$org\", \"inoutcycle\": \"Day\", \"repeatcycle\": 1,"
                        + " \"firstexpectdate\": \"2020-01-01\", \"expiredate\": \"2020-12-31\"}",
                TASK + "{\"futuredays\": \"2\"}",
                // the dates up to the template's latest recorded one are not generated again
                TASK + "{\"futuredays\": 2}",
                "show fpm_inoutcollect",
                "show fpm_cronplanmaintain"));
        assertTrue(out.contains("status: FAILED, progress: 0\n   error: 没有可用的模板"), out);
        // A split with limit -1 keeps trailing empties, so the number of parts minus one counts
        // the save operations exactly; only the first successful run saves.
        assertEquals(1, out.split("operation fpm_inoutcollect.save:", -1).length - 1, out);
        assertTrue(out.contains("fpm_inoutcollect: 3 row(s)"), out);
        LocalDate today = LocalDate.now();
        // Days 0, 1 and 2: three bills, each linked to its template and carrying the template's
        // direction and amount.
        for (int day = 0; day <= 2; day++) {
            assertTrue(Pattern.compile("\"datasource\":\"CronPlan\",\"crontemplateid\":\\d+,\"inoutdirection\":\"in\","
                    + "\"expectdate\":\"" + today.plusDays(day) + " 00:00:00\",[^\\n]*\"currentplanamount\":\"500\"").matcher(out).find(), out);
        }
        // The daily template records the last generated date (today + 2) and one entry per
        // generated bill, captured here to be counted.
        Matcher daily = Pattern.compile("\\$daily \\{[^\\n]*\"recentrecordexpectdate\":\"" + today.plusDays(2) + " 00:00:00\",\"entryentity\":\\[([^\\]]*)]").matcher(out);
        assertTrue(daily.find(), out);
        assertEquals(3, daily.group(1).split("entry_relatebillno", -1).length - 1, out);
        // The expired template's listing ends right after its expire date, so it received no
        // recorded date and no entries.
        assertTrue(Pattern.compile("\\$expired \\{[^\\n]*\"expiredate\":\"2020-12-31 00:00:00\"}").matcher(out).find(), out);
    }
}
