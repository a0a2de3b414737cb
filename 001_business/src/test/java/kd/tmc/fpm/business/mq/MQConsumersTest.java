/*
 * Drives the queue consumers by feeding messages through the runner's "mq" lines, then checks the
 * outcome each delivery prints (ACK, DISCARD or not acknowledged) along with the tmc_mq_record
 * rows and the plan data shown afterwards. A message holds the id of a tmc_mq_record and a content
 * naming the work to do. The record's business type picks the consumer and its message status
 * decides whether any work happens. Each test passes one whole script to RunnerSupport.run, so a
 * test's records, reports and messages come only from its own script.
 */
package kd.tmc.fpm.business.mq;

import static kd.tmc.fpm.business.RunnerSupport.assertFound;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;
import kd.tmc.fpm.business.task.PlanFixture;

/**
 * The consumers behind FpmMQConsumer, reached through the queues bound in mq-consumers.properties:
 * the record's business type picks the consumer, the record's status says whether to work.
 */
class MQConsumersTest {

    /**
     * Given on every mq line as the message type the JSON body is read into.
     */
    private static final String MESSAGE = "kd.tmc.fpm.business.mq.TMCMQMessage";

    private static String record(String name, String type, String status) {
        return "store $" + name + " tmc_mq_record {\"billno\": \"" + name + "\", \"businesstype\": \"" + type
                + "\", \"msgstatus\": \"" + status + "\", \"businessstatus\": \"todo\"}\n";
    }

    @Test
    void acksADoneRecordUntouchedAndDiscardsAnUnknownType() {
        // Record "done" is already at status fin, so its message is acknowledged without work;
        // record "odd" has a business type no consumer takes, so its message is discarded.
        String out = RunnerSupport.run(record("done", "fpm_sumplan_sum", "fin") + record("odd", "other_type", "send")
                + "mq fpm.sum_plan_sum " + MESSAGE + " {\"mqRecordId\": $done, \"messageContent\": [1]}\n"
                + "mq fpm.sum_offsetamt " + MESSAGE + " {\"mqRecordId\": $odd, \"messageContent\": 1}\n"
                + "show tmc_mq_record");
        assertTrue(out.contains("fpm.sum_plan_sum: ACK\n"), out);
        assertTrue(out.contains("fpm.sum_offsetamt: DISCARD\n"), out);
        // Both records keep their message and business statuses, showing that neither delivery
        // changed them.
        assertFound("\\$done \\{[^\\n]*\"msgstatus\":\"fin\",\"businessstatus\":\"todo\"", out);
        assertFound("\\$odd \\{[^\\n]*\"msgstatus\":\"send\",\"businessstatus\":\"todo\"", out);
    }

    @Test
    void discardsAMessageWhoseRecordIsGone() {
        // No record has id 4242, so the message cannot be tied to a record and is discarded.
        String out = RunnerSupport.run("mq fpm.sum_offsetamt " + MESSAGE + " {\"mqRecordId\": 4242, \"messageContent\": 1}\n");
        assertTrue(out.contains("fpm.sum_offsetamt: DISCARD\n"), out);
    }

