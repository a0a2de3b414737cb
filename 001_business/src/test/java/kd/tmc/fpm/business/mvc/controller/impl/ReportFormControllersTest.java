package kd.tmc.fpm.business.mvc.controller.impl;

import static kd.tmc.fpm.business.SheetPlanFixture.SYSTEM;
import static kd.tmc.fpm.business.SheetPlanFixture.job;
import static kd.tmc.fpm.business.SheetPlanFixture.report;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;
import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportRuleCheckDTO;
import kd.tmc.fpm.business.mvc.view.IEvaluateView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;

/**
 * The form controllers without a spreadsheet: linked execution records of a cell, the evaluation of
 * summary plan amounts, the inspection started from the form and the report data verification.
 * Where a form hands the same object to two calls (the verify DTO) or reads what its view was given,
 * the controller is driven with a recording view in place of the runner's plain view.
 */
class ReportFormControllersTest {

    private static final String CTRL = "mvc kd.tmc.fpm.business.mvc.controller.impl.";

    /** Plans of A (in 100 of which 30 executed, out 40) and B (in 70), and HQ's summary plan over them (in 170, out 40). */
    private static String plans(int base) {
        int sumIn = base + 11;
        int sumOut = base + 12;
        return String.join("\n",
                report("$ra", "$a", "C", "C", "reportplan", base + 1, "$in", 100, 30, base + 2, "$out", 40, 0),
                report("$rb", "$b", "C", "C", "reportplan", base + 3, "$in", 70, 0),
                report("$rs", "$hq", "A", "A", "sumplan", sumIn, "$in", 170, 0, sumOut, "$out", 40, 0).replace("]}", "], \"sourceidentry\": ["
                        + String.format("{\"rdi_reportdataid\": %1$s, \"sourcedocid\": %2$s}, {\"rdi_reportdataid\": %1$s, \"sourcedocid\": %3$s}, ", sumIn, base + 1, base + 3)
                        + String.format("{\"rdi_reportdataid\": %s, \"sourcedocid\": %s}]}", sumOut, base + 2)),
                "store $cfg fpm_summaryconfig {\"number\": \"SC\", \"name\": \"Sum\", \"bodysys\": \"$sys\", \"sumreporttype\": [\"$month\"], \"enable\": \"1\","
                        + " \"treeentryentity\": [{\"sum_reportorg\": \"$hq\", \"sum_issumaudit\": true}, {\"sum_reportorg\": \"$a\"}, {\"sum_reportorg\": \"$b\"}]}",
                "store $sp fpm_reportplansum {\"billno\": \"SP-" + base + "\", \"name\": \"SP\", \"billstatus\": \"A\", \"planstatus\": \"A\", \"bodysys\": \"$sys\","
                        + " \"reportorg\": \"$hq\", \"reporttype\": \"$month\", \"reportperiod\": \"$jan\", \"originalreportids\": \"$rs\", \"exratetable\": \"$rates\","
                        + " \"exchangeratedate\": \"2024-01-01\", \"amountunit\": \"one\", \"summarytype\": \"REPORTPLAN\", \"creator\": \"$u\"}");
    }

