/*
 * Enables match rules in one batch and checks that MatchRuleEnableValidator allows one enabled
 * rule per plan system and business bill. Rules already stored as enabled count, and so do rules
 * enabled earlier in the same batch.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class MatchRuleEnableValidatorTest {

    @Test
    void refusesASecondEnabledRuleForTheSameSystemAndBusinessBillStoredOrInTheSameBatch() {
        // Batch order matters: $rec1 precedes $rec2, so $rec1 is enabled and $rec2 is refused,
        // naming MR4. $pay2 clashes with stored MR1. $otherSys differs only in system, and $on is
        // already enabled; both pass.
        String out = RunnerSupport.run("""
                store $pay bos_entityobject {"id": "cas_paybill", "number": "cas_paybill", "name": "付款单"}
                store $rec bos_entityobject {"id": "cas_recbill", "number": "cas_recbill", "name": "收款单"}
                store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
                store $s2 fpm_bodysysmanage {"number": "S2", "name": "Sys two"}
                store $on fpm_matchrule {"number": "MR1", "name": "pay rule", "bodysys": "$s", "businessbill": "$pay", "enable": "1"}
                store $pay2 fpm_matchrule {"number": "MR2", "name": "pay again", "bodysys": "$s", "businessbill": "$pay", "enable": "0"}
                store $otherSys fpm_matchrule {"number": "MR3", "name": "pay sys two", "bodysys": "$s2", "businessbill": "$pay", "enable": "0"}
                store $rec1 fpm_matchrule {"number": "MR4", "name": "rec a", "bodysys": "$s", "businessbill": "$rec", "enable": "0"}
                store $rec2 fpm_matchrule {"number": "MR5", "name": "rec b", "bodysys": "$s", "businessbill": "$rec", "enable": "0"}
                op fpm_matchrule enable $pay2 $otherSys $rec1 $rec2 $on
                """);
        assertTrue(out.contains("MatchRuleEnableValidator: Error $pay2: 启用失败，系统已存在“可用”状态下的 付款单 资金计划执行取数规则【MR1 pay rule】；请确认后再操作"), out);
        assertTrue(out.contains("MatchRuleEnableValidator: Error $rec2: 启用失败，系统已存在“可用”状态下的 收款单 资金计划执行取数规则【MR4 rec a】；请确认后再操作"), out);
        assertTrue(out.contains("success ids: $otherSys $rec1 $on\n"), out);
        assertTrue(out.contains("\"name\":\"rec a\",\"bodysys\":\"$s\",\"businessbill\":\"$rec\",\"status\":\"C\",\"enable\":\"1\"}"), out);
    }
}
