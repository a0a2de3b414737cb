/*
 * Builds a plan system by script, runs its OLAP sync, stores and syncs plan reports, and then
 * checks the results by queries. Each test formats SYSTEM with its own system number, and every
 * later query filters on that number. queryPlanAmountByOrg loads the system model and asks
 * ReportDataQueryService for every org and metric member pair. It then maps each result row back
 * to its org member number. The system sync runs before any report sync, because rows whose
 * members have no OLAP key fail.
 */
package kd.tmc.fpm.business.opservice.shrek;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;

/**
 * The OLAP ("Shrek") sync: plan system, dimension and member sync operations, the report data sync
 * that follows them, its sync log, and the query through ReportDataQueryService that reads the synced
 * amounts back from the OLAP stand-in.
 */
class ShrekSyncOperationsTest {

    /** A plan system (number %1$s) with org, period, subject, currency and metric dimensions; not synced yet. */
    private static final String SYSTEM = String.join("\n",
            "store $org bos_org {\"number\": \"ORG-%1$s\", \"name\": \"Group\"}",
            "store $cny bd_currency {\"number\": \"CNY-%1$s\", \"name\": \"Yuan\"}",
            "store $rate bd_exratetable {\"number\": \"R-%1$s\", \"name\": \"Rates\"}",
            "store $month fpm_orgreporttype {\"number\": \"RT-%1$s\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
            "store $sys fpm_bodysysmanage {\"number\": \"%1$s\", \"name\": \"Plan %1$s\", \"org\": \"$org\", \"currency\": \"$cny\","
                    + " \"ratetype\": \"$rate\", \"applyrereportentry\": [{\"rerporttype\": \"$month\", \"rereporttypestatus\": \"enable\"}]}",
            "store $dOrg fpm_dimension {\"number\": \"Org\", \"name\": \"Org\", \"bodysystem\": \"$sys\", \"basedata\": \"Org\"}",
            "store $dPer fpm_dimension {\"number\": \"Period\", \"name\": \"Period\", \"bodysystem\": \"$sys\", \"basedata\": \"Period\"}",
            "store $dSub fpm_dimension {\"number\": \"Subjects\", \"name\": \"Subjects\", \"bodysystem\": \"$sys\", \"basedata\": \"Subjects\"}",
            "store $dCur fpm_dimension {\"number\": \"Currency\", \"name\": \"Currency\", \"bodysystem\": \"$sys\", \"basedata\": \"Currency\"}",
            "store $dMet fpm_dimension {\"number\": \"Metric\", \"name\": \"Metric\", \"bodysystem\": \"$sys\", \"basedata\": \"Metric\"}",
            member("o1", "O1", "dOrg", "Org", ""),
            member("o2", "O2", "dOrg", "Org", ""),
            member("p1", "2024M01", "dPer", "Period", ", \"periodtype\": \"M\", \"reporttype\": \"$month\""),
            member("s1", "S1", "dSub", "Subjects", ""),
            member("c1", "CNY", "dCur", "Currency", ""),
            member("m1", "PLANAMT", "dMet", "Metric", ", \"metricpresettype\": \"PLANAMT\", \"preset\": true"),
            "store $cfg fpm_global_config {\"configkey\": \"startmutilsync\", \"configvalue\": \"true\"}");

    /**
     * Builds a store command for a level-1 leaf member with sumtype PLUS. The number is used as
     * both number and name. more is pasted raw inside the JSON object, so it must be empty or
     * begin with a comma, as the period and metric calls do.
     */
    private static String member(String name, String number, String dim, String dimType, String more) {
        return "store $" + name + " fpm_member {\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"bodysystem\": \"$sys\", \"dimension\": \"$"
                + dim + "\", \"dimtype\": \"" + dimType + "\", \"level\": 1, \"isleaf\": true, \"sumtype\": \"PLUS\"" + more + "}";
    }

