/*
 * Runs a period-number upgrade through two update RPC services against a small stored period
 * dimension, then checks the status JSON that each call returns. The runner script first stores an
 * org, a currency, a rate table, a monthly-by-week report type, a plan system and two period
 * members with old-style numbers. The RPC lines follow, and the output is split on "== line " so
 * each answer can be checked by its position.
 */
package kd.tmc.fpm.business.service.rpc.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * The data upgrade RPC services dispatch each named upgrade (a class name, or JSON with
 * "className") and gather the failures; here with the period number upgrade, which rebuilds the
 * numbers of period members from their report type.
 */
class FpmUpdateRpcServicesTest {

    /**
     * Both period members carry the report type $mw (cycle M, type MW), and the upgrade rebuilds
     * their numbers from it: OLD_Y2024_M01 becomes M_MW_Y2024_M01 and OLD_FY2024_M02 becomes
     * M_MW_FY2024_M02.
     */
    private static final String PERIODS = """
            store $org bos_org {"number": "ORG-1", "name": "Head office"}
            store $cny bd_currency {"number": "CNY", "name": "Yuan"}
            store $rate bd_exratetable {"number": "ER-1", "name": "Rates"}
            store $mw fpm_orgreporttype {"number": "RT-MW", "name": "Monthly by week", "orgreportcycle": "M", "orgreporttype": "MW"}
            store $sys fpm_bodysysmanage {"number": "SYS-1", "name": "Group plan", "org": "$org", "currency": "$cny", "ratetype": "$rate"}
            store $dPer fpm_dimension {"number": "Period", "name": "Period", "bodysystem": "$sys", "basedata": "Period"}
            store $p1 fpm_member {"number": "OLD_Y2024_M01", "name": "Jan", "bodysystem": "$sys", "dimension": "$dPer", "dimtype": "Period", "reporttype": "$mw", "level": 1, "isleaf": true}
            store $p2 fpm_member {"number": "OLD_FY2024_M02", "name": "Feb", "bodysystem": "$sys", "dimension": "$dPer", "dimtype": "Period", "reporttype": "$mw", "level": 1, "isleaf": true}
            """;

    @Test
    void updateServicesRunTheNamedUpgradesAndAnswerWhatFails() {
        // The order matters: a JSON request naming className followed by a show, then the same
        // upgrade by bare class name on the template service, then an empty list, then an unknown
        // class name.
        String out = RunnerSupport.run(PERIODS + """
                rpc kd.tmc.fpm.business.service.rpc.impl.DefaultFpmUpdateRpcService upgrade [["{\\"className\\": \\"kd.tmc.fpm.business.mvc.service.impl.PeriodNumberUpgradeServiceImpl\\"}", 7]]
                show fpm_member
                rpc kd.tmc.fpm.business.service.rpc.impl.FpmTemplateUpdateRPCService upgrade [["kd.tmc.fpm.business.mvc.service.impl.PeriodNumberUpgradeServiceImpl"]]
                rpc kd.tmc.fpm.business.service.rpc.impl.DefaultFpmUpdateRpcService upgrade [[]]
                rpc kd.tmc.fpm.business.service.rpc.impl.DefaultFpmUpdateRpcService upgrade [["kd.tmc.fpm.business.mvc.service.impl.NoSuchUpgrade"]]
                """);
        // Index 0 holds the text before the first answer, so answers[1] to answers[4] are the four
        // RPC calls in script order; the show listing falls inside answers[1].
        String[] answers = out.split("== line ");
        assertTrue(answers[1].contains("returned: {\"statusCode\":\"SUCCESS\"}"), answers[1]);
        assertTrue(answers[1].contains("\"number\":\"M_MW_Y2024_M01\"") && answers[1].contains("\"number\":\"M_MW_FY2024_M02\""), answers[1]);
        assertTrue(answers[2].contains("returned: {\"statusCode\":\"SUCCESS\"}"), answers[2]);
        // An empty upgrade list is answered with status ERROR and the empty-parameter message
        // rather than with an exception.
        assertTrue(answers[3].contains("returned: {\"message\":\"参数不能为空\",\"statusCode\":\"ERROR\"}"), answers[3]);
        // An upgrade class that cannot be found is reported as ERROR, with the class name given
        // twice around a colon as the message.
        assertTrue(answers[4].contains("returned: {\"message\":\"kd.tmc.fpm.business.mvc.service.impl.NoSuchUpgrade:kd.tmc.fpm.business.mvc.service.impl.NoSuchUpgrade\",\"statusCode\":\"ERROR\"}"), answers[4]);
    }
}
