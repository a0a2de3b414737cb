/*
 * Each test builds a script of store, new and op lines, runs it through RunnerSupport and searches
 * the printed text. For each operation the text shows the validator name with "Error $ref:
 * message", then the success ids, then the stored state of the records that passed. A record
 * refused in a batch never stops the other records of that batch. The messages are matched
 * verbatim, including their Chinese wording and full-width punctuation.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Save, enable and disable of plan systems (fpm_bodysysmanage) and their validators. */
class BodySysMangeValidatorsTest {

    /**
     * The monthly type is enabled and the weekly type is stored with enable "0", so any system
     * that references $w trips the disabled-type check.
     */
    private static final String TYPES = """
            store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW", "enable": "0"}
            """;

    @Test
    void saveRefusesARollCountOutsideTwoToTwelve() {
        // $bad uses 13, one past the upper bound, while $good uses 12, the bound itself, so the
        // range [2,12] is inclusive at the top.
        String out = RunnerSupport.run(TYPES + """
                new $bad fpm_bodysysmanage {"number": "SYS-B", "name": "Bad", "applyrereportentry": [
                  {"rerporttype": "$m", "rereporttypestatus": "enable", "isroll": true, "rollnumber": 13}]}
                new $good fpm_bodysysmanage {"number": "SYS-G", "name": "Good", "applyrereportentry": [
                  {"rerporttype": "$m", "rereporttypestatus": "enable", "isroll": true, "rollnumber": 12}]}
                op fpm_bodysysmanage save $bad $good
                """);
        // $good passes in the same batch that refuses $bad, and its stored state is printed right
        // after the success ids.
        assertTrue(out.contains("BodySysMangeSaveValidator: Error $bad: 滚动期数超出取数范围[2,12]。\n"
                + "   success ids: $good\n   $good now: {\"id\":"), out);
        // The saved entry keeps rollnumber 12 unchanged.
        assertTrue(out.contains("\"rerporttype\":\"$m\",\"rereporttypestatus\":\"enable\",\"isroll\":true,\"rollnumber\":12}]}"), out);
    }

    @Test
    void saveRefusesADisabledReportTypeNoEnabledEntryAndANamePaddedWithSpaces() {
        // Three separate saves each trip one check: $disabledType references the disabled weekly
        // type, $allOff has its only entry disabled, and $padded has a trailing space in its name.
        String out = RunnerSupport.run(TYPES + """
                new $disabledType fpm_bodysysmanage {"number": "SYS-1", "name": "One", "applyrereportentry": [
                  {"rerporttype": "$w", "rereporttypestatus": "enable"}]}
                op fpm_bodysysmanage save $disabledType
                new $allOff fpm_bodysysmanage {"number": "SYS-2", "name": "Two", "applyrereportentry": [
                  {"rerporttype": "$m", "rereporttypestatus": "disable"}]}
                op fpm_bodysysmanage save $allOff
                new $padded fpm_bodysysmanage {"number": "SYS-3", "name": "Three ", "applyrereportentry": [
                  {"rerporttype": "$m", "rereporttypestatus": "enable"}]}
                op fpm_bodysysmanage save $padded
                """);
        assertTrue(out.contains("Error $disabledType: 体系所引用的编报类型Weekly已禁用。"), out);
        assertTrue(out.contains("Error $allOff: 体系项下适用编报类型不可全为禁用，请至少启用一个编报类型。"), out);
        assertTrue(out.contains("Error $padded: 体系名称前后不允许有空格，请确认。"), out);
    }