    @Test
    void sumsTheSubReportsIntoTheSummaryThenWritesTheOffsetAmounts() {
        // The sub-reports from PlanFixture, the HQ summary report $rs, the summary plan $sp built
        // on it and an inner cancel record on $sp give the summing and offset steps their data.
        String out = RunnerSupport.run(PlanFixture.SYSTEM + PlanFixture.REPORTS + """
                store $rs fpm_report {"billno": "R-HQ", "name": "HQ Jan sum", "billstatus": "A", "planstatus": "A", "bodysys": "$sys", "template": "$tpl", "templatebak": "$sumtpl",
                  "reportorg": "$hq", "reportperiod": "$jan", "periodlist": ["$jan"], "currencyrange": ["$cur"], "exratetable": "$rates", "exchangeratedate": "2024-01-01", "reportplantype": "sumplan", "changestatus": "unchange"}
                store $sp fpm_reportplansum {"billno": "SP-1", "name": "HQ Jan", "billstatus": "A", "planstatus": "A", "bodysys": "$sys", "reportorg": "$hq", "reporttype": "$month",
                  "reportperiod": "$jan", "originalreportids": "$rs", "exratetable": "$rates", "amountunit": "one", "summarytype": "REPORTPLAN", "creator": "$u"}
                store $rule fpm_internalcancelrule {"number": "IR-1", "name": "Inner sales", "bodysys": "$sys"}
                store $icr fpm_innercancelrecord {"billno": "IC-1", "sumplanrecordid": "$sp", "cancelruleid": "$rule", "systemid": "$sys", "orgreporttype": "$month", "orgid": "$hq",
                  "orgreportperiod": "$jan", "cancelperiod": "$jan", "exratetable": "$rates", "amountunit": "one", "creator": "$u", "modifier": "$u",
                  "entryentity": [{"cancelorgid": "$a", "subjectid": "$in", "reportdataid": 7001, "cancelamt": 30},
                                  {"cancelorgid": "$b", "subjectid": "$in", "reportdataid": 7003, "cancelamt": 20},
                                  {"cancelorgid": "$a", "subjectid": "$out", "reportdataid": 7002, "cancelamt": 5}]}
                """
                + record("offset", "sum_offsetamt", "rep") + record("lost", "sum_offsetamt", "send")
                // published as the report generation does: the record is kept, the message delivered when the transaction commits
                + "rpc kd.tmc.fpm.business.mq.TMCMQPublisher sendMsg [{\"appId\": \"fpm\", \"topicName\": \"fpm.sum_plan_sum\", \"businessType\": \"FPM_SUMPLAN_SUM\", \"msgContent\": [$sp]}]\n"
                + "mq fpm.sum_offsetamt " + MESSAGE + " {\"mqRecordId\": $offset, \"messageContent\": $sp}\n"
                // an unknown summary plan: the failure rolls back with the work, the message is left for redelivery
                + "mq fpm.sum_offsetamt " + MESSAGE + " {\"mqRecordId\": $lost, \"messageContent\": 4242}\n"
                + "show tmc_mq_record\nshow fpm_report");
        // The offset message on a known summary plan is acknowledged, while the one naming summary
        // plan 4242 fails and is left unacknowledged.
        assertTrue(out.contains("fpm.sum_offsetamt: ACK\n") && out.contains("fpm.sum_offsetamt: not acknowledged\n"), out);
        // The published message got its own record, finished and succeeded, whose msginfo holds
        // the summary plan id in brackets.
        assertFound("\"businesstype\":\"fpm_sumplan_sum\",\"msgstatus\":\"fin\",\"businessstatus\":\"succ\",\"topicname\":\"fpm.sum_plan_sum\",\"msginfo\":\"\\[\\d+]\"", out);
        assertFound("\\$offset \\{[^\\n]*\"msgstatus\":\"fin\",\"businessstatus\":\"succ\"", out);
        assertFound("\\$lost \\{[^\\n]*\"msgstatus\":\"send\",\"businessstatus\":\"todo\"", out);
        // HQ: S-IN 100 + 70 with offsets 30 + 20, S-OUT 40 with offset 5
        assertFound("\"orgmem\":\"\\$hq\",[^}]*\"subjectmem\":\"\\$in\",[^}]*\"planamt\":\"170\",[^}]*\"offsetamt\":\"50\"", out);
        // HQ's S-OUT row holds 40 with the single offset of 5 taken from the cancel record.
        assertFound("\"orgmem\":\"\\$hq\",[^}]*\"subjectmem\":\"\\$out\",[^}]*\"planamt\":\"40\",[^}]*\"offsetamt\":\"5\"", out);
    }

