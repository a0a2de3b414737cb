/*
 * Runs enable, disable and delete on internal offset rules on top of PLANS and reads the
 * validators' refusals. Enable is checked against summary plans that match a rule's report types
 * and orgs; a rule with no org entries matches every org. Disable is refused when a cancel record
 * ties the rule to an in-progress plan. Delete is refused when any cancel record uses the rule.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Enable, disable and delete of internal offset rules (fpm_internalcancelrule) and their validators. */
class InternalCancelRuleValidatorsTest {

    /** A monthly summary plan of org A submitted and not yet effective, and an effective weekly one. */
    private static final String PLANS = """
            store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW"}
            store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
            store $orgA fpm_member {"number": "OA", "name": "Org A", "bodysystem": "$s", "dimtype": "Org"}
            store $orgB fpm_member {"number": "OB", "name": "Org B", "bodysystem": "$s", "dimtype": "Org"}
            store $pm fpm_member {"number": "PM", "name": "2024-01", "reporttype": "$m", "dimtype": "Period"}
            store $sp1 fpm_reportplansum {"billno": "SP1", "bodysys": "$s", "planstatus": "A", "billstatus": "B",
              "reporttype": "$m", "reportorg": "$orgA", "reportperiod": "$pm"}
            store $sp2 fpm_reportplansum {"billno": "SP2", "bodysys": "$s", "planstatus": "B", "billstatus": "C",
              "reporttype": "$w", "reportorg": "$orgA", "reportperiod": "$pm"}
            """;

    @Test
    void enableIsRefusedWhenASummaryPlanOfTheRuleOrgsAndTypesIsInProgress() {
        // $allOrgs has no orgs and the monthly type, so it matches $sp1 of org A. Org B of $orgB
        // has no plan. $orgA matches $sp1. $weekly matches only $sp2, which has billstatus C and
        // planstatus B, so it passes.
        String out = RunnerSupport.run(PLANS + """
                store $allOrgs fpm_internalcancelrule {"number": "IR1", "name": "all orgs", "bodysys": "$s", "applyreporttype": ["$m"], "enable": "0"}
                store $orgB fpm_internalcancelrule {"number": "IR2", "name": "org B", "bodysys": "$s", "applyreporttype": ["$m"], "enable": "0",
                  "apply_entryentity": [{"apply_reportorg": "$orgB"}]}
                store $orgA fpm_internalcancelrule {"number": "IR3", "name": "org A", "bodysys": "$s", "applyreporttype": ["$m"], "enable": "0",
                  "apply_entryentity": [{"apply_reportorg": "$orgA"}]}
                store $weekly fpm_internalcancelrule {"number": "IR4", "name": "weekly", "bodysys": "$s", "applyreporttype": ["$w"], "enable": "0"}
                op fpm_internalcancelrule enable $allOrgs $orgB $orgA $weekly
                """);
        // Tail shared by both refusals; it follows the rule's number and name inside the brackets.
        String blocked = "】适用汇总编报主体【Org A】【2024-01】下存在非暂存状态且未生效的汇总处理单，暂不允许进行启用操作。";
        assertTrue(out.contains("InternalCancelRuleEnableValidator: Error $allOrgs: 启用操作失败，所选抵销规则【IR1 all orgs" + blocked), out);
        assertTrue(out.contains("InternalCancelRuleEnableValidator: Error $orgA: 启用操作失败，所选抵销规则【IR3 org A" + blocked), out);
        assertTrue(out.contains("success ids: $orgB $weekly\n"), out);
        assertTrue(out.contains("\"name\":\"weekly\",\"bodysys\":\"$s\",\"applyreporttype\":[\"$w\"],\"status\":\"C\",\"enable\":\"1\"}"), out);
    }

    @Test
    void disableIsRefusedForRulesUsedByInProgressSummaryPlansAndDeleteForRulesUsedAtAll() {
        // REC1 ties $r1 to in-progress $sp1, REC2 ties $r2 to effective $sp2, and $r3 is unused.
        // Disable refuses only $r1. Delete still refuses $r2 even though its plan is effective.
        String out = RunnerSupport.run(PLANS + """
                store $r1 fpm_internalcancelrule {"number": "IR5", "name": "used in progress", "bodysys": "$s", "enable": "1"}
                store $r2 fpm_internalcancelrule {"number": "IR6", "name": "used effective", "bodysys": "$s", "enable": "1"}
                store $r3 fpm_internalcancelrule {"number": "IR7", "name": "unused", "bodysys": "$s", "enable": "1"}
                store $rec1 fpm_innercancelrecord {"billno": "REC1", "sumplanrecordid": "$sp1", "cancelruleid": "$r1", "systemid": "$s"}
                store $rec2 fpm_innercancelrecord {"billno": "REC2", "sumplanrecordid": "$sp2", "cancelruleid": "$r2", "systemid": "$s"}
                op fpm_internalcancelrule disable $r1 $r2 $r3
                op fpm_internalcancelrule delete $r2 $r3
                """);
        assertTrue(out.contains("InternalCancelRuleDisableValidator: Error $r1: 禁用失败，所选抵消规则【IR5 used in progress】"
                + "已被在途的汇总编报单据【SP1】关联使用，暂不允许进行禁用操作。\n   success ids: $r2 $r3\n"), out);
        // "(not stored)" confirms that $r3 was actually removed.
        assertTrue(out.contains("InternalCancelRuleDeleteValidator: Error $r2: 删除失败，所选抵消规则【IR6 used effective】"
                + "已被汇总编报单据关联使用，不允许进行删除操作。\n   success ids: $r3\n   $r3 now: (not stored)"), out);
    }
}
