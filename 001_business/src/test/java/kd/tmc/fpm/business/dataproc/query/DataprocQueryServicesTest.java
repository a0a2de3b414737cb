/*
 * Exercises the dataproc query services by sending script lines to one shared ControlPlanFixture
 * and searching the transcript for JSON fragments such as row ids and amounts. The balance detail
 * query is the exception: it is called in process and its result object is compared directly. The
 * fixture is built once from the plan system plus a sub report. Each test runs a script and cuts
 * the transcript into one answer per script line. Tests that need more data (a control way config,
 * an adjustment bill, pay bills) store it through the same fixture before querying.
 */
package kd.tmc.fpm.business.dataproc.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.ControlPlanFixture;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.query.BalanceResultInfo.DimensionAndDetailType;
import kd.tmc.fpm.business.mvc.service.dto.QueryDetailParam;
import kd.tmc.fpm.business.mvc.service.impl.ControlBizService;

/**
 * The public query services of dataproc, called as RPC services on the plan report RPT-1 (rows
 * 7001-7003) and its sub report RPT-1S (row 7101, S-PAY plan 600); and the balance detail query of
 * plan control, called directly, as its parameter's map is keyed by objects.
 */
class DataprocQueryServicesTest {

    /**
     * Appended after ControlPlanFixture.SYSTEM, whose variables ($sys, $tpl, $mOrg and the rest)
     * it names. Its one main dimension row, 7101, holds plan amount 600 on subject $mPay for
     * January.
     */
    private static final String SUB_REPORT = """
            store $sub fpm_report {"billno": "RPT-1S", "name": "Jan payments", "billstatus": "C", "planstatus": "B", "bodysys": "$sys", "template": "$tpl", "templatebak": "$tplBak",
              "parenttemplate": "$tpl", "reportorg": "$mOrg", "reportperiod": "$mJan", "periodlist": ["$mJan"], "reportplantype": "reportplan", "exratetable": "$rate",
              "exchangeratedate": "2024-01-01", "currencyrange": ["$mCny"], "detailentry": [{"maindimdataid": 7101}],
              "maindimentry": [{"id": 7101, "system": "$sys", "orgmem": "$mOrg", "currencymem": "$mCny", "periodmem": "$mJan", "subjectmem": "$mPay", "entryreportperiod": "$mJan",
                "planamt": 600, "version": 1, "effectflag": true, "amountunit": "one"}]}
            """;

    /**
     * Shared by every test and set once in store().
     */
    private static ControlPlanFixture fixture;

    @BeforeAll
    static void store() {
        fixture = new ControlPlanFixture(ControlPlanFixture.SYSTEM + SUB_REPORT);
    }

    /**
     * Splits the transcript on the "== line " marker. Piece 0 is whatever comes before the first
     * marker, so piece n holds the answer to the script's nth line, and the tests index from 1.
     */
    private static String[] answers(String script) {
        return fixture.run(script).split("== line ");
    }

    @Test
    void controlDataOfAReportTakesInItsSubReportsAndAnUnknownReportFails() {
        // The last call asks for the relation data of 42, an id that belongs to no report. Its
        // answer is expected to carry the exception.
        String[] out = answers("""
                rpc kd.tmc.fpm.business.dataproc.query.ControlDataQueryService queryRelationData ["$rpt"]
                rpc kd.tmc.fpm.business.dataproc.query.ControlDataQueryService queryReportData [{"reportIdS": ["$rpt"], "dimIdList": [{"id": "$dSub", "dimType": "SUBJECTS"}], "dimValList": [["$mRcv"]]}]
                rpc kd.tmc.fpm.business.dataproc.query.ControlDataQueryService queryRelationData [42]
                """);
        // The trailing comma after 7101 stops the check from being satisfied by a longer id that
        // only starts with those digits, for example 71010.
        for (String row : new String[]{"\"id\":7001", "\"id\":7002", "\"id\":7003", "\"id\":7101,"}) {
            assertTrue(out[1].contains(row), row + " in " + out[1]);
        }
        // The subject filter on $mRcv keeps row 7002 and leaves out 7001.
        assertTrue(out[2].contains("\"id\":7002") && !out[2].contains("\"id\":7001"), out[2]);
        assertTrue(out[3].contains("exception: NullPointerException"), out[3]);
    }

    @Test
    void reportDataQueryAndDimensionCombinationsFindTheirRows() {
        // Sends two org and subject combinations, then an empty list of combinations.
        String[] out = answers("""
                rpc kd.tmc.fpm.business.dataproc.query.ReportDataQueryService queryReportData [{"reportIdS": ["$sub"]}]
                rpc kd.tmc.fpm.business.dataproc.query.impl.DimensionCombinationQueryServiceImpl queryReportDataByDimensionCombination [[
                  {"systemId": "$sys", "evalDimensionValList": [{"dimensionId": "$dOrg", "dimensionType": "ORG", "value": "$mOrg"}, {"dimensionId": "$dSub", "dimensionType": "SUBJECTS", "value": "$mRcv"}]},
                  {"systemId": "$sys", "evalDimensionValList": [{"dimensionId": "$dOrg", "dimensionType": "ORG", "value": "$mOrg"}, {"dimensionId": "$dSub", "dimensionType": "SUBJECTS", "value": "$mBeg"}]}]]
                rpc kd.tmc.fpm.business.dataproc.query.impl.DimensionCombinationQueryServiceImpl queryReportDataByDimensionCombination [[]]
                """);
        // A query on the sub report alone returns its row 7101 and none of the parent report's
        // rows.
        assertTrue(out[1].contains("\"id\":7101,") && !out[1].contains("\"id\":7001"), out[1]);
        // The combinations with $mRcv and $mBeg match rows 7002 and 7003; 7001 matches neither.
        assertTrue(out[2].contains("\"id\":7002") && out[2].contains("\"id\":7003") && !out[2].contains("\"id\":7001"), out[2]);
        // An empty list of combinations gives an empty result, not an exception.
        assertTrue(out[3].contains("returned: []"), out[3]);
    }