    @Test
    void enableRefusesASystemSharingAReportOrgNumberWithAnEnabledSystem() {
        // $on is enabled and owns org numbers ORG-A and Org. $shares also carries ORG-A, so
        // enabling it is refused. $own shares only "Org" with $on, and shares ORG-B with $off,
        // which is disabled. $own is still enabled, so neither a clash with a disabled system nor
        // the shared "Org" number blocks it.
        String out = RunnerSupport.run("""
                store $on fpm_bodysysmanage {"number": "S1", "name": "Sys one", "enable": "1"}
                store $off fpm_bodysysmanage {"number": "S2", "name": "Sys two", "enable": "0"}
                store $shares fpm_bodysysmanage {"number": "S3", "name": "Sys three", "enable": "0"}
                store $own fpm_bodysysmanage {"number": "S4", "name": "Sys four", "enable": "0"}
                store $o1 fpm_orgmember {"number": "ORG-A", "name": "Org A", "bodysystem": "$on", "dimtype": "Org"}
                store $o2 fpm_orgmember {"number": "Org", "name": "All orgs", "bodysystem": "$on", "dimtype": "Org"}
                store $o3 fpm_orgmember {"number": "ORG-B", "name": "Org B", "bodysystem": "$off", "dimtype": "Org"}
                store $o4 fpm_orgmember {"number": "ORG-A", "name": "Org A", "bodysystem": "$shares", "dimtype": "Org"}
                store $o5 fpm_orgmember {"number": "ORG-B", "name": "Org B", "bodysystem": "$own", "dimtype": "Org"}
                store $o6 fpm_orgmember {"number": "Org", "name": "All orgs", "bodysystem": "$own", "dimtype": "Org"}
                op fpm_bodysysmanage enable $shares $own
                """);
        // The message names the clashing org and the enabled system by their names, not their
        // numbers.
        assertTrue(out.contains("BodySysMangeEnableValidator: Error $shares: 体系启用失败！原因为：体系内编报组织”Org A“已被可用状态下的Sys one关联引用\n"
                + "   success ids: $own\n   $own now: {\"id\":"), out);
        // After enabling, $own has status C and enable "1".
        assertTrue(out.contains("\"number\":\"S4\",\"name\":\"Sys four\",\"status\":\"C\",\"enable\":\"1\"}"), out);
    }

    @Test
    void disableRefusesASystemWithAReportBeingDeclaredOrAnAdjustmentInProgress() {
        // $declaring has report R1 with planstatus A, and $adjusting has adjustment ADJ1 with
        // billstatus B. $done has only R2 with planstatus B and ADJ2 with billstatus C, and it is
        // the one that gets disabled, so those two states do not block.
        String out = RunnerSupport.run(TYPES + """
                store $declaring fpm_bodysysmanage {"number": "S5", "name": "declaring", "enable": "1"}
                store $adjusting fpm_bodysysmanage {"number": "S6", "name": "adjusting", "enable": "1"}
                store $done fpm_bodysysmanage {"number": "S7", "name": "done", "enable": "1"}
                store $period fpm_member {"number": "P1", "name": "2024-01", "reporttype": "$m", "dimtype": "Period"}
                store $r1 fpm_report {"billno": "R1", "bodysys": "$declaring", "planstatus": "A", "reportperiod": "$period"}
                store $r2 fpm_report {"billno": "R2", "bodysys": "$done", "planstatus": "B", "reportperiod": "$period"}
                store $a1 fpm_reportplan_adjust {"billno": "ADJ1", "bodysys": "$adjusting", "billstatus": "B", "reportperiod": "$period"}
                store $a2 fpm_reportplan_adjust {"billno": "ADJ2", "bodysys": "$done", "billstatus": "C", "reportperiod": "$period"}
                op fpm_bodysysmanage disable $declaring $adjusting $done
                """);
        // The period's name and its report type's name fill the two bracket pairs of the message.
        assertTrue(out.contains("Error $declaring: 【2024-01】【Monthly】已开启申报，暂不可进行禁用处理，请确认后再操作。"), out);
        assertTrue(out.contains("Error $adjusting: 【2024-01】【Monthly】已开启调整，暂不可进行禁用处理，请确认后再操作。\n"
                + "   success ids: $done\n"), out);
        // $done is stored with enable "0" after the operation.
        assertTrue(out.contains("\"number\":\"S7\",\"name\":\"done\",\"status\":\"C\",\"enable\":\"0\"}"), out);
    }
}
