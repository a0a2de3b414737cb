/*
 * Saves execute-time settings that bind business-bill operations to preemption, release and
 * actual-deduction timings, and checks the refusals of ExecuteTimeSaveValidator. BILLS stores two
 * bill entity objects, whose names appear in the messages, and a plan system.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

class ExecuteTimeSaveValidatorTest {

    private static final String BILLS = """
            store $pay bos_entityobject {"id": "cas_paybill", "number": "cas_paybill", "name": "付款单"}
            store $rec bos_entityobject {"id": "cas_recbill", "number": "cas_recbill", "name": "收款单"}
            store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
            """;

    @Test
    void refusesACancelTimingWithoutThePreemptionTimingItDependsOn() {
        // $good fills every timing with a distinct operation. $noPre sets only the timing for
        // undoing preemption on the receipt bill, with no preemption timing.
        String out = RunnerSupport.run(BILLS + """
                new $good fpm_executetime {"number": "ET1", "name": "good", "bodysys": "$s",
                  "entryentity": [{"entry_businessbill": "$pay", "entry_preemptedtimecode": "submit",
                    "entry_unpreemptedcode": "unsubmit", "entry_releasecode": "audit"}],
                  "entryentity_actual": [{"entry_aclbusinessbill": "$pay", "entry_acldeductioncode": "pay",
                    "entry_releaseacltimecode": "cancelpay", "entry_factbackamountfield": "amount"}]}
                new $noPre fpm_executetime {"number": "ET2", "name": "no preemption", "bodysys": "$s",
                  "entryentity": [{"entry_businessbill": "$rec", "entry_unpreemptedcode": "unsubmit"}]}
                op fpm_executetime save $good $noPre
                """);
        assertTrue(out.contains("ExecuteTimeSaveValidator: Error $noPre: 保存失败，请先设置业务单据【收款单】的预占记录操作时机\n"
                + "   success ids: $good\n   $good now: {\"id\":"), out);
        assertTrue(out.contains("\"entry_businessbill\":\"$pay\",\"entry_preemptedtimecode\":\"submit\""), out);
    }

    @Test
    void refusesOneOperationBoundToTwoTimingsOfABillAndAReleaseWithoutItsAmountField() {
        // $sameEntry lists audit in its comma-separated preemption timings and also uses it as the
        // release timing. $twoEntries uses submit in both the preemption table and the actual
        // table for one bill, so the clash check spans both tables. $noAmount sets a release
        // timing with no amount field.
        String out = RunnerSupport.run(BILLS + """
                new $sameEntry fpm_executetime {"number": "ET3", "name": "same entry", "bodysys": "$s",
                  "entryentity": [{"entry_businessbill": "$pay", "entry_preemptedtimecode": "submit,audit", "entry_releasecode": "audit"}]}
                op fpm_executetime save $sameEntry
                new $twoEntries fpm_executetime {"number": "ET4", "name": "two entries", "bodysys": "$s",
                  "entryentity": [{"entry_businessbill": "$rec", "entry_preemptedtimecode": "submit"}],
                  "entryentity_actual": [{"entry_aclbusinessbill": "$rec", "entry_acldeductioncode": "submit"}]}
                op fpm_executetime save $twoEntries
                new $noAmount fpm_executetime {"number": "ET5", "name": "no amount", "bodysys": "$s",
                  "entryentity_actual": [{"entry_aclbusinessbill": "$rec", "entry_acldeductioncode": "pay", "entry_releaseacltimecode": "cancelpay"}]}
                op fpm_executetime save $noAmount
                """);
        // Shared prefix of the clash message; the pair of timings named in the quotation marks
        // differs per case.
        String clash = "保存失败，业务单据各项执行时机不可以绑定在同一个操作上。请检查业务单据";
        assertTrue(out.contains("Error $sameEntry: " + clash + "【付款单】对应的“预占时机、释放预占时机”时机操作选项！"), out);
        assertTrue(out.contains("Error $twoEntries: " + clash + "【收款单】对应的“预占时机、实占（实际扣减）时机”时机操作选项！"), out);
        assertTrue(out.contains("Error $noAmount: 【收款单】实占返还（释放）金额取值不能为空。"), out);
    }
}