    @Test
    void balanceDetailNamesAMainDimensionFieldByItsOwnDimension() {
        // S-PAY is controlled in detail by subject; the caller asks for the subject as field "subject"
        fixture.run("""
                store $cs fpm_controlwayconfig {"number": "CS-1", "name": "Payments by subject", "bodysys": "$sys", "reporttype": ["$month"], "periodstrategy": "CurrentControl",
                  "entryentity": [{"entry_reportorg": "$mOrg"}], "treeentryentity": [{"entry_subjectnumber": "$mPay", "entry_detailcontrol": true, "entry_detailcontrolbasis": "Subjects#$dSub"}]}
                """);
        // Asks about row 7001 of $rpt, with January as the period filter, and wants the subject
        // dimension returned under the caller's key "subject". Only the first balance result is
        // inspected.
        Map<String, Object> names = new ControlBizService().queryBalanceDetail(new QueryDetailParam(fixture.id("$rpt"), 7001L, fixture.id("$sys"),
                Map.of(new DimensionAndDetailType(DimensionType.PERIOD), fixture.id("$mJan")), Map.of("subject", new DimensionAndDetailType(DimensionType.SUBJECTS))))
                .getBalanceResultInfoList().get(0).getDimensionNameMap();
        // The key stays the caller's "subject", while the value is the dimension's own name.
        assertEquals(Map.of("subject", "Subjects"), names);
    }

    @Test
    void changeDataGivesTheAdjustmentsOfTheAskedRows() {
        // The adjustment bill changes 7001 by +200 and 7002 by -100. The query asks for 7002 and
        // for 7099, a row with no adjustment.
        String[] out = answers("""
                store $adj fpm_reportplan_adjust {"billno": "ADJ-1", "billstatus": "C", "bodysys": "$sys", "main_entryentity": [
                  {"main_originalreportdataid": 7001, "main_currentadjustamt": 200, "main_adjustedplanamt": 1200},
                  {"main_originalreportdataid": 7002, "main_currentadjustamt": -100, "main_adjustedplanamt": 400}]}
                rpc kd.tmc.fpm.business.dataproc.query.ReportChangeDataQueryService queryReportData [{"reportDataIdList": [7002, 7099]}]
                """);
        // The entry for 7002 reports both the change and the amount after it: -100 and 400.
        assertTrue(out[1].contains("\"adjustAmt\":-100") && out[1].contains("\"afterAdjustAmt\":400") && out[1].contains("\"originalReportDataId\":7002"), out[1]);
        // 7001 was adjusted too but was not asked for, so none of its data may appear.
        assertFalse(out[1].contains("7001"), out[1]);
    }

    @Test
    void businessBillsOfAMatchRuleAreFoundByFieldValuesAndDateRange() {
        // Q-1 (10 Jan) and Q-2 (20 Jan) fall within the bizdate range 2024-01-01 to 2024-01-31;
        // Q-3 (3 Feb) does not. Org is matched by number and currency by name. The second query
        // names an org number that no bill has.
        String[] out = answers("""
                store $p1 demo_paybill {"billno": "Q-1", "org": "$org", "currency": "$cny", "bizdate": "2024-01-10", "planitem": "S-PAY", "amount": 30}
                store $p2 demo_paybill {"billno": "Q-2", "org": "$org", "currency": "$cny", "bizdate": "2024-01-20", "planitem": "S-RCV", "amount": 40}
                store $p3 demo_paybill {"billno": "Q-3", "org": "$org", "currency": "$cny", "bizdate": "2024-02-03", "planitem": "S-PAY", "amount": 50}
                rpc kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService queryBillBizInfoS [{"entityType": "demo_paybill",
                  "bizPropNameAndVal": {"org": ["ORG-1"], "bizdate": ["2024-01-01", "2024-01-31"]}, "bizPropAndPropType": {"org": "NUMBER", "currency": "NAME"},
                  "bizPropAndDimMemberMapping": {}, "bizPropAndAssistBizProp": {}, "otherQueryPropS": ["billno", "amount"]}]
                rpc kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQueryService queryBillBizInfoS [{"entityType": "demo_paybill", "bizPropNameAndVal": {"org": ["NO-ORG"]},
                  "bizPropAndPropType": {"org": "NUMBER"}, "bizPropAndDimMemberMapping": {}, "bizPropAndAssistBizProp": {}, "otherQueryPropS": []}]
                """);
        // Q-1 and Q-2 carry different plan items, so plan item plays no part in the filter.
        assertTrue(out[1].contains("\"value\":\"Q-1\"") && out[1].contains("\"value\":\"Q-2\"") && !out[1].contains("Q-3"), out[1]);
        // base data come back as the number or the name the rule matches them by
        assertTrue(out[1].contains("{\"bizProp\":\"org\",\"value\":\"ORG-1\"}") && out[1].contains("{\"bizProp\":\"currency\",\"value\":\"Yuan\"}"), out[1]);
        // An org value that matches nothing gives an empty list.
        assertTrue(out[2].contains("returned: []"), out[2]);
    }
}
