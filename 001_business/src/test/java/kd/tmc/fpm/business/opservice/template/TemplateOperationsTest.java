/*
 * Runs template scripts against one plan system and checks validator messages and saved rows in
 * the printed runner output. Each test stores templates of the system through template() and then
 * runs operations such as release, cancel release, save, delete, enable, disable or account
 * property confirm. A refused record prints "<Validator>: Error $ref: message", and records that
 * pass are printed after "success ids:". Every assertion passes out as its failure message, so a
 * failing check shows the whole run.
 */
package kd.tmc.fpm.business.opservice.template;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Template operations: save of analysis templates (layout built from the dimension settings), release
 * and its checks, cancel release, delete (a main template losing its sub template), enable and disable
 * checks, and the account property confirm check.
 */
class TemplateOperationsTest {

    /** A plan system with org, period, subject and currency dimensions and one member each (two orgs). */
    private static final String SYSTEM = String.join("\n",
            "store $org bos_org {\"number\": \"ORG-1\", \"name\": \"Group\"}",
            "store $cny bd_currency {\"number\": \"CNY\", \"name\": \"Yuan\"}",
            "store $rate bd_exratetable {\"number\": \"R1\", \"name\": \"Rates\"}",
            "store $month fpm_orgreporttype {\"number\": \"RT-M\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
            "store $sys fpm_bodysysmanage {\"number\": \"SYS1\", \"name\": \"Plan\", \"org\": \"$org\", \"currency\": \"$cny\", \"ratetype\": \"$rate\","
                    + " \"applyrereportentry\": [{\"rerporttype\": \"$month\", \"rereporttypestatus\": \"enable\"}]}",
            "store $dOrg fpm_dimension {\"number\": \"Org\", \"name\": \"Org\", \"bodysystem\": \"$sys\", \"basedata\": \"Org\"}",
            "store $dPer fpm_dimension {\"number\": \"Period\", \"name\": \"Period\", \"bodysystem\": \"$sys\", \"basedata\": \"Period\"}",
            "store $dSub fpm_dimension {\"number\": \"Subjects\", \"name\": \"Subjects\", \"bodysystem\": \"$sys\", \"basedata\": \"Subjects\"}",
            "store $dCur fpm_dimension {\"number\": \"Currency\", \"name\": \"Currency\", \"bodysystem\": \"$sys\", \"basedata\": \"Currency\"}",
            "store $o1 fpm_member {\"number\": \"O1\", \"name\": \"Org one\", \"bodysystem\": \"$sys\", \"dimension\": \"$dOrg\", \"level\": 1, \"isleaf\": true}",
            "store $o2 fpm_member {\"number\": \"O2\", \"name\": \"Org two\", \"bodysystem\": \"$sys\", \"dimension\": \"$dOrg\", \"level\": 1, \"isleaf\": true}",
            "store $p1 fpm_member {\"number\": \"2024M01\", \"name\": \"Jan\", \"bodysystem\": \"$sys\", \"dimension\": \"$dPer\", \"periodtype\": \"M\", \"reporttype\": \"$month\"}",
            "store $s1 fpm_member {\"number\": \"S1\", \"name\": \"Sales\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"ways\": \"0\", \"flow\": \"O\"}",
            "store $c1 fpm_member {\"number\": \"CNY\", \"name\": \"Yuan\", \"bodysystem\": \"$sys\", \"dimension\": \"$dCur\"}");

    /**
     * fields is inserted raw after "model", so it must be comma-separated JSON members with no
     * trailing comma. number doubles as the template name.
     */
    private static String template(String name, String number, String fields) {
        return "store $" + name + " fpm_template {\"number\": \"" + number + "\", \"name\": \"" + number + "\", \"model\": \"$sys\", " + fields + "}";
    }