    /** A plan report of the system with one main-table row of plan amount per (org member, amount). */
    private static String report(String name, Object... orgAndAmount) {
        List<String> rows = new ArrayList<>();
        // Reads the varargs in pairs: org reference, then amount. An odd count makes
        // orgAndAmount[i + 1] throw ArrayIndexOutOfBoundsException. For ("o1", 100, "o2", 250)
        // this gives two rows, with planamt 100 and 250.
        for (int i = 0; i < orgAndAmount.length; i += 2) {
            // Every row uses period p1, subject s1 and currency c1 and is flagged main-table and
            // effective, so rows differ only in org and amount.
            rows.add("{\"system\": \"$sys\", \"orgmem\": \"$" + orgAndAmount[i] + "\", \"periodmem\": \"$p1\", \"subjectmem\": \"$s1\","
                    + " \"currencymem\": \"$c1\", \"entryreportperiod\": \"$p1\", \"planamt\": " + orgAndAmount[i + 1]
                    + ", \"maintable\": true, \"effectflag\": true, \"amountunit\": \"one\"}");
        }
        // reportorg is always o1, whichever orgs the rows carry.
        return "store $" + name + " fpm_report {\"billno\": \"" + name + "\", \"bodysys\": \"$sys\", \"reportorg\": \"$o1\","
                + " \"reportperiod\": \"$p1\", \"maindimentry\": [" + String.join(", ", rows) + "]}";
    }

