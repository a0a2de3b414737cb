package kd.tmc.fpm.business.mvc.service.impl;

import static kd.tmc.fpm.business.ReportPlanFixture.report;
import static kd.tmc.fpm.business.ReportPlanFixture.rows;
import static kd.tmc.fpm.business.mvc.service.impl.PresetDataUpgradeServicesTest.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.ReportPlanFixture;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * The upgrade that recomputes the detail-input subjects of main plan tables from their sub tables,
 * after backing each main table up. The fixture's main template takes "out" from its sub template.
 */
class ReportPlanMainDataUpgradeServiceImplTest {

    /**
     * Rows come back as "number=amount", sorted so the query's row order does not matter;
     * stripTrailingZeros makes a stored 120.00 read as "120".
     */
    private static List<String> planAmounts(String entity, String billNo) {
        return QueryServiceHelper.query(entity, "maindimentry.subjectmem.number,maindimentry.planamt", new QFilter[]{new QFilter("billno", "=", billNo)})
                .stream().map(r -> r.getString("maindimentry.subjectmem.number") + "=" + r.getBigDecimal("maindimentry.planamt").stripTrailingZeros().toPlainString())
                .sorted().collect(Collectors.toList());
    }

    @Test
    void mainTablesTakeTheirDetailInputSubjectsFromTheSubTables() {
        // The fixture's template text up to the report way of the "out" subject. The assertTrue
        // guards the replace below: if the fixture text changed, replace would match nothing and
        // the test would run with "out" still entered by hand.
        String detailInputOut = "{\"subject\": \"$in\", \"reportways\": \"0\", \"isleaf\": true}, {\"subject\": \"$out\", \"reportways\": \"";
        assertTrue(ReportPlanFixture.SYSTEM.contains(detailInputOut + "0\""));
        String out = RunnerSupport.run(ReportPlanFixture.SYSTEM.replace(detailInputOut + "0\"", detailInputOut + "3\", \"subtemplate\": \"$stpl\"")
                + String.join("\n",
                report("$ra", false, "$a", "$jan", "A", "A", rows("$a", "$jan", 9001, "$in", 70, 9002, "$out", 999)),
                report("$rasub", true, "$a", "$jan", "A", "A", rows("$a", "$jan", 9003, "$out", 120)),
                report("$rb", false, "$b", "$jan", "A", "A", rows("$b", "$jan", 9011, "$out", 5)),
                report("$rbsub", true, "$b", "$jan", "A", "A", rows("$b", "$jan", 9013, "$out", 300)),
                report("$rc", false, "$a", "$feb", "A", "A", rows("$a", "$feb", 9021, "$in", 40, 9022, "$out", 15)),
                upgrade("ReportPlanMainDataUpgradeServiceImpl")));
        assertTrue(out.contains("returned: {\"statusCode\":\"SUCCESS\"}"), out);
        // the manual subject stays, the detail-input one is the sum of the sub table
        assertEquals(List.of("S-IN=70", "S-OUT=120"), planAmounts("fpm_report", "RA"));
        // RB's own 5 is replaced by its sub table's 300.
        assertEquals(List.of("S-OUT=300"), planAmounts("fpm_report", "RB"));
        assertEquals(List.of("S-OUT=120"), planAmounts("fpm_report", "RASUB"));
        // a main table with no sub table has nothing to sum and keeps its rows
        assertEquals(List.of("S-IN=40", "S-OUT=15"), planAmounts("fpm_report", "RC"));
        // the main tables were backed up as they were; sub tables are no main tables and are not
        assertEquals(List.of("S-IN=70", "S-OUT=999"), planAmounts("fpm_report_bak", "RA"));
        assertEquals(List.of("S-OUT=5"), planAmounts("fpm_report_bak", "RB"));
        // Three backups, one each for RA, RB and RC, the main tables; RASUB and RBSUB are sub
        // tables.
        assertEquals(3, QueryServiceHelper.query("fpm_report_bak", "id", new QFilter[0]).size());
    }
}
