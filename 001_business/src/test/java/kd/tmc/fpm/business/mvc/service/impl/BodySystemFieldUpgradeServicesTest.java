/*
 * Runs one upgrade service per test: each script first stores data in the shape the old fields
 * used, then appends an upgrade() line from PresetDataUpgradeServicesTest. Every test first
 * requires the upgrade to answer statusCode SUCCESS, then reads the upgraded fields back through
 * QueryServiceHelper or a show line. The cases cover org control of plan systems, the source
 * fields of dimensions, period number prefixes and the report types of control execute times. Each
 * case also stores rows the upgrade has to leave alone, so the checks test both what changes and
 * what does not.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static kd.tmc.fpm.business.mvc.service.impl.PresetDataUpgradeServicesTest.upgrade;
import static kd.tmc.fpm.business.mvc.service.impl.PresetDataUpgradeServicesTest.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * Upgrades that fill new fields of plan systems, dimensions, period members and control execute
 * times from the data the old version kept.
 */
class BodySystemFieldUpgradeServicesTest {

    /**
     * Reads one field of the row whose number matches; the tests give each number to a single row
     * of the entity.
     */
    private static String field(String entity, String field, String number) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("number", "=", number)}).getString(field);
    }

    @Test
    void orgControlFollowsTheOrgLevelsThatReportedPlans() {
        // Each org entry reads number:leaf:plan type, where leaf is 1 or 0 and "-" stores no
        // report for that org.
        StringBuilder script = new StringBuilder();
        // system: its org members (number:leaf) and the plan type of a report on each
        String[][] systems = {
                {"OC-LEAF", "L1:1:reportplan"},
                {"OC-MIXED", "L2:1:reportplan", "M2:0:reportplan"},
                {"OC-MID", "L3:1:sumplan", "M3:0:reportplan"},
                {"OC-NONE", "L4:1:-"}};
        for (String[] system : systems) {
            // The variables $s, $o and $r are stored again on each pass, so each member and report
            // line refers to the system or org stored just before it.
            script.append("store $s fpm_bodysysmanage {\"number\": \"").append(system[0]).append("\", \"name\": \"").append(system[0]).append("\"}\n");
            for (int i = 1; i < system.length; i++) {
                String[] org = system[i].split(":");
                // The leaf flag is written as a JSON boolean, true only for "1".
                script.append("store $o fpm_member {\"number\": \"").append(org[0]).append("\", \"bodysystem\": \"$s\", \"dimtype\": \"Org\", \"isleaf\": ")
                        .append("1".equals(org[1])).append("}\n");
                if (!"-".equals(org[2])) {
                    script.append("store $r fpm_report {\"billno\": \"R-").append(org[0]).append("\", \"bodysys\": \"$s\", \"reportorg\": \"$o\", \"reportplantype\": \"")
                            .append(org[2]).append("\"}\n");
                }
            }
        }
        // A system with no org members that already holds MID_STAGE, to check that the upgrade
        // leaves it as it is.
        script.append("store $s fpm_bodysysmanage {\"number\": \"OC-NOORG\", \"name\": \"No org\", \"orgcontrol\": \"MID_STAGE\"}\n");
        String out = RunnerSupport.run(script + upgrade("BodySystemOrgControlFieldUpgradeServiceImpl"));
        assertTrue(out.contains("returned: {\"statusCode\":\"SUCCESS\"}"), out);
        // Only leaf orgs reported plans, so control is LAST_STAGE; OC-MIXED has report plans at
        // both leaf and non-leaf orgs, giving ALL_STAGE.
        assertEquals("LAST_STAGE", field("fpm_bodysysmanage", "orgcontrol", "OC-LEAF"));
        assertEquals("ALL_STAGE", field("fpm_bodysysmanage", "orgcontrol", "OC-MIXED"));
        // a summary plan of a leaf org does not count
        assertEquals("MID_STAGE", field("fpm_bodysysmanage", "orgcontrol", "OC-MID"));
        // No org reported, and the system falls back to LAST_STAGE.
        assertEquals("LAST_STAGE", field("fpm_bodysysmanage", "orgcontrol", "OC-NONE"));
        // a system without org members keeps its value
        assertEquals("MID_STAGE", field("fpm_bodysysmanage", "orgcontrol", "OC-NOORG"));
    }

    @Test
    void dimensionsGetTheirMemberSourceAndCustomDimensionSlots() {
        // Company shows up in both systems, and Settlement Method only in DF-1, to test how custom
        // slots are numbered per system.
        String out = RunnerSupport.run(String.join("\n",
                "store $s1 fpm_bodysysmanage {\"number\": \"DF-1\", \"name\": \"Plan 1\"}",
                "store $s2 fpm_bodysysmanage {\"number\": \"DF-2\", \"name\": \"Plan 2\"}",
                dim("$s1", "Org", "DF-ORG"), dim("$s1", "Company", "DF-CO1"), dim("$s1", "Settlement Method", "DF-SET1"),
                dim("$s2", "Company", "DF-CO2"), dim("$s2", "Period", "DF-PER"), dim("$s2", "Currency", "DF-CUR"),
                dim("$s2", "Metric", "DF-MET"), dim("$s2", "Custom", "DF-PRJ"),
                upgrade("DimensionFieldsUpgradeServiceImpl")));
        assertTrue(out.contains("returned: {\"statusCode\":\"SUCCESS\"}"), out);
        // Each row is joined as number:memberfrom:relbasedata:dimensionrel:description and the
        // list is sorted, so query order does not matter. Company takes slot CUSTOM_1 in both
        // systems and Settlement Method CUSTOM_2 in DF-1; Metric and Custom get no source, Period
        // gets CUSTOM, and the description "x" is kept everywhere.
        assertEquals(List.of("DF-CO1:BASE_INFO:bos_org:CUSTOM_1:x", "DF-CO2:BASE_INFO:bos_org:CUSTOM_1:x", "DF-CUR:BASE_INFO:bd_currency:null:x",
                        "DF-MET:null:null:null:x", "DF-ORG:BASE_INFO:bos_org:null:x", "DF-PER:CUSTOM:null:null:x",
                        "DF-PRJ:null:null:null:x", "DF-SET1:BASE_INFO:bd_settlementtype:CUSTOM_2:x"),
                QueryServiceHelper.query("fpm_dimension", "number,memberfrom,relbasedata,dimensionrel,description",
                                new QFilter[]{new QFilter("number", "like", "DF-%")}).stream()
                        .map(r -> String.join(":", r.getString("number"), blank(r.getString("memberfrom")), blank(r.getString("relbasedata")),
                                blank(r.getString("dimensionrel")), r.getString("description")))
                        .sorted().collect(Collectors.toList()));
    }

    /**
     * Stores a dimension with description "x", so the check can show the upgrade keeps fields it
     * does not fill.
     */
    private static String dim(String system, String basedata, String number) {
        return "store $d fpm_dimension {\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"basedata\": \"" + basedata
                + "\", \"bodysystem\": \"" + system + "\", \"description\": \"x\"}";
    }

    /**
     * Maps null and empty alike to "null", so an unset field reads the same either way.
     */
    private static String blank(String value) {
        return value == null || value.isEmpty() ? "null" : value;
    }

    @Test
    void periodNumbersGetThePrefixOfTheirReportType() {
        // Report types carry cycle then detail type: Y then M for $ym, M then D for $md, and $y
        // has no detail type.
        String out = RunnerSupport.run(String.join("\n",
                "store $ym fpm_orgreporttype {\"number\": \"PN-YM\", \"name\": \"Year by month\", \"orgreportcycle\": \"Y\", \"orgreporttype\": \"M\"}",
                "store $md fpm_orgreporttype {\"number\": \"PN-MD\", \"name\": \"Month by day\", \"orgreportcycle\": \"M\", \"orgreporttype\": \"D\"}",
                "store $y fpm_orgreporttype {\"number\": \"PN-Y\", \"name\": \"Year\", \"orgreportcycle\": \"Y\"}",
                "store $s1 fpm_bodysysmanage {\"number\": \"PN-1\", \"name\": \"Plan 1\"}",
                "store $s2 fpm_bodysysmanage {\"number\": \"PN-2\", \"name\": \"Plan 2\"}",
                period("$s1", "OLD_Y2024_M01", "$ym"), period("$s1", "X_FY2024_M02", "$ym"),
                period("$s2", "A_B_Y2024_M01_D03", "$md"),
                // not changed: no marker after the start, no report type, no detail type, not a period
                period("$s2", "Y2024", "$ym"), period("$s2", "NOTYPE_Y2024", null), period("$s2", "OLD_Y2025", "$y"),
                "store $o fpm_member {\"number\": \"ORG_Y2024\", \"bodysystem\": \"$s1\", \"dimtype\": \"Org\", \"reporttype\": \"$ym\"}",
                upgrade("PeriodNumberUpgradeServiceImpl")));
        assertTrue(out.contains("returned: {\"statusCode\":\"SUCCESS\"}"), out);
        // Text before the year marker is replaced by cycle_detail: OLD_Y2024_M01 under $ym becomes
        // Y_M_Y2024_M01 and X_FY2024_M02 becomes Y_M_FY2024_M02.
        assertEquals(List.of("Y_M_FY2024_M02", "Y_M_Y2024_M01"), values("fpm_member", "number", new QFilter("bodysystem.number", "=", "PN-1").and("dimtype", "=", "Period")));
        assertEquals(List.of("M_D_Y2024_M01_D03", "NOTYPE_Y2024", "OLD_Y2025", "Y2024"), values("fpm_member", "number", new QFilter("bodysystem.number", "=", "PN-2")));
        // The org member has a report type and a year marker but is not a period, so its number
        // stays.
        assertEquals("ORG_Y2024", field("fpm_member", "number", "ORG_Y2024"));
    }

    /**
     * A null report type leaves the field out, giving the case of a period without a report type.
     */
    private static String period(String system, String number, String reportType) {
        return "store $p fpm_member {\"number\": \"" + number + "\", \"bodysystem\": \"" + system + "\", \"dimtype\": \"Period\""
                + (reportType == null ? "" : ", \"reporttype\": \"" + reportType + "\"") + "}";
    }

    @Test
    void executeTimesWithoutControlledTypesGetTheEnabledReportTypesOfTheirSystem() {
        // Reporting types are listed as enabled, disabled, enabled for ET-1, to check that only
        // enabled ones are copied, in entry order.
        String out = RunnerSupport.run(String.join("\n",
                "store $m fpm_orgreporttype {\"number\": \"ET-M\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
                "store $w fpm_orgreporttype {\"number\": \"ET-W\", \"name\": \"Weekly\", \"orgreportcycle\": \"MW\"}",
                "store $q fpm_orgreporttype {\"number\": \"ET-Q\", \"name\": \"Quarterly\", \"orgreportcycle\": \"Q\"}",
                "store $s1 fpm_bodysysmanage {\"number\": \"ET-1\", \"name\": \"Plan 1\", \"applyrereportentry\": [{\"rerporttype\": \"$m\", \"rereporttypestatus\": \"enable\"},"
                        + " {\"rerporttype\": \"$w\", \"rereporttypestatus\": \"disable\"}, {\"rerporttype\": \"$q\", \"rereporttypestatus\": \"enable\"}]}",
                "store $s2 fpm_bodysysmanage {\"number\": \"ET-2\", \"name\": \"Plan 2\", \"applyrereportentry\": [{\"rerporttype\": \"$w\", \"rereporttypestatus\": \"enable\"}]}",
                "store $t1 fpm_executetime {\"number\": \"ET-T1\", \"bodysys\": \"$s1\"}",
                "store $t2 fpm_executetime {\"number\": \"ET-T2\", \"bodysys\": \"$s2\"}",
                // already upgraded, and one without a system: both kept
                "store $t3 fpm_executetime {\"number\": \"ET-T3\", \"bodysys\": \"$s2\", \"controlledreporttype\": [\"$m\"]}",
                "store $t4 fpm_executetime {\"number\": \"ET-T4\"}",
                upgrade("ControlExecuteTimeUpgradeServiceImpl"),
                "show fpm_executetime"));
        assertTrue(out.contains("returned: {\"statusCode\":\"SUCCESS\"}"), out);
        // ET-T1 gets $m and $q from its system; the disabled weekly type is skipped.
        assertTrue(out.contains("\"number\":\"ET-T1\",\"bodysys\":\"$s1\",\"controlledreporttype\":[\"$m\",\"$q\"]"), out);
        assertTrue(out.contains("\"number\":\"ET-T2\",\"bodysys\":\"$s2\",\"controlledreporttype\":[\"$w\"]"), out);
        assertTrue(out.contains("\"number\":\"ET-T3\",\"bodysys\":\"$s2\",\"controlledreporttype\":[\"$m\"]"), out);
        // ET-T4 is printed with its status directly after its number, so no system or report type
        // was written to it.
        assertTrue(out.contains("{\"id\":") && out.contains("\"number\":\"ET-T4\",\"status\""), out);
    }
}
