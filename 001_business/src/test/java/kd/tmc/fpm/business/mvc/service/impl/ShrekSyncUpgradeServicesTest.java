/*
 * Tests the system sync and report data sync upgrades, each run twice: first with no global config
 * row, then after storing the "startmutilsync" row set to "true". The second runner call reuses
 * the system and report stored by the first. Results are read back from the plan system, its
 * members and the sync log table. The data sync runs on its own thread, so the log is polled.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static kd.tmc.fpm.business.ReportPlanFixture.report;
import static kd.tmc.fpm.business.ReportPlanFixture.rows;
import static kd.tmc.fpm.business.mvc.service.impl.PresetDataUpgradeServicesTest.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.ReportPlanFixture;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * The upgrades that send plan systems (with dimensions and members) and then all main-table plan data
 * to the OLAP stand-in, only when the "startmutilsync" switch is on. The data sync runs on a thread of
 * its own, so its sync log is awaited.
 */
class ShrekSyncUpgradeServicesTest {

    /**
     * Queried fresh on each call, so every assertion sees what is stored at that moment.
     */
    private static DynamicObject system() {
        return QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,shreksyncstatus,shrekdatakey", new QFilter[]{new QFilter("number", "=", "SYS")});
    }

    /**
     * Polls every 100 ms, up to 100 times (about 10 seconds). It stops once at least expected logs
     * exist and none ends in WAIT_SYNC. On timeout it returns the last read, so the assertion
     * shows how far the sync got.
     */
    private static List<String> syncLogs(int expected) throws InterruptedException {
        List<String> logs = List.of();
        for (int i = 0; i < 100 && (logs.size() < expected || logs.stream().anyMatch(s -> s.endsWith("WAIT_SYNC"))); i++) {
            Thread.sleep(100);
            logs = QueryServiceHelper.query("fpm_shreksynclog", "entityid,syncstatus", new QFilter[0]).stream()
                    .map(r -> r.getLong("entityid") + ":" + r.getString("syncstatus")).sorted().collect(Collectors.toList());
        }
        return logs;
    }

    @Test
    void systemThenReportDataAreSyncedOnlyWithTheSwitchOn() throws InterruptedException {
        String upgrades = upgrade("ShrekBodySystemSyncUpgradeServiceImpl") + "\n" + upgrade("ShrekReportDataSyncUpgradeServiceImpl");
        String out = RunnerSupport.run(ReportPlanFixture.SYSTEM + String.join("\n",
                report("$ra", false, "$a", "$jan", "C", "B", rows("$a", "$jan", 9001, "$in", 100, 9002, "$out", 250)),
                upgrades));
        assertEquals(2, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        // With the switch off, both upgrades still return success, but neither sync field gets a
        // value.
        assertEquals("", system().getString("shreksyncstatus") + system().getString("shrekdatakey"));

        out = RunnerSupport.run("store $cfg fpm_global_config {\"configkey\": \"startmutilsync\", \"configvalue\": \"true\"}\n" + upgrades);
        assertEquals(2, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        assertEquals("SYNC_DONE", system().getString("shreksyncstatus"));
        // The system's data key is its id followed by its number.
        assertEquals(system().getLong("id") + "SYS", system().getString("shrekdatakey"));
        // Member keys end in "_" and digits. Stripping that suffix leaves the member number, so
        // the assertion holds whatever the suffix is.
        assertEquals(List.of("A:SYNC_DONE", "CNY:SYNC_DONE", "S-IN:SYNC_DONE"),
                QueryServiceHelper.query("fpm_member", "shrekdatakey,shreksyncstatus", new QFilter[]{new QFilter("number", "in", List.of("A", "CNY", "S-IN"))})
                        .stream().map(r -> r.getString("shrekdatakey").replaceAll("_\\d+$", "") + ":" + r.getString("shreksyncstatus"))
                        .sorted().collect(Collectors.toList()));
        // Expects one log per report row, 9001 and 9002, both finished.
        assertEquals(List.of("9001:SYNC_DONE", "9002:SYNC_DONE"), syncLogs(2));
    }
}