    /** A view of the given form interface that records the calls made on it ({name, args}). */
    private static <V> V recordingView(Class<V> type, List<Object[]> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(new Object[]{method.getName(), args});
            return "getPageId".equals(method.getName()) ? "java-" + type.getSimpleName() : null;
        }));
    }

    private static Object arg(List<Object[]> calls, String method) {
        return calls.stream().filter(c -> method.equals(c[0])).map(c -> ((Object[]) c[1])[0]).findFirst().orElse(null);
    }

    private static DynamicObject head(String entity, String fields, String billNo) {
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{new QFilter("billno", "=", billNo)});
    }

    @Test
    void linkedExecutionRecordsShowTheCellAndTheRowsItSumsAndNeedACellWithData() {
        String out = RunnerSupport.run(SYSTEM + plans(2100) + "\n" + String.join("\n",
                CTRL + "ReportLinkExecRecordManageController loadLimitRecords [{\"systemId\": \"$sys\", \"reportId\": \"$rs\", \"reportDataId\": 2111}]",
                CTRL + "ReportLinkExecRecordManageController loadLimitRecords [{\"systemId\": \"$sys\", \"reportId\": \"$rs\"}]"));
        String records = job(out, 1, "loadLimitRecords");
        // the summary cell, then its sources: A's row (30 executed) and B's row
        assertTrue(records.matches("(?s).*\"availableAmt\":170\\.0+,.*\"reportDataId\":2111,.*\"actAmt\":30\\.0+,\"amountUnit\":\"ONE\",\"availableAmt\":70\\.0+,"
                + ".*\"planAmt\":100\\.0+,\"reportDataId\":2101,.*\"planAmt\":70\\.0+,\"reportDataId\":2103,.*"), records);
        assertTrue(job(out, 2, "loadLimitRecords").contains("view.showErrMessage([\"请选择有编制数据的单元格进行联查。\"])"), out);
    }

    @Test
    void evaluationLoadsTheSummaryCellsAndTheSubordinatePlansBehindThem() {
        String out = RunnerSupport.run(SYSTEM + plans(2200) + "\n" + String.join("\n",
                CTRL + "EvaluateAmtControllerImpl loadWaitApprovedAmountAmtInfo [{\"sumRecordId\": \"$sp\", \"reportDataIdStr\": \"2211\", \"currencyId\": \"$cur\","
                        + " \"allSubOrgId\": [\"$a\", \"$b\"]}]",
                CTRL + "EvaluateAmtControllerImpl load [{\"sumRecordId\": \"$sp\", \"reportDataIdList\": []}]"));
        // one row per subordinate plan summed into the cell: A's 100 and B's 70
        String sub = job(out, 1, "loadWaitApprovedAmountAmtInfo");
        assertEquals(Arrays.asList("100", "70"), Arrays.stream(sub.split("\"reportData\":\\{")).skip(1)
                .map(row -> row.replaceAll("(?s).*?\"planAmt\":([\\d.]+).*", "$1").replaceAll("\\.?0+$", "")).collect(Collectors.toList()), sub);
        assertTrue(job(out, 1, "EvaluateAmtControllerImpl load").contains("view.showErrMessage([\"金额核定记录不存在或选中的单元格没有对应的汇总编制数据\"])"), out);

        List<Object[]> calls = new ArrayList<>();
        EvalLoadParamDTO param = new EvalLoadParamDTO();
        param.setSumRecordId(head("fpm_reportplansum", "id", "SP-2200").getLong("id"));
        param.setReportDataIdList(Arrays.asList("2211", "2212"));
        new EvaluateAmtControllerImpl(recordingView(IEvaluateView.class, calls)).load(param);
        ApprovedAmountRecordMore loaded = (ApprovedAmountRecordMore) arg(calls, "initialize");
        // a new record: each cell starts with its summed plan amount
        assertEquals("2211=170, 2212=40", loaded.getRecord().getAmountAmtInfoList().stream()
                .map(info -> info.getReportDataId() + "=" + info.getApprovedAmt().stripTrailingZeros().toPlainString()).collect(Collectors.joining(", ")));
        assertEquals(2, loaded.getAllSubOrgIds().size());
        assertFalse(loaded.isEnable());
    }

    @Test
    void inspectionFromTheFormFindsTheRowsThatDifferAndRepairsThemAndRefusesAnUnknownConfig() {
        LocalDate first = YearMonth.now().atDay(1);
        String row = "{\"id\": %s, \"system\": \"$sys\", \"orgmem\": \"$a\", \"periodmem\": \"$p1\", \"subjectmem\": \"%s\", \"currencymem\": \"$cur\","
                + " \"entryreportperiod\": \"$p1\", \"lockamt\": %s, \"realamt\": %s, \"maintable\": true, \"effectflag\": true, \"amountunit\": \"one\"}";
        String record = "store $%s fpm_executeplan {\"billno\": \"%1$s\", \"bodysys\": \"$sys\", \"reportorg\": \"$a\", \"reportperiod\": \"$p1\", \"subjectmem\": \"%s\","
                + " \"planexecuteop\": \"%s\", \"realamt\": %s, \"deleteflag\": false, \"matchedreportdataids\": \"%s\", \"createtime\": \"" + first + " 10:00:00\"}";
        String out = RunnerSupport.run(SYSTEM + String.join("\n",
                "store $p1 fpm_member {\"number\": \"P-NOW\", \"name\": \"This month\", \"bodysystem\": \"$sys\", \"dimension\": \"$dper\", \"dimtype\": \"Period\", \"parent\": \"$y\","
                        + " \"level\": 2, \"isleaf\": true, \"periodtype\": \"M\", \"reporttype\": \"$month\", \"startdate\": \"" + first + "\", \"enddate\": \"" + YearMonth.now().atEndOfMonth() + "\"}",
                "store $rep fpm_report {\"billno\": \"R-NOW\", \"bodysys\": \"$sys\", \"template\": \"$tpl\", \"templatebak\": \"$bak\", \"reportorg\": \"$a\", \"reportperiod\": \"$p1\","
                        + " \"exratetable\": \"$rates\", \"exchangeratedate\": \"" + first + "\", \"billstatus\": \"C\", \"maindimentry\": [" + String.format(row, 2301, "$in", 300, 100)
                        + ", " + String.format(row, 2302, "$out", 0, 80) + "], \"detailentry\": [{\"maindimdataid\": 2301}, {\"maindimdataid\": 2302}]}",
                // pre-occupied 200 and used 100 on the first row, used 50 on the second
                String.format(record, "e1", "$in", "C", 200, 2301), String.format(record, "e2", "$in", "A", 100, 2301), String.format(record, "e3", "$out", "A", 50, 2302),
                "store $ic fpm_inspection_config {\"number\": \"IC-1\", \"name\": \"Amounts\", \"bodysys\": \"$sys\", \"inspectiontype\": \"EXEC_CONSISTENCY_INSPECTION\","
                        + " \"inspectionscope\": \"REPORT_INSPECTION\", \"handletype\": \"MANUAL_HANDLE\", \"enable\": \"1\"}",
                CTRL + "InspectionController execute [{\"inspectionConfigId\": \"$ic\", \"execType\": \"BY_PERIOD\", \"periodScope\": [\"$p1\"]}]",
                CTRL + "InspectionController execute [{\"inspectionConfigId\": 42, \"execType\": \"BY_PERIOD\", \"periodScope\": [\"$p1\"]}]"));
        assertTrue(job(out, 2, "InspectionController execute").contains("exception: KDBizException: 数据不存在或已被删除：fpm_inspection_config 42"), out);
        DynamicObject log = QueryServiceHelper.queryOne("fpm_inspection_log", "id,execresult,inspection_config",
                new QFilter[]{new QFilter("inspection_config.number", "=", "IC-1")});
        assertEquals("EXCEPTION", log.getString("execresult"));
        assertEquals(Arrays.asList("计划表实占额度80.0000；执行记录合计额度50.0000", "计划表预占额度300.0000；执行记录合计额度200.0000"), errors(log.getLong("id")));

        RunnerSupport.run(String.format(CTRL + "InspectionController repair [{\"inspectionLogId\": %s, \"inspectionConfigId\": %s, \"inspectionScope\": \"REPORT_INSPECTION\","
                + " \"inspectionType\": \"EXEC_CONSISTENCY_INSPECTION\", \"periodScope\": [%s]}]", log.get("id"), log.get("inspection_config"),
                QueryServiceHelper.queryOne("fpm_member", "id", new QFilter[]{new QFilter("number", "=", "P-NOW")}).get("id")));
        DynamicObject repaired = QueryServiceHelper.queryOne("fpm_report", "maindimentry.lockamt,maindimentry.realamt",
                new QFilter[]{new QFilter("maindimentry.id", "=", 2301L)});
        assertEquals("200/100", repaired.getBigDecimal("maindimentry.lockamt").stripTrailingZeros().toPlainString() + "/"
                + repaired.getBigDecimal("maindimentry.realamt").stripTrailingZeros().toPlainString());
        assertEquals("REPAIRED", QueryServiceHelper.queryOne("fpm_inspection_log", "repairresult", new QFilter[]{new QFilter("id", "=", log.get("id"))})
                .getString("repairresult"));
    }

    private static List<String> errors(long logId) {
        return QueryServiceHelper.query("fpm_inspection_log", "entry_consistency_error.e_cons_errorinfo", new QFilter[]{new QFilter("id", "=", logId)})
                .stream().map(o -> o.getString("entry_consistency_error.e_cons_errorinfo")).sorted().collect(Collectors.toList());
    }

    @Test
    void verificationLoadsTheRulesOfTheOrgAndCancelsTheSubmitWhenOneFails() {
        String rule = "store $%s fpm_reportcheckrule {\"number\": \"%1$s\", \"name\": \"%s\", \"bodysysmanage\": \"$sys\", \"checktype\": \"IN_TABLE\", \"reporttype\": [\"$month\"],"
                + " \"checkeffect\": \"WARN\", \"dataverifyrel\": \"%s\", \"expression\": \"S-OUT %3$s S-IN\", \"enable\": \"1\", \"valueformulavalue_tag\": \"fplantamt\","
                + " \"valuedformulavalue_tag\": \"fplantamt\", \"entryentity\": [{\"dimension\": \"$dorg\", \"mulmembers\": [%s]}],"
                + " \"checkdimensionvalue_tag\": \"[{\\\"dimensionId\\\": $dsub, \\\"dimsionEnums\\\": \\\"SUBJECTS\\\", \\\"memberParams\\\": [{\\\"dimensionMemberId\\\": $out}]}]\","
                + " \"checkeddimensionvalue_tag\": \"[{\\\"dimensionId\\\": $dsub, \\\"dimsionEnums\\\": \\\"SUBJECTS\\\", \\\"memberParams\\\": [{\\\"dimensionMemberId\\\": $in}]}]\"}";
        String check = CTRL + "ReportVerifyControllerImpl loadRule [{\"orgId\": \"%s\", \"orgName\": \"%s\", \"reportPeriodId\": \"$jan\", \"reportId\": \"%s\","
                + " \"reportTypeId\": \"$month\", \"dataSourceType\": \"REPORT\"}, {\"operateKey\": \"submit\"}]";
        String out = RunnerSupport.run(SYSTEM + plans(2400) + "\n" + String.join("\n",
                String.format(rule, "V1", "支出不超收入", "<=", "\"$a\", \"$b\""),
                String.format(rule, "V2", "支出不少于收入", ">=", "\"$a\""),
                "view page rv1",
                String.format(check, "$a", "Sub A", "$ra"),
                String.format(check, "$hq", "HQ", "$rs")));
        assertTrue(job(out, 1, "loadRule").contains("   returned: true"), out);
        assertTrue(job(out, 2, "loadRule").contains("   returned: false\n   view.showWarnMessage(\"【HQ公司】当前未有可用的编报校验规则，请先维护。\")"), out);

        // the form hands the DTO loadRule filled to ruleCheck
        for (String billNo : new String[]{"RA", "RB"}) {
            DynamicObject rep = head("fpm_report", "id,reportorg,reportperiod,reportperiod.reporttype", billNo);
            ReportRuleCheckDTO dto = new ReportRuleCheckDTO();
            dto.setReportId(rep.getLong("id"));
            dto.setOrgId(rep.getLong("reportorg"));
            dto.setOrgName(billNo);
            dto.setReportPeriodId(rep.getLong("reportperiod"));
            dto.setReportTypeId(rep.getLong("reportperiod.reporttype"));
            dto.setDataSourceType(ReportDataSourceType.REPORT);
            BeforeDoOperationEventArgs submit = new BeforeDoOperationEventArgs("submit");
            List<Object[]> calls = new ArrayList<>();
            ReportVerifyControllerImpl controller = new ReportVerifyControllerImpl(recordingView(IReportVerifyView.class, calls));
            assertTrue(controller.loadRule(dto, submit));
            controller.ruleCheck(dto, submit);
            if ("RA".equals(billNo)) {
                // A's outflow 40 is not >= its inflow 100; V1 (40 <= 100) passes
                Map<?, ?> dialog = (Map<?, ?>) arg(calls, "showVerifyResultDialog");
                assertTrue(String.valueOf(dialog.get("dataVerifyResult")).matches("(?s).*校验规则【支出不少于收入】未通过：S-OUT >= S-IN，校验数40\\.0*，被校验数100\\.0*，.*"), String.valueOf(dialog));
                assertFalse(String.valueOf(dialog.get("dataVerifyResult")).contains("支出不超收入"), String.valueOf(dialog));
                assertTrue(submit.isCancel());
            } else {
                // V2 is A's only; B's outflow 0 <= inflow 70
                assertEquals("编报数据校验检查全部通过。", arg(calls, "showSuccessMessage"));
                assertFalse(submit.isCancel());
            }
        }
    }
}
