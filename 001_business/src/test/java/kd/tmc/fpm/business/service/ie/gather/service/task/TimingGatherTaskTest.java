/*
 * Runs TimingGatherTask by script over test_paybill bills with one enabled and one disabled
 * collect scheme, then shows the collect bills and the run logs. The enabled scheme takes bills of
 * ORG-1 with billstatus C and maps their fields onto fpm_inoutcollect, and it requires a contract.
 * The task runs three times: first, then incrementally after PAY6 is added, then with entire set
 * to true.
 */
package kd.tmc.fpm.business.service.ie.gather.service.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Smart collection on schedule: an enabled scheme maps the fields of the source bills its condition
 * and organizations select onto collect bills (fpm_inoutcollect), once new and then as updates, and
 * logs each run (fpm_collectlog). The source bill type test_paybill is test metadata.
 */
class TimingGatherTaskTest {

    /**
     * The runner command that starts the task. Parameters may follow as JSON, as in the entire
     * run.
     */
    private static final String TASK = "task kd.tmc.fpm.business.service.ie.gather.service.task.TimingGatherTask";

    /**
     * Every bill gets currency CNY and pay date 2026-12-20. A null contract leaves the field out
     * rather than storing it empty.
     */
    private static String payBill(String name, String status, String org, int amount, String contract) {
        return "store $" + name + " test_paybill {\"billno\": \"" + name + "\", \"billstatus\": \"" + status + "\", \"org\": \"$" + org
                + "\", \"currency\": \"$cny\", \"payamount\": " + amount + ", \"paydate\": \"2026-12-20\"" + (contract == null ? "" : ", \"contract\": \"" + contract + "\"") + "}";
    }

    @Test
    void collectsTheSelectedSourceBillsIntoCollectBillsThenUpdatesThoseNotSynced() {
        // Of the first five bills, PAY3 (status A) and PAY4 (ORG-2) fall outside the scheme, and
        // PAY5 has no contract. That leaves PAY1 and PAY2 to collect and PAY5 to fail.
        String out = RunnerSupport.run(String.join("\n",
                "store $org bos_org {\"number\": \"ORG-1\", \"name\": \"Group\"}",
                "store $org2 bos_org {\"number\": \"ORG-2\", \"name\": \"Other\"}",
                "store $cny bd_currency {\"number\": \"CNY\", \"name\": \"Yuan\"}",
                "store $src bos_entityobject {\"id\": \"test_paybill\", \"number\": \"test_paybill\", \"name\": \"Pay bill\"}",
                "store $tgt bos_entityobject {\"id\": \"fpm_inoutcollect\", \"number\": \"fpm_inoutcollect\", \"name\": \"Collect\"}",
                payBill("PAY1", "C", "org", 300, "K-1"), payBill("PAY2", "C", "org", 450, "K-2"),
                payBill("PAY3", "A", "org", 999, "K-3"), payBill("PAY4", "C", "org2", 50, "K-4"),
                // no contract, which the scheme requires
                payBill("PAY5", "C", "org", 70, null),
                "store $plan fpm_smartcollect {\"number\": \"SC-1\", \"name\": \"Payments\", \"targetbill\": \"fpm_inoutcollect\", \"sourcebill\": \"test_paybill\", \"linkentity\": \"test_paybill\",",
                "  \"saveapplycondition_tag\": \"{\\\"filterCondition\\\": {\\\"filterRow\\\": [{\\\"fieldName\\\": \\\"billstatus\\\", \\\"compareType\\\": \\\"=\\\", \\\"value\\\": [{\\\"value\\\": \\\"C\\\"}]}]}}\",",
                "  \"entry_fieldmapping\": [{\"targetfieldprop\": \"sourcebillid\", \"valtype\": \"SOURCE_FIELD\", \"judgeunique\": true},",
                "    {\"targetfieldprop\": \"applyorg\", \"valtype\": \"SOURCE_FIELD\", \"sourcefieldsave\": \"org\"},",
                "    {\"targetfieldprop\": \"expectcashamount\", \"valtype\": \"SOURCE_FIELD\", \"sourcefieldsave\": \"payamount\"},",
                "    {\"targetfieldprop\": \"expectdate\", \"valtype\": \"SOURCE_FIELD\", \"sourcefieldsave\": \"paydate\"},",
                "    {\"targetfieldprop\": \"contractno\", \"valtype\": \"SOURCE_FIELD\", \"sourcefieldsave\": \"contract\", \"mustinput\": true},",
                "    {\"targetfieldprop\": \"inoutdirection\", \"valtype\": \"CONSTANT\", \"getvaluesave_tag\": \"out\"}],",
                "  \"entry_applyorg\": [{\"org\": \"$org\"}]}",
                "store $off fpm_smartcollect {\"number\": \"SC-2\", \"name\": \"Off\", \"enable\": \"0\", \"targetbill\": \"fpm_inoutcollect\", \"sourcebill\": \"test_paybill\", \"linkentity\": \"test_paybill\"}",
                TASK,
                // the first run recorded its bills as synced: the next incremental run takes only PAY6, added since; the entire run takes all again
                payBill("PAY6", "C", "org", 80, "K-6"),
                TASK,
                TASK + " {\"entire\": \"true\"}",
                "show fpm_inoutcollect",
                "show fpm_collectlog"));
        // Three collect bills, for PAY1, PAY2 and PAY6. The entire run adds no fourth row, which
        // matches sourcebillid being marked judgeunique.
        assertTrue(out.contains("fpm_inoutcollect: 3 row(s)"), out);
        // payamount fills both expectcashamount and currentplanamount, and paydate fills both
        // expectdate and currentplandate. The constant sets inoutdirection to out, and batchno
        // ends in -1.
        assertTrue(Pattern.compile("\"applyorg\":\"\\$org\",[^\\n]*\"datasource\":\"IntelligentCollect\",\"sourcebill\":\"\\$src\",\"sourcebillnumber\":\"PAY1\",[^\\n]*"
                + "\"batchno\":\"INOUTCOLLECT-\\d+-\\d+-1\",\"inoutdirection\":\"out\",\"expectdate\":\"2026-12-20 00:00:00\",\"currentplandate\":\"2026-12-20 00:00:00\","
                + "\"expectcashamount\":\"300\",\"currentplanamount\":\"300\",[^\\n]*\"contractno\":\"K-1\"").matcher(out).find(), out);
        assertTrue(Pattern.compile("\"sourcebillnumber\":\"PAY2\",[^\\n]*\"batchno\":\"INOUTCOLLECT-\\d+-\\d+-1\",[^\\n]*\"expectcashamount\":\"450\"").matcher(out).find(), out);
        // First run: PAY1, PAY2 and PAY5 give 3 records, 2 of them successful.
        assertTrue(out.contains("\"executedetail\":\"本次采集共产生 3 日志记录，其中成功 2 条，失败 1 条\""), out);
        // Entire run: PAY6 is added, giving 4 records, 3 of them successful.
        assertTrue(out.contains("\"executedetail\":\"本次采集共产生 4 日志记录，其中成功 3 条，失败 1 条\""), out);
        // Incremental run: only PAY6, with 1 success.
        assertTrue(out.contains("\"executedetail\":\"本次采集共产生 1 日志记录，其中成功 1 条，失败 0 条\""), out);
        // split with limit -1 keeps trailing empty parts, so length minus 1 counts the message.
        // PAY5 fails in the first and entire runs, which gives 2.
        assertEquals(2, out.split("单据【PAY5】的记录同步采集失败，原因为【contractno】字段为必录字段但值为空", -1).length - 1, out);
    }
}