    @Test
    void releaseChecksAPlanningTemplateThenCancelReleaseTakesItBack() {
        // Both templates go into the first release: ok passes and bad is refused. Releasing ok
        // again is then refused because it is already released, and cancel release takes it back.
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                template("ok", "PLAN-OK", "\"templateuses\": \"planning\", \"templatetype\": \"FIX\", \"ismaintable\": true,"
                        + " \"reporttypeentry\": [{\"e_reporttype\": \"$month\"}],"
                        + " \"dimsettingentry\": [{\"dim\": \"$dOrg\", \"type\": \"page\"}, {\"dim\": \"$dPer\", \"type\": \"col\"},"
                        + " {\"dim\": \"$dSub\", \"type\": \"row\", \"plantemplatemember\": [\"$s1\"]}, {\"dim\": \"$dCur\", \"type\": \"page\", \"plantemplatemember\": [\"$c1\"]}],"
                        + " \"subjecttentry\": [{\"subject\": \"$s1\", \"reportways\": \"0\", \"isleaf\": true}]"),
                // no currency dimension, no report type
                template("bad", "PLAN-BAD", "\"templateuses\": \"planning\", \"templatetype\": \"FIX\", \"ismaintable\": true,"
                        + " \"dimsettingentry\": [{\"dim\": \"$dOrg\", \"type\": \"page\"}, {\"dim\": \"$dPer\", \"type\": \"col\"},"
                        + " {\"dim\": \"$dSub\", \"type\": \"row\", \"plantemplatemember\": [\"$s1\"]}],"
                        + " \"subjecttentry\": [{\"subject\": \"$s1\", \"reportways\": \"0\", \"isleaf\": true}]"),
                "op fpm_template releaseop $ok $bad",
                "op fpm_template releaseop $ok",
                "op fpm_template cancelrelease $ok"));
        // Both faults of PLAN-BAD, the missing Currency dimension and the missing report type,
        // come in one message joined by a semicolon.
        assertTrue(out.contains("TemplateReleaseValidator: Error $bad: 模板【PLAN-BAD】缺少维度：Currency。;模板【PLAN-BAD】未设置编报类型。"), out);
        // After release, the printed ok record has releasestatus true.
        assertTrue(out.contains("success ids: $ok\n   $ok now: {\"id\":") && out.contains("\"releasestatus\":true"), out);
        assertTrue(out.contains("TemplateReleaseValidator: Error $ok: 已发布的模板不能再发布。"), out);
        // Only the output after the cancel command is checked, so the releasestatus true printed
        // earlier does not count.
        String cancelled = out.substring(out.indexOf("op fpm_template cancelrelease"));
        assertTrue(cancelled.contains("success ids: $ok") && !cancelled.contains("\"releasestatus\":true"), cancelled);
    }

    @Test
    void analysisTemplatesGetTheirLayoutOnSaveAndAreCheckedAgainstTheSummaryTemplatesUsingThem() {
        // an is saved to build its layout, then three templates are released. All three are listed
        // in SUM1's statanalysistemplate, and the delete and disable checks depend on that link.
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                template("an", "AN1", "\"templateuses\": \"analysis\", \"dimsettingentry\": ["
                        + "{\"dimbd\": \"$dOrg\", \"type\": \"row\", \"level\": 1, \"isopen\": true, \"plantemplatemember\": [\"$o1\", \"$o2\"]},"
                        + " {\"dimbd\": \"$dSub\", \"type\": \"col\", \"level\": 2, \"ishide\": true, \"plantemplatemember\": [\"$s1\"]},"
                        + " {\"dimbd\": \"$dCur\", \"type\": \"page\", \"isdetaildim\": true}]"),
                template("st", "ST1", "\"templateuses\": \"statistic\""),
                template("anOff", "AN2", "\"templateuses\": \"analysis\", \"enable\": \"0\""),
                template("sum", "SUM1", "\"templateuses\": \"summary\", \"ismaintable\": true, \"statanalysistemplate\": [\"$an\", \"$st\", \"$anOff\"]"),
                "op fpm_template save $an",
                "op fpm_template releaseop $an $st $anOff",
                "op fpm_template delete $anOff",
                "op fpm_template disable $an"));
        // Saving the analysis template filled layoutentry from its dimension settings.
        assertTrue(out.contains("\"layoutentry\":[{\"id\":"), out);
        // Each setting maps to a layout row: dimbd to layoutdim, type to dimtype, level to
        // dimlevel, isopen to isexpandmem and plantemplatemember to expandmember.
        assertTrue(out.contains("\"layoutdim\":\"$dOrg\",\"dimtype\":\"row\",\"dimlevel\":1,\"isexpandmem\":true,\"expandmember\":[\"$o1\",\"$o2\"]},"), out);
        // ishide becomes dimhide. The list closes after the subject row, so the currency page
        // dimension marked isdetaildim gets no layout row.
        assertTrue(out.contains("\"layoutdim\":\"$dSub\",\"dimtype\":\"col\",\"dimlevel\":2,\"expandmember\":[\"$s1\"],\"dimhide\":true}]"), out);
        // The statistic template ST1 is refused because SUM1 refers to it, yet the analysis
        // template AN1, also referred to, is released.
        assertTrue(out.contains("AnalysisTemplateReleaseValidator: Error $st: 发布失败，由于当前模板【ST1】与汇总编制模板【SUM1】存在关联引用关系"), out);
        assertTrue(out.contains("AnalysisTemplateReleaseValidator: Error $anOff: 禁用的模板不能发布。"), out);
        // Of the three released, only an succeeds.
        assertTrue(out.contains("success ids: $an\n"), out);
        // Deleting AN2 is refused while SUM1 still refers to it.
        assertTrue(out.contains("TemplateInfoDeleteValidator: Error $anOff: 删除失败，请先解除当前模板【AN2】与汇总编制模板【SUM1】的关联引用关系后再操作。"), out);
        // AN1 cannot be disabled while the enabled main template SUM1 refers to it.
        assertTrue(out.contains("TemplateInfoDisableValidator: Error $an: 禁用失败，模板【AN1（AN1）】已被“可用”状态下的主表模板【SUM1(SUM1)】关联引用"), out);
    }

    @Test
    void deletingASubTemplateTurnsItsSubjectsInTheMainTemplateBackToManualInput() {
        // MAIN1 counts two sub templates: S1 is filled from SUB1 and the CNY member from SUB2,
        // both with reportways 3.
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                template("sub", "SUB1", "\"templateuses\": \"planning\", \"ismaintable\": false"),
                template("sub2", "SUB2", "\"templateuses\": \"planning\", \"ismaintable\": false"),
                template("main", "MAIN1", "\"templateuses\": \"planning\", \"ismaintable\": true, \"subtemplatecount\": 2, \"subjecttentry\": ["
                        + "{\"subject\": \"$s1\", \"reportways\": \"3\", \"subtemplate\": \"$sub\"}, {\"subject\": \"$c1\", \"reportways\": \"3\", \"subtemplate\": \"$sub2\"}]"),
                "op fpm_template disable $sub",
                "op fpm_template delete $sub",
                "show fpm_template"));
        // A sub template tied to a main template cannot be disabled, but the delete that follows
        // still runs.
        assertTrue(out.contains("TemplateInfoDisableValidator: Error $sub: 禁用失败，请先解除当前模板与MAIN1模板的主子表关联关系后再操作。"), out);
        // Deleting SUB1 lowers subtemplatecount to 1 and sets S1 to reportways 0 with no sub
        // template, while the SUB2 row is unchanged.
        assertTrue(out.contains("\"subtemplatecount\":1,") && out.contains("\"subjecttentry\":[{\"id\":")
                && out.contains("\"subject\":\"$s1\",\"reportways\":\"0\"},{") && out.contains("\"subject\":\"$c1\",\"reportways\":\"3\",\"subtemplate\":\"$sub2\"}]"), out);
    }

    @Test
    void enableAndDisableRefuseTemplatesTiedToDisabledOrBusyTemplates() {
        // The shared fields give U1, U2 and U3 the same report type, subject and currency, so only
        // their user lists set them apart.
        String unique = "\"templateuses\": \"planning\", \"ismaintable\": true, \"reporttype\": [\"$month\"], \"subjectmember\": [\"$s1\"], \"currencymember\": [\"$c1\"], ";
        // U1 is enabled with org O1. U2 shares O1 with it and clashes, while U3 uses only O2. The
        // report stored between the two operations makes U1 busy before the disable.
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                template("stOff", "ST9", "\"templateuses\": \"statistic\", \"enable\": \"0\""),
                template("subOff", "SUB9", "\"templateuses\": \"planning\", \"ismaintable\": false, \"enable\": \"0\""),
                template("withSub", "MAIN9", "\"templateuses\": \"planning\", \"ismaintable\": true, \"enable\": \"0\","
                        + " \"subjecttentry\": [{\"subject\": \"$s1\", \"reportways\": \"3\", \"subtemplate\": \"$subOff\"}]"),
                template("withStat", "SUM9", "\"templateuses\": \"summary\", \"ismaintable\": true, \"enable\": \"0\", \"statanalysistemplate\": [\"$stOff\"]"),
                template("u1", "U1", unique + "\"enable\": \"1\", \"user\": [\"$o1\"]"),
                template("u2", "U2", unique + "\"enable\": \"0\", \"user\": [\"$o1\", \"$o2\"]"),
                template("u3", "U3", unique + "\"enable\": \"0\", \"user\": [\"$o2\"]"),
                "op fpm_template enable $withSub $withStat $u2 $u3",
                // a submitted report of U1's report type in period Jan
                "store $rep fpm_report {\"billno\": \"R1\", \"bodysys\": \"$sys\", \"template\": \"$u1\", \"reportperiod\": \"$p1\", \"billstatus\": \"B\"}",
                "op fpm_template disable $u1 $u3"));
        // MAIN9 cannot be enabled because its sub template SUB9 is disabled.
        assertTrue(out.contains("TemplateInfoEnableValidator: Error $withSub: 当前模板关联的子表模板SUB9已禁用"), out);
        // SUM9 cannot be enabled because its statistic template ST9 is disabled.
        assertTrue(out.contains("TemplateInfoEnableValidator: Error $withStat: 当前模板关联的统计分析模板【ST9 ST9】已禁用"), out);
        // U2 clashes with U1 on the shared fields and the common user O1.
        assertTrue(out.contains("TemplateInfoEnableValidator: Error $u2: 当前模板与U1模板的唯一性校验冲突"), out);
        // U3 has no user in common with U1 and is enabled.
        assertTrue(out.contains("success ids: $u3\n"), out);
        // U1 cannot be disabled while a submitted report (billstatus B) of its Monthly report type
        // exists in period Jan.
        assertTrue(out.contains("TemplateInfoDisableValidator: Error $u1: 禁用失败，U1模板所关联的 Monthly 编报类型， 在编报期间 Jan处于申报状态"), out);
        // The last success line, from the disable, lists only U3, so U1 stayed enabled.
        assertTrue(out.substring(out.lastIndexOf("success ids:")).startsWith("success ids: $u3\n"), out);
    }

    @Test
    void accountPropertyConfirmRefusesInputWaysTheSubjectsDoNotAllow() {
        // S2 has flow A. The bad setting gives S2 ways 2 and S1 ways 3 with no sub template, while
        // the good one gives S1 ways 1 with a formula and S2 ways 0. Only the ismaintable option
        // changes between the two bad confirms.
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                "store $bal fpm_member {\"number\": \"S2\", \"name\": \"Balance\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"ways\": \"0\", \"flow\": \"A\"}",
                // balance subject as a summary item; detail input without a sub template
                "new $bad fpm_accountpropsetting {\"entry\": [{\"account\": \"$bal\", \"ways\": \"2\"}, {\"account\": \"$s1\", \"ways\": \"3\"}]}",
                "new $good fpm_accountpropsetting {\"entry\": [{\"account\": \"$s1\", \"ways\": \"1\", \"formula\": \"S2\"}, {\"account\": \"$bal\", \"ways\": \"0\"}]}",
                "op fpm_accountpropsetting confirm $bad {\"ismaintable\": \"true\"}",
                "op fpm_accountpropsetting confirm $good {\"ismaintable\": \"true\"}",
                // a sub template takes no detail input
                "op fpm_accountpropsetting confirm $bad {\"ismaintable\": \"false\"}"));
        // With ismaintable true, the bad setting gets one message for S2's input way.
        assertTrue(out.contains("AccountPropSettingConfirmValidator: Error $bad: S2:科目流向为余额科目对应填报方式为”手工录入“"), out);
        // In the same main-table confirm, S1 with ways 3 is refused for lacking a linked sub
        // template.
        assertTrue(out.contains("AccountPropSettingConfirmValidator: Error $bad: S1:请填写关联子模板"), out);
        // With ismaintable false, S1's ways 3 is refused because a sub template takes no detail
        // input.
        assertTrue(out.contains("AccountPropSettingConfirmValidator: Error $bad: S1:模板为子表，填报方式不能为明细填报"), out);
        // The output between the good confirm and the last bad confirm belongs to the good confirm
        // alone.
        String good = out.substring(out.indexOf("confirm $good"), out.lastIndexOf("confirm $bad"));
        assertTrue(good.contains("success: true"), good);
    }
}
