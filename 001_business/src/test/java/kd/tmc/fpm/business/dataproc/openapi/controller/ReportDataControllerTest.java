/*
 * Sends script lines for the /reportData OpenAPI endpoints through a ControlPlanFixture built once
 * for the whole class, so every test works on the same plan system and report rows 7001 and 7002.
 * Each test checks the printed JSON answers of its calls, and the save tests also read the stored
 * row amounts back through ControlPlanFixture.amount. The JSON answer is printed as an escaped
 * string, which is why the expected texts carry backslash-quoted keys. Because the data is shared,
 * amounts written by one save test stay in the rows for the tests that run after it.
 */
package kd.tmc.fpm.business.dataproc.openapi.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.ControlPlanFixture;

/**
 * The three OpenAPI endpoints of /reportData on the plan report RPT-1 (rows 7001 S-PAY, 7002 S-RCV).
 */
class ReportDataControllerTest {

    /**
     * Set in store() before any test runs; its script variables such as $sys, $rpt and $mPay are
     * the names the test scripts refer to.
     */
    private static ControlPlanFixture fixture;

    @BeforeAll
    static void store() {
        fixture = new ControlPlanFixture(ControlPlanFixture.SYSTEM);
    }

    @Test
    void queriesTheRowsOfTheReportAndRefusesADimensionOutsideTheSystem() {
        String out = fixture.run("""
                openapi /reportData/queryReportData {"systemId": "$sys", "reportOrgIds": ["$mOrg"], "reportPeriodId": "$mJan"}
                openapi /reportData/queryReportData {"systemId": "$sys", "dimIdList": [{"id": "$dSub", "dimType": "SUBJECTS"}], "dimValList": [["$mRcv"]]}
                openapi /reportData/queryReportData {"systemId": "$sys", "dimIdList": [{"id": 42, "dimType": "SUBJECTS"}], "dimValList": [["$mRcv"]]}
                """);
        // Splitting on the job header leaves the text before the first job at index 0, so
        // answers[1] to answers[3] are the three openapi lines in script order.
        String[] answers = out.split("== line ");
        // A query by report org and period returns both rows, with the S-PAY row carrying an apply
        // plan amount of 1000.
        assertTrue(answers[1].contains("\\\"id\\\":7001") && answers[1].contains("\\\"id\\\":7002")
                && answers[1].contains("\\\"applyPlanAmt\\\":1000"), out);
        // the subject filter keeps the S-RCV row only
        assertTrue(answers[2].contains("\\\"id\\\":7002") && !answers[2].contains("\\\"id\\\":7001"), out);
        // Dimension id 42 is not a dimension of the system, so the call answers success false with
        // the dimension error.
        assertTrue(answers[3].contains("维度信息异常，体系中找不到对应的维度") && answers[3].contains("\\\"success\\\":false"), out);
    }

    @Test
    void savesLockedAndExecutedAmountsOfTheMatchingRowAndRefusesAnUnknownMetric() {
        // The first call names subject S-PAY, so only row 7001 is written; the second call lists
        // an unknown metric number and is refused by that metric's name.
        String out = fixture.run("""
                openapi /reportData/saveReportData {"reportId": "$rpt", "systemId": "$sys", "subjectId": "$mPay",
                  "metricMembers": [{"number": "LOCKAMT", "name": "预占用额度", "planAmt": 300}, {"number": "ACTMAT", "name": "已执行额度", "planAmt": 120}]}
                openapi /reportData/saveReportData {"reportId": "$rpt", "systemId": "$sys", "metricMembers": [{"number": "NOPE", "name": "Nope", "planAmt": 1}]}
                """);
        assertTrue(out.contains("{\\\"data\\\":true,"), out);
        assertTrue(out.contains("度量值：【Nope】不存在"), out);
        // LOCKAMT lands in lockamt and ACTMAT in realamt, while row 7002 keeps a lock amount of 0.
        assertEquals("300", ControlPlanFixture.amount(7001, "lockamt"));
        assertEquals("120", ControlPlanFixture.amount(7001, "realamt"));
        assertEquals("0", ControlPlanFixture.amount(7002, "lockamt"));
    }

    @Test
    void batchSavesThePlanAmountsOfBothRowsAndRefusesAnEmptyBatch() {
        // Rows are addressed by codes rather than ids; an empty batchSaveData list is answered
        // with the request parameter error.
        String out = fixture.run("""
                openapi /reportData/batchSaveReportData {"systemCode": "SYS-1", "templateCode": "TPL-1", "reportPeriodCode": "2024-01", "reportOrgCode": "ORG-1",
                  "batchSaveData": [
                    {"currencyCode": "CNY", "subjectCode": "S-PAY", "entryPeriodCode": "2024-01", "metricMembers": [{"templateMetricType": "PLANAMT", "amount": 1500}]},
                    {"currencyCode": "CNY", "subjectCode": "S-RCV", "entryPeriodCode": "2024-01", "metricMembers": [{"templateMetricType": "PLANAMT", "amount": 0.08, "amountUnit": "TEN_THOUSAND"}]}]}
                openapi /reportData/batchSaveReportData {"systemCode": "SYS-1", "templateCode": "TPL-1", "reportPeriodCode": "2024-01", "reportOrgCode": "ORG-1", "batchSaveData": []}
                """);
        assertTrue(out.contains("{\\\"code\\\":\\\"00000\\\",\\\"success\\\":true}"), out);
        assertTrue(out.contains("请求参数异常"), out);
        assertEquals("1500", ControlPlanFixture.amount(7001, "planamt"));
        // 0.08 given in TEN_THOUSAND units is stored as 0.08 × 10000 = 800.
        assertEquals("800", ControlPlanFixture.amount(7002, "planamt"));
    }

    @Test
    void aBatchSaveBeyondTheSavableAmountIsRefusedToTheCaller() {
        String out = fixture.run("""
                openapi /reportData/batchSaveReportData {"systemCode": "SYS-1", "templateCode": "TPL-1", "reportPeriodCode": "2024-01", "reportOrgCode": "ORG-1",
                  "batchSaveData": [{"currencyCode": "CNY", "subjectCode": "S-PAY", "entryPeriodCode": "2024-01", "metricMembers": [{"templateMetricType": "PLANAMT", "amount": 123456789012345678}]}]}
                """);
        // The 18-digit amount is over the range a row can save, so the answer is code B0001,
        // naming the report and row 1.
        assertTrue(out.contains("{\\\"code\\\":\\\"B0001\\\",\\\"message\\\":\\\"【Jan plan】第1行数据金额123456789012345678超出金额可保存的范围。\\\",\\\"success\\\":false}"), out);
    }
}
