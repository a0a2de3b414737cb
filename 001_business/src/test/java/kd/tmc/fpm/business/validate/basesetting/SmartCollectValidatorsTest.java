/*
 * Checks the smart collection validators through RunnerSupport scripts: field mappings and sync
 * strategies on save, the enable flag when bills are generated, and org coverage when a collection
 * run starts. One op over several bills shows which were refused and which went through, read from
 * the validator lines and success ids in the output.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Smart collection: saving a scheme (fpm_smartcollect), generating bills from it, starting a collection. */
class SmartCollectValidatorsTest {

    @Test
    void saveRefusesASyncedFormulaWithoutSourceFieldAndASyncOperationWithoutSyncedField() {
        // $noField syncs a CALC_FORMULA mapping with no syncprop in its second row. $noSync has a
        // save sync strategy but no synced mapping. $good pairs a synced formula that has a
        // syncprop with a strategy.
        String out = RunnerSupport.run("""
                new $noField fpm_smartcollect {"number": "SC1", "name": "no source field", "entry_fieldmapping": [
                  {"targetfielddesc": "amount", "valtype": "SOURCE_FIELD", "sync": true, "syncprop": "amount"},
                  {"targetfielddesc": "net", "valtype": "CALC_FORMULA", "sync": true}]}
                new $noSync fpm_smartcollect {"number": "SC2", "name": "nothing synced", "entry_fieldmapping": [
                  {"targetfielddesc": "amount", "valtype": "CALC_FORMULA"}], "entry_syncstrategy": [{"entry_syncopkey": "save"}]}
                new $good fpm_smartcollect {"number": "SC3", "name": "good", "entry_fieldmapping": [
                  {"targetfielddesc": "net", "valtype": "CALC_FORMULA", "sync": true, "syncprop": "amount"}],
                  "entry_syncstrategy": [{"entry_syncopkey": "save"}]}
                op fpm_smartcollect save $noField $noSync $good
                """);
        // The row in the message counts from one: the second mapping entry of $noField is reported
        // as row 2.
        assertTrue(out.contains("Error $noField: 字段映射单据体第2行保存失败，请配置已开启源单字段值变化监听对应的【监听源单字段】值"), out);
        assertTrue(out.contains("Error $noSync: 保存失败，启用数据自动更新监听操作后，请开启需要监听源单字段变化及监听源单字段范围，便于数据同步更新处理。"), out);
        assertTrue(out.contains("success ids: $good\n   $good now: {\"id\":"), out);
    }

    @Test
    void generatingBillsIsRefusedForADisabledScheme() {
        // $off and $on differ only in their enable value, so the refusal of $off rests on that
        // flag alone.
        String out = RunnerSupport.run("""
                store $off fpm_smartcollect {"number": "SC4", "name": "off", "enable": "0"}
                store $on fpm_smartcollect {"number": "SC5", "name": "on", "enable": "1"}
                op fpm_smartcollect genbill $off $on
                """);
        assertTrue(out.contains("IntelligentGatherGenBillValidator: Error $off: 请选择一条“可用”状态采集方案记录执行智能采集生成单据。\n"
                + "   success ids: $on\n"), out);
    }

    @Test
    void startWarnsOfOrgsNoEnabledSchemeCoversAndRefusesWhenNoneIsCovered() {
        // $sc1 covers O1 for the plan bill, $sc2 covers O2 but is disabled, and $sc3 has no apply
        // orgs and serves the summary bill. $part, $none and $all then ask for orgs across those
        // ranges.
        String out = RunnerSupport.run("""
                store $pay bos_entityobject {"id": "fpm_report", "number": "fpm_report", "name": "计划编制"}
                store $rec bos_entityobject {"id": "fpm_reportplansum", "number": "fpm_reportplansum", "name": "汇总计划编制"}
                store $o1 bos_org {"number": "O1", "name": "Org one"}
                store $o2 bos_org {"number": "O2", "name": "Org two"}
                store $o3 bos_org {"number": "O3", "name": "Org three"}
                store $sc1 fpm_smartcollect {"number": "SC6", "name": "pay O1", "sourcebill": "$pay", "targetbill": "$pay", "entry_applyorg": [{"org": "$o1"}]}
                store $sc2 fpm_smartcollect {"number": "SC7", "name": "pay O2 off", "sourcebill": "$pay", "targetbill": "$pay", "enable": "0",
                  "entry_applyorg": [{"org": "$o2"}]}
                store $sc3 fpm_smartcollect {"number": "SC8", "name": "rec all orgs", "sourcebill": "$rec", "targetbill": "$rec"}
                new $part fpm_intelligentcollect {"sourcebill": "$pay", "orgrange": ["$o1", "$o2"]}
                new $none fpm_intelligentcollect {"sourcebill": "$pay", "orgrange": ["$o3"]}
                new $all fpm_intelligentcollect {"sourcebill": "$rec", "orgrange": ["$o2", "$o3"]}
                op fpm_intelligentcollect startgather $part $none $all
                """);
        // One slot, filled with the name of the org that no enabled scheme covers; the bill name
        // stays fixed.
        String missing = "执行失败，找不到组织【%s】对应【计划编制】单据下“可用”状态的智能采集方案，请确认。";
        assertTrue(out.contains("StartIntelligentGatherValidator: Warning $part: " + String.format(missing, "Org two") + "\n"), out);
        // $none gets a warning for O3 and also an error, because none of its orgs is covered, so
        // it is left out of the success ids. $part has O1 covered and goes through despite its
        // warning about O2.
        assertTrue(out.contains("StartIntelligentGatherValidator: Warning $none: " + String.format(missing, "Org three") + "\n"
                + "   StartIntelligentGatherValidator: Error $none: 没有找到您所选适用组织的可用智能采集方案\n"
                + "   success ids: $part $all\n"), out);
        // The test expects an enabled scheme with no entry_applyorg rows, as $sc3, to cover every
        // org, so $all gets no warning.
        assertTrue(!out.contains("Warning $all"), out);
    }
}