    /** Plan amounts per org member number, read through ReportDataQueryService from the OLAP stand-in. */
    private static Map<String, String> queryPlanAmountByOrg(String systemNumber) {
        // The system is found by number, the only key the script sets, and its id is what
        // DimensionRepository loads by.
        long systemId = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id",
                new QFilter[]{new QFilter("number", "=", systemNumber)}).getLong("id");
        FundPlanSystem system = new DimensionRepository().loadSystem(systemId);
        Dimension org = system.getMainDimensionByDimType(DimensionType.ORG);
        Dimension metric = system.getMainDimensionByDimType(DimensionType.METRIC);
        ShrekReportDataQueryDTO query = new ShrekReportDataQueryDTO();
        query.setSystem(system);
        // The two lists are parallel, with org at index 0 and metric at index 1. Each carries all
        // member ids of its dimension, so the query covers every org and metric combination.
        query.setDimIdList(Arrays.asList(org, metric));
        query.setDimValIdList(Arrays.asList(ids(org), ids(metric)));
        // Collectors.toMap throws IllegalStateException if two members share an id.
        Map<Long, String> orgNumbers = org.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, DimMember::getNumber));
        // A TreeMap orders keys by org number, so toString is stable, e.g. {O1=100, O2=250}.
        Map<String, String> amounts = new TreeMap<>();
        for (ReportDataQueryResult result : new ReportDataQueryService().queryReportDataByShrek(query)) {
            // Index 0 of getDimValList is read as the org id because org was put first in
            // setDimIdList. stripTrailingZeros turns 100.00 into 1E+2, and toPlainString turns
            // that back into "100".
            amounts.put(orgNumbers.get((Long) result.getDimValList().get(0)), result.getPlanAmt().stripTrailingZeros().toPlainString());
        }
        return amounts;
    }

    /**
     * The ids of all members of the dimension, used as that dimension's value list in the query.
     */
    private static List<Object> ids(Dimension dimension) {
        return dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList());
    }

    /**
     * Filters on both member number and system number, since members such as O1 exist under every
     * system the tests create.
     */
    private static DynamicObject member(String number, String systemNumber) {
        return QueryServiceHelper.queryOne("fpm_member", "shreksyncstatus,shrekdatakey",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("bodysystem.number", "=", systemNumber)});
    }

    @Test
    void systemSyncThenReportDataSyncIsReadBackThroughTheQueryService() {
        // The order matters: the system sync first gives members their OLAP keys, then a report
        // with rows O1=100 and O2=250 is stored and synced.
        String out = RunnerSupport.run(String.format(SYSTEM, "SYS-A") + "\n" + String.join("\n",
                "op fpm_bodysysmanage syncsys_mdd $sys",
                report("repA", "o1", 100, "o2", 250),
                "op fpm_report syncmdd $repA"));
        DynamicObject system = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id,shreksyncstatus,shrekdatakey",
                new QFilter[]{new QFilter("number", "=", "SYS-A")});
        assertEquals("SYNC_DONE", system.getString("shreksyncstatus"));
        // The system's data key is its id followed by its number; id 42 would give "42SYS-A".
        assertEquals(system.getLong("id") + "SYS-A", system.getString("shrekdatakey"));
        // members are keyed by number; currency members by number and id
        assertEquals("O2", member("O2", "SYS-A").getString("shrekdatakey"));
        // A currency member's key is its number, an underscore, then more text.
        assertTrue(member("CNY", "SYS-A").getString("shrekdatakey").startsWith("CNY_"));
        assertEquals("SYNC_DONE", member("2024M01", "SYS-A").getString("shreksyncstatus"));

        // Both rows were synced, so both amounts come back from the query.
        Map<String, String> amounts = queryPlanAmountByOrg("SYS-A");
        assertEquals("{O1=100, O2=250}", amounts.toString());
    }

    @Test
    void aRowWithAnUnsyncedMemberFailsInItsLogUntilTheMemberIsSynced() {
        // The report is synced twice, once before and once after member O3 is saved.
        String out = RunnerSupport.run(String.format(SYSTEM, "SYS-B") + "\n" + String.join("\n",
                "op fpm_bodysysmanage syncsys_mdd $sys",
                // a member added after the system sync has no OLAP key yet: its row fails, the other is synced
                member("o3", "O3", "dOrg", "Org", ""),
                report("repB", "o1", 40, "o3", 60),
                "op fpm_report syncmdd $repB",
                // saving the member syncs its dimension; the report's next sync then carries both rows
                "op fpm_member save $o3",
                "op fpm_report syncmdd $repB"));
        long systemId = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id",
                new QFilter[]{new QFilter("number", "=", "SYS-B")}).getLong("id");
        // Only this system's UPDATE logs are read, sorted by id so that the first two come from
        // the first report sync and the last two from the second. Each entry is rendered as
        // status, or as status:message when a message is present.
        List<String> logs = QueryServiceHelper.query("fpm_shreksynclog", "id,syncstatus,message",
                        new QFilter[]{new QFilter("systemid", "=", systemId), new QFilter("logtype", "=", "UPDATE")}).stream()
                .sorted(Comparator.comparing(log -> log.getLong("id")))
                .map(log -> log.getString("syncstatus") + (StringUtils.isEmpty(log.getString("message")) ? "" : ":" + log.getString("message")))
                .collect(Collectors.toList());
        // Four entries means one per report row for each of the two syncs.
        assertEquals(4, logs.size(), out);
        // The order of the two rows within the first sync is not fixed, so the check uses contains
        // and anyMatch rather than positions.
        assertTrue(logs.subList(0, 2).contains("SYNC_DONE"), logs.toString());
        assertTrue(logs.subList(0, 2).stream().anyMatch(log -> log.startsWith("SYNC_FAILED:") && log.contains("未同步到多维数据库")), logs.toString());
        assertEquals(Arrays.asList("SYNC_DONE", "SYNC_DONE"), logs.subList(2, 4));
        // Saving O3 gave it its key, which is its number.
        assertEquals("O3", member("O3", "SYS-B").getString("shrekdatakey"));
        // After the second sync both rows, including O3's, read back.
        assertEquals("{O1=40, O3=60}", queryPlanAmountByOrg("SYS-B").toString());
    }

    @Test
    void savingANewDimensionOfASyncedSystemSyncsItsMembers() {
        // The Settlement Method dimension and its two members are stored after the system sync, so
        // only saving the dimension can sync them.
        String out = RunnerSupport.run(String.format(SYSTEM, "SYS-C") + "\n" + String.join("\n",
                "op fpm_bodysysmanage syncsys_mdd $sys",
                "store $dSet fpm_dimension {\"number\": \"Settlement Method\", \"name\": \"Settlement\", \"bodysystem\": \"$sys\", \"basedata\": \"Settlement Method\"}",
                member("t1", "T1", "dSet", "Settlement Method", ""),
                member("t2", "T2", "dSet", "Settlement Method", ""),
                "op fpm_dimension save $dSet",
                "show fpm_dimension"));
        // The dimension is marked SYNC_DONE and its data key is its number.
        assertTrue(out.contains("\"number\":\"Settlement Method\",\"name\":\"Settlement\",\"bodysystem\":\"$sys\",\"basedata\":\"Settlement Method\","
                + "\"shreksyncstatus\":\"SYNC_DONE\",\"shrekdatakey\":\"Settlement Method\""), out);
        assertEquals("T1", member("T1", "SYS-C").getString("shrekdatakey"));
        assertEquals("SYNC_DONE", member("T2", "SYS-C").getString("shreksyncstatus"));
    }
}
