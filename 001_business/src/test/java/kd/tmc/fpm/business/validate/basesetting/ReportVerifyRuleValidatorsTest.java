/*
 * Runs scripts through RunnerSupport that build one body system with its dimensions and members,
 * then save report check rules and confirm rule dimension settings. Each test checks the validator
 * messages and success ids in the returned text. The shared DIMENSIONS script always comes first,
 * so the $-names it stores can be used by the later new and op lines of the same run.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Report check rules: saving a rule (fpm_reportcheckrule) and confirming its dimension members (fpm_reportruledimension). */
class ReportVerifyRuleValidatorsTest {

    /**
     * Shared setup: two report types, one body system, its org, subject and currency dimensions,
     * and members under them. $cny and $usd are both currency members, so one entry can hold two
     * of them.
     */
    private static final String DIMENSIONS = """
            store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW"}
            store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
            store $dOrg fpm_dimension {"number": "Org", "name": "编报主体", "bodysystem": "$s"}
            store $dSub fpm_dimension {"number": "Subjects", "name": "计划科目", "bodysystem": "$s"}
            store $dCur fpm_dimension {"number": "Currency", "name": "币别", "bodysystem": "$s"}
            store $orgA fpm_member {"number": "OA", "name": "Org A", "bodysystem": "$s", "dimtype": "Org"}
            store $sub fpm_member {"number": "SB1", "name": "Income", "bodysystem": "$s", "dimtype": "Subjects"}
            store $cny fpm_member {"number": "CNY", "name": "CNY", "bodysystem": "$s", "dimtype": "Currency"}
            store $usd fpm_member {"number": "USD", "name": "USD", "bodysystem": "$s", "dimtype": "Currency"}
            """;

    @Test
    void saveRefusesABetweenTablesRuleForTwoReportTypes() {
        // $good and $twoTypes differ only in reporttype. Saving both in one op shows that a
        // refusal is made per bill and the other bill is still saved.
        String out = RunnerSupport.run(DIMENSIONS + """
                new $good fpm_reportcheckrule {"number": "V1", "name": "good", "bodysysmanage": "$s", "checktype": "BETWEEN_TABLE", "reporttype": ["$m"],
                  "entryentity": [{"dimension": "$dSub", "mulmembers": ["$sub"]}, {"dimension": "$dOrg", "mulmembers": ["$orgA"]}]}
                new $twoTypes fpm_reportcheckrule {"number": "V2", "name": "two types", "bodysysmanage": "$s", "checktype": "BETWEEN_TABLE",
                  "reporttype": ["$m", "$w"],
                  "entryentity": [{"dimension": "$dSub", "mulmembers": ["$sub"]}, {"dimension": "$dOrg", "mulmembers": ["$orgA"]}]}
                op fpm_reportcheckrule save $good $twoTypes
                """);
        // One contains over the error and success lines pins their order: the error for $twoTypes,
        // then $good alone among the success ids, then its saved state.
        assertTrue(out.contains("ReportVerifyRuleSaveValidator: Error $twoTypes: 保存失败，当前校验类型为表间数据校验，适用编报类型不支持多选。"
                + "请确认后再操作\n   success ids: $good\n   $good now: {\"id\":"), out);
        // The saved $good keeps its subject check entry with the member as given.
        assertTrue(out.contains("\"dimension\":\"$dSub\",\"mulmembers\":[\"$sub\"]}"), out);
    }

    @Test
    void saveNeedsThePlanSubjectInBothCheckItemsOrTheScopeAndTheOrgInTheScope() {
        // $noSubject names the plan subject only in its check items and leaves the subject scope
        // entry without members. $noOrg names it on both sides but has only a currency entry, so
        // its scope lacks the org dimension. Each trips a different rule of the save validator.
        String out = RunnerSupport.run(DIMENSIONS + """
                new $noSubject fpm_reportcheckrule {"number": "V3", "name": "no subject", "bodysysmanage": "$s", "checktype": "IN_TABLE",
                  "checkdimensionvalue_tag": "[{\\"dimensionName\\":\\"计划科目\\"}]",
                  "entryentity": [{"dimension": "$dSub"}, {"dimension": "$dOrg", "mulmembers": ["$orgA"]}]}
                op fpm_reportcheckrule save $noSubject
                new $noOrg fpm_reportcheckrule {"number": "V4", "name": "no org", "bodysysmanage": "$s", "checktype": "IN_TABLE",
                  "checkdimensionvalue_tag": "[{\\"dimensionName\\":\\"计划科目\\"}]", "checkeddimensionvalue_tag": "[{\\"dimensionName\\":\\"计划科目\\"}]",
                  "entryentity": [{"dimension": "$dCur", "mulmembers": ["$cny"]}]}
                op fpm_reportcheckrule save $noOrg
                """);
        assertTrue(out.contains("Error $noSubject: 保存失败，校验项配置中应含所需校验的计划科目，或者在适用维度成员范围中配置计划科目的范围。请确认后再操作"), out);
        assertTrue(out.contains("Error $noOrg: 保存失败，维度成员适用范围不可以缺少编报主体。请确认后再操作"), out);
    }

    @Test
    void confirmRefusesADimensionWithoutMembersAndSeveralCurrencies() {
        // $ok has one member per dimension and $twoCurrencies puts two under the currency
        // dimension. $empty, confirmed in a separate op, has an org entry with no members.
        String out = RunnerSupport.run(DIMENSIONS + """
                new $ok fpm_reportruledimension {"entryentity": [{"dimension": "$dCur", "mulmembers": ["$cny"]}, {"dimension": "$dOrg", "mulmembers": ["$orgA"]}]}
                new $twoCurrencies fpm_reportruledimension {"entryentity": [{"dimension": "$dCur", "mulmembers": ["$cny", "$usd"]}]}
                op fpm_reportruledimension confirm $ok $twoCurrencies
                new $empty fpm_reportruledimension {"entryentity": [{"dimension": "$dOrg"}]}
                op fpm_reportruledimension confirm $empty
                """);
        assertTrue(out.contains("ReportVerifyRuleDimensionConfirmValidator: Error $twoCurrencies: 操作失败，币别维度下维度成员禁止多选\n"
                + "   success ids: $ok\n"), out);
        assertTrue(out.contains("Error $empty: 操作失败，维度成员字段值不可为空，请确认。"), out);
    }
}
