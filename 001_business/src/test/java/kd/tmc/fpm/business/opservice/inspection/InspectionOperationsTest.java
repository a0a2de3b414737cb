/*
 * Builds, per test, a plan system for the current month with a two-row report, three execution
 * records and an enabled amount-consistency config, all numbered by a suffix that keeps each
 * test's records apart. The first test runs the inspection task, reads the resulting log with
 * QueryServiceHelper, then calls the repair operation through OperationServiceHelper and rereads
 * the row amounts. The second drives several config and log operations in one script, checks each
 * validator's refusal in the printed output, and then checks the log a control-trace run leaves.
 */
package kd.tmc.fpm.business.opservice.inspection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * Inspection operations: the amount consistency inspection (execution records against the plan
 * report's amounts) and the repair of what it finds, the control trace inspection, and the
 * validators of the inspection configs and logs.
 */
class InspectionOperationsTest {

    /**
     * A plan system with a period of the current month, a report of that period with two rows
     * (pre-occupied 300 / used 100 and used 50) and execution records pre-occupying 200 and using
     * 100 on the first row and using 50 on the second.
     */
    private static String fixture(String number) {
        // The period runs from the first to the last day of this month, and the records are
        // created at 10:00 on the first, so a CURR_MONTH scope covers them.
        LocalDate first = YearMonth.now().atDay(1);
        // The template's %1$s is left unfilled here because the template is joined into the outer
        // text before the final String.format, which fills it with the suffix like every other
        // %1$s.
        String template = "{\"number\": \"T-%1$s\", \"name\": \"Plan\", \"model\": \"$sys\", \"templateuses\": \"planning\", \"templatetype\": \"FIX\","
                + " \"ismaintable\": true, \"reporttypeentry\": [{\"e_reporttype\": \"$month\"}], \"dimsettingentry\": [{\"dim\": \"$dOrg\", \"type\": \"page\"},"
                + " {\"dim\": \"$dPer\", \"type\": \"col\"}, {\"dim\": \"$dSub\", \"type\": \"row\", \"plantemplatemember\": [\"$s1\", \"$s2\"]},"
                + " {\"dim\": \"$dCur\", \"type\": \"page\", \"plantemplatemember\": [\"$c1\"]}]}";
        // Report row; placeholders are row id, subject variable, lockamt and realamt.
        String row = "{\"id\": %s, \"system\": \"$sys\", \"orgmem\": \"$o1\", \"periodmem\": \"$p1\", \"subjectmem\": \"$%s\", \"currencymem\": \"$c1\","
                + " \"entryreportperiod\": \"$p1\", \"lockamt\": %s, \"realamt\": %s, \"maintable\": true, \"effectflag\": true, \"amountunit\": \"one\"}";
        // Execution record; placeholders are variable, billno, subject variable, planexecuteop,
        // realamt and the id of the matched report row.
        String record = "store $%s fpm_executeplan {\"billno\": \"%s\", \"bodysys\": \"$sys\", \"reportorg\": \"$o1\", \"reportperiod\": \"$p1\", \"subjectmem\": \"$%s\","
                + " \"planexecuteop\": \"%s\", \"realamt\": %s, \"deleteflag\": false, \"matchedreportdataids\": \"%s\", \"createtime\": \"" + first + " 10:00:00\"}";
        // Row ids append 01 and 02 to the suffix, so fixture("7001") gives rows 700101 and 700102;
        // they are written unquoted, so the suffix must be numeric.
        String rowId1 = number + "01";
        String rowId2 = number + "02";
        // The backup reuses the template text with its opening brace dropped, after a templateid
        // key. Against the records, row one has lockamt 300 versus 200 and realamt 100 versus 100,
        // and row two has realamt 50 versus 50.
        return String.format(String.join("\n",
                "store $org bos_org {\"number\": \"ORG-%1$s\", \"name\": \"Group\"}",
                "store $cny bd_currency {\"number\": \"CNY-%1$s\", \"name\": \"Yuan\"}",
                "store $rate bd_exratetable {\"number\": \"R-%1$s\", \"name\": \"Rates\"}",
                "store $month fpm_orgreporttype {\"number\": \"RT-%1$s\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
                "store $sys fpm_bodysysmanage {\"number\": \"SYS-%1$s\", \"name\": \"Plan\", \"org\": \"$org\", \"currency\": \"$cny\", \"ratetype\": \"$rate\","
                        + " \"applyrereportentry\": [{\"rerporttype\": \"$month\", \"rereporttypestatus\": \"enable\"}]}",
                "store $dOrg fpm_dimension {\"number\": \"Org\", \"name\": \"Org\", \"bodysystem\": \"$sys\", \"basedata\": \"Org\"}",
                "store $dPer fpm_dimension {\"number\": \"Period\", \"name\": \"Period\", \"bodysystem\": \"$sys\", \"basedata\": \"Period\"}",
                "store $dSub fpm_dimension {\"number\": \"Subjects\", \"name\": \"Subjects\", \"bodysystem\": \"$sys\", \"basedata\": \"Subjects\"}",
                "store $dCur fpm_dimension {\"number\": \"Currency\", \"name\": \"Currency\", \"bodysystem\": \"$sys\", \"basedata\": \"Currency\"}",
                "store $o1 fpm_member {\"number\": \"O1\", \"name\": \"Org one\", \"bodysystem\": \"$sys\", \"dimension\": \"$dOrg\", \"level\": 1, \"isleaf\": true, \"sumtype\": \"PLUS\"}",
                "store $p1 fpm_member {\"number\": \"P1\", \"name\": \"This month\", \"bodysystem\": \"$sys\", \"dimension\": \"$dPer\", \"level\": 1, \"isleaf\": true,"
                        + " \"periodtype\": \"M\", \"reporttype\": \"$month\", \"startdate\": \"" + first + "\", \"enddate\": \"" + first.plusMonths(1).minusDays(1) + "\"}",
                "store $s1 fpm_member {\"number\": \"S1\", \"name\": \"Sales\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"level\": 1, \"isleaf\": true, \"sumtype\": \"PLUS\"}",
                "store $s2 fpm_member {\"number\": \"S2\", \"name\": \"Costs\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"level\": 1, \"isleaf\": true, \"sumtype\": \"PLUS\"}",
                "store $c1 fpm_member {\"number\": \"CNY\", \"name\": \"Yuan\", \"bodysystem\": \"$sys\", \"dimension\": \"$dCur\", \"level\": 1, \"isleaf\": true}",
                "store $tpl fpm_template " + template,
                "store $bak fpm_template_bak {\"templateid\": \"$tpl\", " + template.substring(1),
                "store $rep fpm_report {\"billno\": \"R-%1$s\", \"bodysys\": \"$sys\", \"template\": \"$tpl\", \"templatebak\": \"$bak\", \"reportorg\": \"$o1\","
                        + " \"reportperiod\": \"$p1\", \"exratetable\": \"$rate\", \"exchangeratedate\": \"" + first + "\", \"billstatus\": \"C\", \"maindimentry\": ["
                        + String.format(row, rowId1, "s1", 300, 100) + ", " + String.format(row, rowId2, "s2", 0, 50) + "],"
                        + " \"detailentry\": [{\"maindimdataid\": " + rowId1 + "}, {\"maindimdataid\": " + rowId2 + "}]}",
                String.format(record, "e1", "E1-" + number, "s1", "C", 200, rowId1),
                String.format(record, "e2", "E2-" + number, "s1", "A", 100, rowId1),
                String.format(record, "e3", "E3-" + number, "s2", "A", 50, rowId2),
                "store $cfg fpm_inspection_config {\"number\": \"IC-%1$s\", \"name\": \"Amounts\", \"bodysys\": \"$sys\", \"inspectiontype\": \"EXEC_CONSISTENCY_INSPECTION\","
                        + " \"inspectionscope\": \"REPORT_INSPECTION\", \"handletype\": \"MANUAL_HANDLE\", \"enable\": \"1\"}"), number);
    }

    /**
     * Queries the report by one main-dimension entry id and returns that entry's lockamt and
     * realamt in a single row.
     */
    private static DynamicObject rowAmounts(long rowId) {
        return QueryServiceHelper.queryOne("fpm_report", "maindimentry.lockamt,maindimentry.realamt",
                new QFilter[]{new QFilter("maindimentry.id", "=", rowId)});
    }

    @Test
    void anInspectionFindsAPreOccupiedAmountThatDoesNotMatchAndTheRepairFixesIt() {
        // Runs the inspection task on $cfg for the current month.
        String out = RunnerSupport.run(fixture("7001") + "\n"
                + "op fpm_inspection_config executeinspectiontask $cfg {\"day_scope\": \"CURR_MONTH\"}");
        assertTrue(out.contains("success ids: $cfg"), out);
        // Looks the log up by its config number, which the suffix makes unique to this test.
        DynamicObject log = QueryServiceHelper.queryOne("fpm_inspection_log",
                "id,execresult,repairresult,entry_consistency_error.e_cons_errorinfo,entry_consistency_error.e_cons_repairresult",
                new QFilter[]{new QFilter("inspection_config.number", "=", "IC-7001")});
        // The run ends in EXCEPTION with the repair still PENDING, since row one's amounts differ.
        assertEquals("EXCEPTION", log.getString("execresult"));
        assertEquals("PENDING", log.getString("repairresult"));
        // only the first row differs: pre-occupied 300 in the plan, 200 by the execution records
        assertEquals("计划表预占额度300.0000；执行记录合计额度200.0000", log.getString("entry_consistency_error.e_cons_errorinfo"));

        // Calls the repair directly with the log id rather than through the script.
        OperationResult repair = OperationServiceHelper.executeOperate("repair_consistency", "fpm_inspection_log",
                new Object[]{log.get("id")}, OperateOption.create());
        // On failure, all error info becomes the assertion message.
        assertTrue(repair.isSuccess(), String.valueOf(repair.getAllErrorInfo()));
        // compareTo ignores scale, so 200.0000 matches 200; the pre-occupied amount of row one
        // drops from 300 to the 200 the records hold.
        assertEquals(0, rowAmounts(700101L).getBigDecimal("maindimentry.lockamt").compareTo(new BigDecimal(200)));
        // Amounts that already matched stay unchanged: 100 used on row one and 50 on row two.
        assertEquals(0, rowAmounts(700101L).getBigDecimal("maindimentry.realamt").compareTo(new BigDecimal(100)));
        assertEquals(0, rowAmounts(700102L).getBigDecimal("maindimentry.realamt").compareTo(new BigDecimal(50)));
        DynamicObject repaired = QueryServiceHelper.queryOne("fpm_inspection_log", "repairresult,entry_consistency_error.e_cons_repairresult",
                new QFilter[]{new QFilter("id", "=", log.get("id"))});
        // Both the log and its error entry now read REPAIRED.
        assertEquals("REPAIRED", repaired.getString("repairresult"));
        assertEquals("REPAIRED", repaired.getString("entry_consistency_error.e_cons_repairresult"));
    }

    @Test
    void configValidatorsRefuseDisabledPresetAndDuplicateConfigsAndTheTraceRunsOnBillInspections() {
        // Adds a disabled config with the same system, type and scope as $cfg, and a system-preset
        // bill-inspection config. Most operations then get one config expected to pass and one
        // expected to fail, followed by two logs that have nothing to repair.
        String out = RunnerSupport.run(fixture("7002") + "\n" + String.join("\n",
                "store $cfgOff fpm_inspection_config {\"number\": \"IC-OFF\", \"name\": \"Off\", \"bodysys\": \"$sys\", \"inspectiontype\": \"EXEC_CONSISTENCY_INSPECTION\","
                        + " \"inspectionscope\": \"REPORT_INSPECTION\", \"enable\": \"0\"}",
                "store $cfgBill fpm_inspection_config {\"number\": \"IC-BILL\", \"name\": \"Bills\", \"bodysys\": \"$sys\", \"inspectiontype\": \"EXEC_RECORD_INSPECTION\","
                        + " \"inspectionscope\": \"BILL_INSPECTION\", \"handletype\": \"MANUAL_HANDLE\", \"enable\": \"1\", \"systempreset\": true}",
                "op fpm_inspection_config execinspection $cfg $cfgOff",
                "op fpm_inspection_config executeinspectiontask $cfgOff {\"day_scope\": \"CURR_MONTH\"}",
                "op fpm_inspection_config inspectcontroltrace $cfg $cfgBill {\"day_scope\": \"CURR_MONTH\"}",
                "op fpm_inspection_config enable $cfgOff",
                "op fpm_inspection_config delete $cfgBill $cfgOff",
                "store $okLog fpm_inspection_log {\"billno\": \"L1\", \"bodysys\": \"$sys\", \"inspectionscope\": \"REPORT_INSPECTION\", \"execresult\": \"SUCCESS\"}",
                "store $doneLog fpm_inspection_log {\"billno\": \"L2\", \"bodysys\": \"$sys\", \"inspectionscope\": \"REPORT_INSPECTION\", \"execresult\": \"EXCEPTION\", \"repairresult\": \"REPAIRED\"}",
                "op fpm_inspection_log repair_consistency $okLog $doneLog"));
        // Executing an inspection refuses the disabled config, and $cfg runs.
        assertTrue(out.contains("ExecuteInspectionValidator: Error $cfgOff: 执行失败，当前配置为禁用状态。\n   success ids: $cfg\n"), out);
        // The inspection task also refuses the disabled config.
        assertTrue(out.contains("ExecuteInspectionTaskValidator: Error $cfgOff: 执行失败，当前配置为禁用状态。"), out);
        // The control trace refuses $cfg, whose scope is report consistency, and runs the
        // bill-inspection config.
        assertTrue(out.contains("InspectControlTraceValidator: Error $cfg: 执行失败，当前配置的巡检范围为：【执行记录与计划表内额度一致】，不支持链路巡检。\n   success ids: $cfgBill\n"), out);
        // Enabling IC-OFF is refused while the enabled $cfg of the same system, type and scope
        // exists; only the message prefix is checked.
        assertTrue(out.contains("InspectionConfigEnableValidator: Error $cfgOff: 编码为【IC-OFF】的配置启用失败"), out);
        // The preset config cannot be deleted, while the disabled one can.
        assertTrue(out.contains("InspectionConfigDeleteValidator: Error $cfgBill: 删除失败，系统预置的巡检配置不允许删除。\n   success ids: $cfgOff\n"), out);
        // A log whose run succeeded has nothing to repair.
        assertTrue(out.contains("InspectionRepairTaskValidator: Error $okLog: 执行修复失败，当前巡检记录数据无异常。"), out);
        // A log already marked REPAIRED is refused as well.
        assertTrue(out.contains("InspectionRepairTaskValidator: Error $doneLog: 执行修复失败，当前巡检记录异常数据已全部修复完成。"), out);
        // the trace inspects the bills of the current month
        DynamicObject traceLog = QueryServiceHelper.queryOne("fpm_inspection_log", "inspectionscope,startdate,enddate,execresult",
                new QFilter[]{new QFilter("inspection_config.number", "=", "IC-BILL")});
        // The trace log is of bill scope, and the CURR_MONTH scope passed to it gives start and
        // end dates on the first and last day of this month.
        assertEquals("BILL_INSPECTION", traceLog.getString("inspectionscope"));
        assertEquals(YearMonth.now().atDay(1).toString(), traceLog.getDate("startdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString());
        assertEquals(YearMonth.now().atEndOfMonth().toString(), traceLog.getDate("enddate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString());
        assertEquals("SUCCESS", traceLog.getString("execresult"));
    }
}
