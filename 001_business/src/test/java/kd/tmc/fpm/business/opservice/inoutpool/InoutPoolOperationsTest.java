/*
 * Exercises the income/expense collect bills through RunnerSupport scripts, then checks the stored
 * rows with QueryServiceHelper or the runner's printed output. The scenarios are: periodic
 * templates generating bills over a day range, smart-collected bills updating their source's sync
 * rows, a smart-collect scheme run twice by the timed gather task, and the state checks of
 * approval, unaudit and dispose submit. Refusals appear in the output as the validator or
 * operation name, the script variable and the message, followed by the ids that passed.
 */
package kd.tmc.fpm.business.opservice.inoutpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * The income/expense pool: collect bills generated from periodic plan templates, the sync update
 * a saved smart-collected bill registers, and the checks of approval, unaudit and approval
 * dispose submit.
 */
class InoutPoolOperationsTest {

    /**
     * Org record every scenario stores first, so later records can name it as $org.
     */
    private static final String ORG = "store $org bos_org {\"number\": \"ORG-1\", \"name\": \"Group\"}";

    @Test
    void aWeeklyTemplateGeneratesOneCollectBillAWeekWithinTheDaysAsked() {
        // Dates are built from today, so the template's first expected date falls inside any range
        // asked from now.
        LocalDate today = LocalDate.now();
        // The first run passes both templates as ids with a 20-day range; the second and third
        // pass 999 and 7.5 days, which the validator refuses.
        String out = RunnerSupport.run(String.join("\n", ORG,
                "store $cny bd_currency {\"number\": \"CNY\", \"name\": \"Yuan\"}",
                "store $rent fpm_cronplanmaintain {\"billno\": \"CRON-1\", \"name\": \"Rent\", \"applyorg\": \"$org\", \"fundorg\": \"$org\","
                        + " \"inoutdirection\": \"out\", \"currency\": \"$cny\", \"currentplanamount\": 1200, \"inoutcycle\": \"Week\", \"repeatcycle\": 1,"
                        + " \"firstexpectdate\": \"" + today + "\"}",
                "store $old fpm_cronplanmaintain {\"billno\": \"CRON-2\", \"name\": \"Old\", \"enable\": \"0\", \"applyorg\": \"$org\", \"inoutcycle\": \"Month\","
                        + " \"firstexpectdate\": \"" + today + "\"}",
                "op fpm_cronplanmaintain generatecollbill $rent $old {\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"20\", \"GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID\": \"$rent,$old\"}",
                "op fpm_cronplanmaintain generatecollbill $rent {\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"999\"}",
                "op fpm_cronplanmaintain generatecollbill $rent {\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"7.5\"}",
                "show fpm_cronplanmaintain"));
        // With template ids passed, the refusal of the disabled CRON-2 is reported under the
        // operation itself, while $rent still succeeds.
        assertTrue(out.contains("operation: Error $old: 模板:CRON-2不可用\n   success ids: $rent\n"), out);
        // Reads back only bills whose data source is CronPlan, ordered by plan date, each turned
        // into date:amount; the date goes through the system zone so it compares with LocalDate
        // values, and stripTrailingZeros plus toPlainString turns 1200.00 into 1200.
        List<String> dates = QueryServiceHelper.query("fpm_inoutcollect", "currentplandate,currentplanamount,datasource",
                        new QFilter[]{new QFilter("datasource", "=", "CronPlan")}, "currentplandate").stream()
                .map(row -> row.getDate("currentplandate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate()
                        + ":" + row.getBigDecimal("currentplanamount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        // A weekly cycle with repeat 1 starting today gives today, +7 and +14, while +21 is past
        // the 20 days asked; exactly three bills of 1200 also shows the two refused runs added
        // none.
        assertEquals(List.of(today + ":1200", today.plusDays(7) + ":1200", today.plusDays(14) + ":1200"), dates);
        // The template records its latest generated date, today plus 14 days, as
        // recentrecordexpectdate.
        assertTrue(out.contains("\"recentrecordexpectdate\":\"" + today.plusDays(14) + " 00:00:00\",\"entryentity\":[{"), out);
        // 999 is refused with the range message, so 999 itself lies outside the accepted range.
        assertTrue(out.contains("CronPlanCollectGenerateBillValidate: Error $rent: 传入生成固定收支的日期范围必须为（0-999）整数"), out);
        // 7.5 is refused by the integer check.
        assertTrue(out.contains("CronPlanCollectGenerateBillValidate: Error $rent: 传入生成固定收支的日期范围必须为整数"), out);
    }

    @Test
    void withoutTemplateIdsTheEnabledSelectedTemplatesPassAndTheDisabledOneIsRefused() {
        // The same two templates, but without the template id variable, so only the selected ids
        // drive the run.
        String out = RunnerSupport.run(String.join("\n", ORG,
                "store $rent fpm_cronplanmaintain {\"billno\": \"CRON-1\", \"name\": \"Rent\", \"applyorg\": \"$org\", \"inoutcycle\": \"Month\"}",
                "store $old fpm_cronplanmaintain {\"billno\": \"CRON-2\", \"name\": \"Old\", \"enable\": \"0\", \"applyorg\": \"$org\", \"inoutcycle\": \"Month\"}",
                "op fpm_cronplanmaintain generatecollbill $rent $old {\"GENERATE_OPERATOR_VARIABLE_DAYS\": \"20\"}"));
        // Here the refusal of the disabled template comes from CronPlanCollectGenerateBillValidate
        // rather than from the operation.
        assertTrue(out.contains("CronPlanCollectGenerateBillValidate: Error $old: 模板:CRON-2不可用\n   success ids: $rent\n"), out);
    }

    @Test
    void savingSmartCollectedBillsRegistersTheSyncUpdateOfTheirSourceBills() {
        // Sync rows: 501 waiting at version 3, 502 in status 2 at version 7, 503 waiting at
        // version 1; c1 and c2 are smart-collected from 501 and 502, and c3 is entered by hand
        // against 503.
        String out = RunnerSupport.run(String.join("\n", ORG,
                "store $waiting tmc_fpm_syncdata {\"entitytype\": \"fpm_report\", \"dataid\": 501, \"version\": 3, \"status\": 0}",
                "store $gone tmc_fpm_syncdata {\"entitytype\": \"fpm_report\", \"dataid\": 502, \"version\": 7, \"status\": 2}",
                "store $hand tmc_fpm_syncdata {\"entitytype\": \"fpm_report\", \"dataid\": 503, \"version\": 1, \"status\": 0}",
                "new $c1 fpm_inoutcollect {\"applyorg\": \"$org\", \"datasource\": \"IntelligentCollect\", \"sourcebill\": \"fpm_report\", \"sourcebillid\": 501}",
                "new $c2 fpm_inoutcollect {\"applyorg\": \"$org\", \"datasource\": \"IntelligentCollect\", \"sourcebill\": \"fpm_report\", \"sourcebillid\": 502}",
                "new $c3 fpm_inoutcollect {\"applyorg\": \"$org\", \"datasource\": \"HandNew\", \"sourcebill\": \"fpm_report\", \"sourcebillid\": 503}",
                "op fpm_inoutcollect save $c1 $c2 $c3"));
        // All three bills must save, so the sync results below come from saving, not from any
        // refusal.
        assertTrue(out.contains("success ids: $c1 $c2 $c3"), out);
        // the waiting source bill is recorded as synced, at its version; neither the one no longer current nor that of the bill entered by hand
        List<String> syncData = QueryServiceHelper.query("tmc_fpm_syncdata", "dataid,version,status", new QFilter[]{new QFilter("entitytype", "=", "fpm_report")}, "dataid")
                .stream().map(row -> row.getLong("dataid") + ":" + row.getInt("version") + ":" + row.getInt("status")).collect(Collectors.toList());
        // Each entry reads dataid:version:status in dataid order; only 501 moves from 0 to 1,
        // keeping version 3.
        assertEquals(List.of("501:3:1", "502:7:2", "503:1:0"), syncData, out);
    }

    @Test
    void aSmartCollectionMapsSourceFieldsToCollectBillsAndLaterRefreshesOnlyItsSyncedFields() {
        // Source template whose placeholders are the variable, an optional id prefix, billno,
        // billstatus, expectcashamount and contractno; the id prefix lets b1new reuse b1's id so
        // the same source record changes.
        String source = "store $%s fpm_cronplanmaintain {%s\"billno\": \"%s\", \"name\": \"Source\", \"billstatus\": \"%s\", \"applyorg\": \"$org\","
                + " \"currency\": \"$cny\", \"expectcashamount\": %s, \"currentplandate\": \"2024-03-05\", \"contractno\": \"%s\"}";
        // One source-to-target field mapping; the last placeholder adds extra keys such as the
        // sync flag.
        String mapping = "{\"targetfieldprop\": \"%s\", \"valtype\": \"SOURCE_FIELD\", \"sourcefieldsave\": \"%s\"%s}";
        // Runs TimingGatherTask with entire set, once to create the bills and once after the
        // source changes.
        String task = "task kd.tmc.fpm.business.service.ie.gather.service.task.TimingGatherTask {\"entire\": \"true\"}";
        // The scheme maps sourcebillid, applyorg, currency, expectcashamount, expectdate and
        // contractno from the source and sets inoutdirection to the constant out. sourcebillid is
        // marked judgeunique and only expectcashamount carries sync, and after both task runs only
        // two bills exist. The scheme's condition admits billstatus C only.
        String out = RunnerSupport.run(String.join("\n", ORG,
                "store $u bos_user {\"number\": \"U1\", \"name\": \"Planner\"}",
                "context {\"user\": $u}",
                "store $cny bd_currency {\"number\": \"CNY\", \"name\": \"Yuan\"}",
                "store $src bos_entityobject {\"id\": \"fpm_cronplanmaintain\", \"number\": \"fpm_cronplanmaintain\", \"name\": \"Plans\"}",
                "store $tgt bos_entityobject {\"id\": \"fpm_inoutcollect\", \"number\": \"fpm_inoutcollect\", \"name\": \"Collect\"}",
                String.format(source, "b1", "", "SRC-1", "C", 300, "K-1"),
                String.format(source, "b2", "", "SRC-2", "C", 75, "K-2"),
                String.format(source, "draft", "", "SRC-3", "A", 9, "K-3"),
                "store $scheme fpm_smartcollect {\"number\": \"SC1\", \"name\": \"Plans\", \"targetbill\": \"fpm_inoutcollect\", \"sourcebill\": \"fpm_cronplanmaintain\","
                        + " \"linkentity\": \"fpm_cronplanmaintain\", \"saveapplycondition_tag\": \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\":"
                        + " \\\"billstatus\\\", \\\"compareType\\\": \\\"=\\\", \\\"value\\\": [{\\\"value\\\": \\\"C\\\"}]}]}}\", \"entry_fieldmapping\": ["
                        + "{\"targetfieldprop\": \"sourcebillid\", \"valtype\": \"SOURCE_FIELD\", \"judgeunique\": true}, "
                        + String.format(mapping, "applyorg", "applyorg", "") + ", " + String.format(mapping, "currency", "currency", "") + ", "
                        + String.format(mapping, "expectcashamount", "expectcashamount", ", \"sync\": true") + ", "
                        + String.format(mapping, "expectdate", "currentplandate", "") + ", " + String.format(mapping, "contractno", "contractno", "") + ", "
                        + "{\"targetfieldprop\": \"inoutdirection\", \"valtype\": \"CONSTANT\", \"getvaluesave_tag\": \"out\"}]}",
                task,
                // the source changes; the next collection updates the bill it made
                String.format(source, "b1new", "\"id\": $b1, ", "SRC-1", "C", 350, "K-9"),
                task,
                "show fpm_inoutcollect"));
        // Reads the bills collected from the source entity, ordered by source number and joined
        // with slashes; the regex keeps the part of the batch number after its last hyphen, so one
        // ending in -1 prints as batch 1. SRC-1 ends with expectcashamount 350 but
        // currentplanamount 300 from the first run, and both bills stay in batch 1.
        List<String> bills = QueryServiceHelper.query("fpm_inoutcollect", "sourcebillnumber,applyorg.number,currency.number,expectcashamount,currentplanamount,"
                        + "expectdate,contractno,inoutdirection,datasource,batchno", new QFilter[]{new QFilter("sourcebill", "=", "fpm_cronplanmaintain")},
                "sourcebillnumber").stream()
                .map(row -> String.join("/", row.getString("sourcebillnumber"), row.getString("applyorg.number"), row.getString("currency.number"),
                        row.getBigDecimal("expectcashamount").stripTrailingZeros().toPlainString(),
                        row.getBigDecimal("currentplanamount").stripTrailingZeros().toPlainString(),
                        String.valueOf(row.getDate("expectdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate()),
                        row.getString("contractno"), row.getString("inoutdirection"), row.getString("batchno").replaceAll("^.*-", "batch ")))
                .collect(Collectors.toList());
        // the draft is outside the scheme's condition; the synced amount is refreshed, the contract is not
        assertEquals(List.of("SRC-1/ORG-1/CNY/350/300/2024-03-05/K-1/out/batch 1", "SRC-2/ORG-1/CNY/75/75/2024-03-05/K-2/out/batch 1"), bills, out);
    }

    @Test
    void approvalUnauditAndDisposeSubmitRefuseBillsInTheWrongState() {
        // $open is not yet approved, $approved is already at approvalstatus C, and $abandoned is
        // unapproved but abandoned; all three go through approval and then unaudit, so $open is
        // approved before it is unaudited.
        String out = RunnerSupport.run(String.join("\n", ORG,
                "store $open fpm_inoutcollect {\"billno\": \"IC-1\", \"applyorg\": \"$org\", \"approvalstatus\": \"A\", \"billstatus\": \"C\"}",
                "store $approved fpm_inoutcollect {\"billno\": \"IC-2\", \"applyorg\": \"$org\", \"approvalstatus\": \"C\", \"billstatus\": \"C\"}",
                "store $abandoned fpm_inoutcollect {\"billno\": \"IC-3\", \"applyorg\": \"$org\", \"approvalstatus\": \"A\", \"abandonstatus\": true, \"billstatus\": \"C\"}",
                "op fpm_inoutcollect approval $open $approved $abandoned",
                "op fpm_inoutcollect unaudit $open $approved $abandoned",
                "store $d1 fpm_approvaldispose {\"billno\": \"AD-1\", \"applyorg\": \"$org\", \"entryentity\": [{\"entry_applyinfoid\": 1, \"entry_billno\": \"IC-1\"}]}",
                "store $d2 fpm_approvaldispose {\"billno\": \"AD-2\", \"applyorg\": \"$org\"}",
                "op fpm_approvaldispose submit $d1 $d2"));
        // Approval refuses a bill that is already approved.
        assertTrue(out.contains("InoutCollectApprovalValidate: Error $approved: IC-2：报批失败，只有未报批的单据才可以执行报批操作"), out);
        // Approval also refuses an abandoned bill; the trailing newline pins $open as the only
        // success.
        assertTrue(out.contains("InoutCollectApprovalValidate: Error $abandoned: IC-3：报批失败，已作废单据不能执行报批操作\n   success ids: $open\n"), out);
        // Unaudit refuses the approved bill.
        assertTrue(out.contains("InoutCollectUnAuditValidate: Error $approved: IC-2：操作失败，已报批的单据不支持进行反审核处理！"), out);
        // Unaudit refuses the abandoned bill, again leaving $open as the only success.
        assertTrue(out.contains("InoutCollectUnAuditValidate: Error $abandoned: IC-3：操作失败，已废弃的单据不支持进行反审核处理！\n   success ids: $open\n"), out);
        // After approval and then unaudit, $open ends at billstatus A.
        assertTrue(out.contains("\"billno\":\"IC-1\",\"billstatus\":\"A\""), out);
        // A dispose bill without entries cannot be submitted, while $d1, with one entry pointing
        // at IC-1, passes.
        assertTrue(out.contains("ApprovalDisposeSubmitValidate: Error $d2: 提交失败，收支计划申报信息不能为空！\n   success ids: $d1\n"), out);
        // Submitting moves $d1 to billstatus B.
        assertTrue(out.contains("\"billno\":\"AD-1\",\"billstatus\":\"B\""), out);
    }
}
