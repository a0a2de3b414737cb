/*
 * Exercises both save services of dataproc through the fixture's script runner.
 * ReportDataSaveService takes JSON arguments. ReportDataSDKService takes Base64 text of serialized
 * parameter objects and answers the same way. Effects are checked by reading stored amounts back
 * with ControlPlanFixture.amount(row id, field), not only through the returned flag. The shared
 * fixture holds $rpt with rows 7001 to 7003, and each test's saves go to different rows or fields.
 * The formula test builds its own sheet plan system with RunnerSupport.
 */
package kd.tmc.fpm.business.dataproc.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.login.actions.SerializationUtils;
import kd.tmc.fpm.business.ControlPlanFixture;
import kd.tmc.fpm.business.RunnerSupport;
import kd.tmc.fpm.business.SheetPlanFixture;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveObject;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

/**
 * The save services of dataproc as RPC services: ReportDataSaveService with JSON arguments and
 * the SDK service ReportDataSDKService, whose callers send Base64 text of serialized parameters.
 */
class ReportDataSaveServicesTest {

    /**
     * Built once from the plan system alone; it holds $rpt and that report's rows 7001 to 7003.
     */
    private static ControlPlanFixture fixture;

    @BeforeAll
    static void store() {
        fixture = new ControlPlanFixture(ControlPlanFixture.SYSTEM);
    }

    /** Calls an SDK method with the Base64 text of the parameter; the answer decoded. */
    private static Object sdk(String method, Object param) {
        // The Base64 text is passed as the single JSON string argument of the rpc line.
        String out = fixture.run("rpc kd.tmc.fpm.business.dataproc.save.ReportDataSDKService " + method
                + " [\"" + SerializationUtils.serializeToBase64(param) + "\"]\n");
        // The answer follows the "   returned: " marker. Its 13 characters (three spaces,
        // "returned:", one space) are skipped, and the text up to the end of that line is decoded.
        int at = out.indexOf("   returned: ");
        // Without the marker the test fails with the whole transcript as its message.
        assertTrue(at >= 0, out);
        return SerializationUtils.deSerializeFromBase64(out.substring(at + 13, out.indexOf('\n', at)));
    }

    @Test
    void saveServiceWritesTheMetricsOfTheMatchingRowsAndBatchSaveNeedsAResolvableTemplate() {
        // The first call saves executed amount ACTMAT 70 for the currency. The second batch-saves
        // plan amount 1 with no template code.
        String out = fixture.run("""
                rpc kd.tmc.fpm.business.dataproc.save.ReportDataSaveService saveReportData [{"reportId": "$rpt", "systemId": "$sys", "currencyId": "$mCny",
                  "metricMembers": [{"number": "ACTMAT", "name": "已执行额度", "planAmt": 70}]}]
                rpc kd.tmc.fpm.business.dataproc.save.ReportDataSaveService batchSaveReportData [{"systemCode": "SYS-1", "reportPeriodCode": "2024-01", "reportOrgCode": "ORG-1",
                  "batchSaveData": [{"currencyCode": "CNY", "subjectCode": "S-PAY", "entryPeriodCode": "2024-01", "metricMembers": [{"templateMetricType": "PLANAMT", "amount": 1}]}]}]
                """);
        assertTrue(out.contains("returned: {\"data\":true,"), out);
        // every row of the currency takes the amount
        assertEquals("70", ControlPlanFixture.amount(7001, "realamt"));
        assertEquals("70", ControlPlanFixture.amount(7003, "realamt"));
        // no template code and the org's template is not found by its users
        assertTrue(out.contains("\"code\":\"A0100\",\"message\":\"无法通过编报主体code确定体系/模板\""), out);
        // Row 7001's plan amount stays at 1000, so the refused batch wrote nothing.
        assertEquals("1000", ControlPlanFixture.amount(7001, "planamt"));
    }

    @Test
    void saveServiceFindsTheMetricsByTheSystemOfTheReportWhenNoSystemIsGiven() {
        // Neither system nor currency is given; subject $mBeg narrows the save to row 7003.
        String out = fixture.run("""
                rpc kd.tmc.fpm.business.dataproc.save.ReportDataSaveService saveReportData [{"reportId": "$rpt", "subjectId": "$mBeg",
                  "metricMembers": [{"number": "LOCKAMT", "name": "预占用额度", "planAmt": 35}]}]
                """);
        assertTrue(out.contains("returned: {\"data\":true,"), out);
        assertEquals("35", ControlPlanFixture.amount(7003, "lockamt"));
    }