    @Test
    void generatesThePlanBillsOfAPreparationOnceAndRecordsEachRun() {
        // The period member $now spans the current calendar month: one month after its first day,
        // minus one day, gives its last day (28 to 31).
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String out = RunnerSupport.run(PlanFixture.SYSTEM
                + "store $now fpm_member {\"number\": \"NOW\", \"name\": \"This month\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\","
                + " \"parent\": \"$y\", \"level\": 2, \"isleaf\": true, \"periodtype\": \"M\", \"reporttype\": \"$month\","
                + " \"startdate\": \"" + first + "\", \"enddate\": \"" + first.plusMonths(1).minusDays(1) + "\"}\n"
                + "store $prep fpm_reportpreparation {\"number\": \"P1\", \"name\": \"Monthly\", \"bodysysmanage\": \"$sys\", \"orgreporttype\": \"$month\","
                + " \"declarestartdate\": \"PERIOD_START_BEFORE\", \"declaredays\": 3, \"stopreportdate\": \"PERIOD_END_BEFORE\", \"stopreportdays\": 1,"
                + " \"defaultstopreptime\": 64800, \"convexratetable\": \"$rates\", \"convexratedate\": \"PERIOD_STARTDAY_CUR\"}\n"
                // a summary template for the summary node HQ, and the metrics a summary plan adds
                + "store $mrep fpm_member {\"number\": \"REPAMT\", \"name\": \"上报额度\", \"bodysystem\": \"$sys\", \"dimension\": \"$dmet\", \"dimtype\": \"Metric\", \"level\": 1, \"isleaf\": true, \"preset\": true, \"metricpresettype\": \"REPORTPLANAMT\"}\n"
                + "store $morig fpm_member {\"number\": \"ORIGAMT\", \"name\": \"核定额度\", \"bodysystem\": \"$sys\", \"dimension\": \"$dmet\", \"dimtype\": \"Metric\", \"level\": 1, \"isleaf\": true, \"preset\": true, \"metricpresettype\": \"ORIGINALPLANAMT\"}\n"
                + "store $stpl fpm_template {\"number\": \"T1S\", \"name\": \"Main sum\", \"model\": \"$sys\", \"templatetype\": \"FIX\", \"templateuses\": \"summary\","
                + " \"ismaintable\": true, \"amountunit\": \"one\", \"releasestatus\": true, \"reporttype\": [\"$month\"], \"user\": [\"$hq\"], \"currencymember\": [\"$cur\"],"
                + " \"dimsettingentry\": [{\"dim\": \"$dorg\", \"type\": \"page\", \"sequence\": 1, \"dimmemberscope\": \"DirectSubLevel\"},"
                + " {\"dim\": \"$dcur\", \"type\": \"page\", \"sequence\": 2, \"plantemplatemember\": [\"$cur\"]}, {\"dim\": \"$dper\", \"type\": \"col\", \"sequence\": 3},"
                + " {\"dim\": \"$dsub\", \"type\": \"row\", \"sequence\": 4, \"plantemplatemember\": [\"$in\", \"$out\"]}],"
                + " \"subjecttentry\": [{\"subject\": \"$in\", \"reportways\": \"0\", \"isleaf\": true}, {\"subject\": \"$out\", \"reportways\": \"0\", \"isleaf\": true}],"
                + " \"metricentry\": [{\"newmetrictype\": \"$mplan\", \"preset\": true}]}\n"
                + record("gen1", "gen_report", "send") + record("gen2", "gen_report", "send") + record("gen3", "gen_report", "send")
                + "mq fpm.sum_plan_sum " + MESSAGE + " {\"mqRecordId\": $gen1, \"messageContent\": $prep}\n"
                + "mq fpm.sum_plan_sum " + MESSAGE + " {\"mqRecordId\": $gen2, \"messageContent\": $prep}\n"
                + "mq fpm.sum_plan_sum " + MESSAGE + " {\"mqRecordId\": $gen3, \"messageContent\": 4242}\n"
                + "show tmc_mq_record\nshow fpm_reportpreparation\nshow fpm_report\nshow fpm_reportplansum");
        // With limit -1, split returns one piece more than there are matches, so 5 pieces means
        // exactly four printed rows with report period $now, and the second run on $prep adds no
        // further bill.
        assertTrue(out.split("\"reportperiod\":\"\\$now\"", -1).length == 5, out);
        assertFound("\"template\":\"\\$tpl\",[^\\n]*\"reportorg\":\"\\$a\",\"reportperiod\":\"\\$now\"", out);
        assertFound("\"template\":\"\\$tpl\",[^\\n]*\"reportorg\":\"\\$b\",\"reportperiod\":\"\\$now\"", out);
        // the summary plan of HQ (its report and its record), summed by ReportSummaryConsumer
        assertFound("\"template\":\"\\$stpl\",[^\\n]*\"reportorg\":\"\\$hq\",[^\\n]*\"reportperiod\":\"\\$now\"", out);
        // Captures the printed row id of HQ's summary plan for this period, which the summing
        // record must carry in its msginfo.
        Matcher sumPlan = Pattern.compile("(\\d+) \\{[^\\n]*\"reportorg\":\"\\$hq\",\"reporttype\":\"\\$month\",\"reportperiod\":\"\\$now\"").matcher(out);
        assertTrue(sumPlan.find(), out);
        assertFound("\"businesstype\":\"fpm_sumplan_sum\",\"msgstatus\":\"fin\",\"businessstatus\":\"succ\",\"topicname\":\"fpm.sum_plan_sum\",\"msginfo\":\"\\[" + sumPlan.group(1) + "]\"", out);
        // The first run records three generated bills; the second run on the same preparation is
        // recorded as a failure because every template already has its bill.
        assertFound("\"execresultdetail\":\"本次生成资金计划单据3条\"", out);
        assertFound("\"execresult\":\"failure\",\"execresultdetail\":\"所有模板已生成对应的计划单据，不再重复生成\"", out);
        // an unknown preparation: marked failed (ERR) with the error, and acknowledged
        assertFound("\\$gen3 \\{[^\\n]*\"msgstatus\":\"err\",\"businessstatus\":\"fail\",[^\\n]*\"errormsg\":\"\\[", out);
        // Four pieces means exactly three fpm.sum_plan_sum deliveries printed ACK.
        assertTrue(out.split("fpm.sum_plan_sum: ACK\n", -1).length == 4, out);
    }
}
