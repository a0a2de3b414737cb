/*
 * Tests the two execute-record upgrades through runner scripts. The first script stores a report
 * with two main rows, 9001 on subject "in" and 9002 on "out", along with five execute records. It
 * then runs the record upgrade and a reset whose range misses the report's period. Matched report
 * data ids are stored as a comma-separated string and come back as hold entries, one per id. The
 * second runner call stores nothing of its own, so it works on the records and report left by the
 * first call.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static kd.tmc.fpm.business.ReportPlanFixture.report;
import static kd.tmc.fpm.business.mvc.service.impl.PresetDataUpgradeServicesTest.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.ReportPlanFixture;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * Upgrades of plan execute records: old records get their hold entries from the report data they
 * matched, and the data reset (reached with a JSON parameter naming the class) recomputes the locked
 * and actual amounts of plan data from the records.
 */
class ExecuteRecordUpgradeServicesTest {

    /**
     * Builds a store line for one execute record. For "$e2" the billno is "e2" and bizbillid is
     * "1" followed by "2", giving 12. A null matched leaves out the matchedreportdataids field.
     * more is spliced in as raw JSON, so it must be empty or start with a comma.
     */
    private static String record(String var, String op, int amount, String matched, String more) {
        return "store " + var + " fpm_executeplan {\"billno\": \"" + var.substring(1) + "\", \"bodysys\": \"$sys\", \"billbizetype\": \"$pay\", \"bizbillid\": 1"
                + var.substring(2) + ", \"planexecuteop\": \"" + op + "\", \"realamt\": " + amount
                + (matched == null ? "" : ", \"matchedreportdataids\": \"" + matched + "\"") + more + "}";
    }

    /**
     * The JSON argument is escaped twice, once for the script's JSON array and once for the Java
     * literal. range must be escaped "key": "value" pairs in the same style.
     */
    private static String reset(String range) {
        return "rpc kd.tmc.fpm.business.service.rpc.impl.DefaultFpmUpdateRpcService upgrade [[\"{\\\"className\\\": "
                + "\\\"kd.tmc.fpm.business.mvc.service.upgrade.ExecutePlanRecordRecoverUpgradeService\\\", \\\"system\\\": \\\"SYS\\\", " + range + "}\"]]";
    }

    /**
     * One row per entry, so a record with two hold entries appears twice. BigDecimal values have
     * their trailing zeros stripped, so a stored 300.0000 reads "300". A missing value is joined
     * as "null". Sorting makes the list independent of store order.
     */
    private static List<String> query(String entity, String fields) {
        return QueryServiceHelper.query(entity, fields, new QFilter[0]).stream()
                .map(r -> Arrays.stream(fields.split(",")).map(f -> r.get(f) instanceof java.math.BigDecimal
                        ? r.getBigDecimal(f).stripTrailingZeros().toPlainString() : r.getString(f)).collect(Collectors.joining(":")))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void holdEntriesAndPlanAmountsAreRebuiltFromTheRecords() {
        String out = RunnerSupport.run(ReportPlanFixture.SYSTEM + String.join("\n",
                report("$ra", false, "$a", "$jan", "C", "B", ", \"maindimentry\": [{\"id\": 9001, \"system\": \"$sys\", \"orgmem\": \"$a\", \"periodmem\": \"$jan\", \"currencymem\": \"$cur\","
                        + " \"subjectmem\": \"$in\", \"entryreportperiod\": \"$jan\", \"planamt\": 1000, \"lockamt\": 7, \"realamt\": 7, \"maintable\": true, \"amountunit\": \"one\"},"
                        + " {\"id\": 9002, \"system\": \"$sys\", \"orgmem\": \"$a\", \"periodmem\": \"$jan\", \"currencymem\": \"$cur\", \"subjectmem\": \"$out\","
                        + " \"entryreportperiod\": \"$jan\", \"planamt\": 500, \"realamt\": 9, \"maintable\": true, \"amountunit\": \"one\"}],"
                        + " \"detailentry\": [{\"maindimdataid\": 9001}, {\"maindimdataid\": 9002}]"),
                "store $pay bos_entityobject {\"id\": \"cas_paybill\", \"number\": \"cas_paybill\", \"name\": \"Payment bill\"}",
                // a pre-occupation and a write; one with hold entries already, one that matched nothing, one deleted
                record("$e1", "C", 300, "9001", ", \"reportdataid\": 9001"),
                record("$e2", "A", 120, "9001,9002", ", \"reportdataid\": 9001"),
                record("$e3", "A", 80, "9002", ", \"hold_entryentity\": [{\"hold_reportdataid\": 9002, \"hold_holdactamt\": 1}]"),
                record("$e4", "A", 60, null, ""),
                record("$e5", "A", 999, "9002", ", \"deleteflag\": true, \"hold_entryentity\": [{\"hold_reportdataid\": 9002}]"),
                upgrade("FpmPlanExecuteRecordDataUpgradeRPCServiceImpl"),
                // a range holding no period of the system changes nothing
                reset("\\\"startDate\\\": \\\"2023-01-01\\\", \\\"endDate\\\": \\\"2023-12-31\\\""),
                "show fpm_report"));
        // Splitting on the success marker gives one piece more than its occurrences, because the
        // show output keeps the last piece non-empty. So 2 means both rpc calls succeeded.
        assertEquals(2, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        // e1, a pre-occupation, holds 300 locked on 9001. e2, a write matched to two rows, holds
        // 120 actual on each. e3 keeps its own entry with actual 1, and e4 has no entry at all. e5
        // keeps its stored entry with both amounts 0.
        assertEquals(List.of("e1:9001:300:0", "e2:9001:0:120", "e2:9002:0:120", "e3:9002:0:1", "e4:null:null:null", "e5:9002:0:0"),
                query("fpm_executeplan", "billno,hold_entryentity.hold_reportdataid,hold_entryentity.hold_holdlockamt,hold_entryentity.hold_holdactamt"));
        // The out-of-range reset left the stored amounts alone: 7 and 7 on 9001, and 9 actual with
        // 0 locked on 9002.
        assertEquals(List.of("7:7", "9:0"), query("fpm_report", "maindimentry.realamt,maindimentry.lockamt"));

        // This range covers the report's period, so the recompute applies.
        out = RunnerSupport.run(reset("\\\"startDate\\\": \\\"2024-01-01\\\", \\\"endDate\\\": \\\"2024-01-31\\\""));
        assertEquals(1, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        // locked: the pre-occupation; actual: the write on both rows and 80 more on "out"; the deleted record is left out
        assertEquals(List.of("9001:300:120", "9002:0:200"), query("fpm_report", "maindimentry.id,maindimentry.lockamt,maindimentry.realamt"));
    }
}