    @Test
    void saveServiceRefusesTheMetricsOfASummaryPlanRecordInsteadOfReportingSuccess() {
        // The summary plan record $sp is stored with status A, and its creator is a user stored in
        // the same script. AVAILABLEAMT is the metric being saved.
        String out = fixture.run("""
                store $u bos_user {"number": "U1", "name": "Planner"}
                store $sp fpm_reportplansum {"billno": "SP-1", "name": "SP", "billstatus": "A", "planstatus": "A", "bodysys": "$sys", "reportorg": "$mOrg", "reporttype": "$month",
                  "reportperiod": "$mJan", "exratetable": "$rate", "exchangeratedate": "2024-01-01", "amountunit": "one", "summarytype": "REPORTPLAN", "creator": "$u"}
                rpc kd.tmc.fpm.business.dataproc.save.ReportDataSaveService saveReportData [{"reportId": "$sp", "systemId": "$sys",
                  "metricMembers": [{"number": "AVAILABLEAMT", "name": "可用额度", "planAmt": 70}]}]
                """);
        // The answer must be a failure carrying the refusal message, not data true.
        assertTrue(out.contains("\"success\":false") && out.contains("汇总处理单据不支持接口更新可用额度的数据"), out);
    }

    /**
     * The replace turns net's formula into one with a bracketed group. The report rows are in 7501
     * (90), out 7502 (40) and net 7503 (0). The save replaces in's plan amount of 90 with 100.
     */
    @Test
    void saveServiceRecomputesAFormulaThatSubtractsAGroupOfSubjects() {
        // net = in - (out - in), recomputed after in is saved as 100: 100 - (40 - 100)
        String out = RunnerSupport.run(SheetPlanFixture.SYSTEM.replace("[$in]-[$out]", "[$in]-([$out]-[$in])")
                + SheetPlanFixture.report("$f1", "$a", "A", "A", "reportplan", 7501, "$in", 90, 0, 7502, "$out", 40, 0, 7503, "$net", 0, 0) + "\n"
                + "rpc kd.tmc.fpm.business.dataproc.save.ReportDataSaveService saveReportData [{\"reportId\": \"$f1\", \"systemId\": \"$sys\", \"subjectId\": \"$in\","
                + " \"metricMembers\": [{\"number\": \"PLANAMT\", \"name\": \"计划额度\", \"planAmt\": 100}]}]\n");
        assertTrue(out.contains("returned: {\"data\":true,"), out);
        // If the bracket were dropped, the result would be 100 - 40 - 100 = -40; 160 shows the
        // group is subtracted as a whole.
        assertEquals("160", ControlPlanFixture.amount(7503, "planamt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void sdkQueriesAndSavesFromSerializedParameters() {
        // A query by system and org member finds the three rows of $rpt.
        ReportDataQParam query = new ReportDataQParam();
        query.setSystemId(fixture.id("$sys"));
        query.setReportOrgIds(List.of(fixture.id("$mOrg")));
        FpmOperateResult<List<ReportDataQResult>> found = (FpmOperateResult<List<ReportDataQResult>>) sdk("queryReportData", query);
        assertEquals(3, found.getData().size());

        // Lock amount 45, saved by subject $mRcv, lands on row 7002.
        ReportDataSaveObject save = new ReportDataSaveObject();
        save.setReportId(fixture.id("$rpt"));
        save.setSystemId(fixture.id("$sys"));
        save.setSubjectId(fixture.id("$mRcv"));
        ReportDataSaveObject.MetricMember lock = new ReportDataSaveObject.MetricMember();
        lock.setNumber("LOCKAMT");
        lock.setName("预占用额度");
        lock.setPlanAmt(new java.math.BigDecimal(45));
        save.setMetricMembers(List.of(lock));
        assertTrue(((FpmOperateResult<Boolean>) sdk("saveReportData", save)).isSuccess());
        assertEquals("45", ControlPlanFixture.amount(7002, "lockamt"));

        // The batch names template, period, org, currency and subject by code. Its entry period
        // 2099-12 is expected to be refused with code A0104 and a message naming that period.
        ReportDataBatchSaveParam batch = new ReportDataBatchSaveParam();
        batch.setSystemCode("SYS-1");
        batch.setTemplateCode("TPL-1");
        batch.setReportPeriodCode("2024-01");
        batch.setReportOrgCode("ORG-1");
        ReportDataBatchSaveObject row = new ReportDataBatchSaveObject();
        row.setCurrencyCode("CNY");
        row.setSubjectCode("S-BEG");
        row.setEntryPeriodCode("2099-12");
        ReportDataBatchSaveObject.MetricMember amount = new ReportDataBatchSaveObject.MetricMember();
        amount.setTemplateMetricType(TemplateMetricType.PLANAMT);
        amount.setAmount(java.math.BigDecimal.TEN);
        row.setMetricMembers(List.of(amount));
        batch.setBatchSaveData(List.of(row));
        FpmResponse<Void> refused = (FpmResponse<Void>) sdk("batchSaveReportData", batch);
        assertEquals("A0104", refused.getCode());
        assertTrue(refused.getMessage().contains("2099-12"), refused.getMessage());
    }
}
