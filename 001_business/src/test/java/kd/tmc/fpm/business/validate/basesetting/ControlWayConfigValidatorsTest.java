/*
 * Runs save and enable on control strategies on top of STRATEGIES and checks the validators'
 * refusals. A strategy with no report-org entries acts as the default for its report types. A
 * strategy with entries covers those orgs for its types. The tests show which overlaps with an
 * enabled strategy are refused, and that one record's errors leave the rest of the batch alone.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Save and enable of plan control strategies (fpm_controlwayconfig) and their validators. */
class ControlWayConfigValidatorsTest {

    /** An enabled default strategy (no report orgs) for the monthly type and one for org A and the weekly type. */
    private static final String STRATEGIES = """
            store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW"}
            store $d fpm_orgreporttype {"number": "RT-D", "name": "Daily", "orgreportcycle": "D"}
            store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
            store $orgA fpm_member {"number": "OA", "name": "Org A", "bodysystem": "$s", "dimtype": "Org"}
            store $orgB fpm_member {"number": "OB", "name": "Org B", "bodysystem": "$s", "dimtype": "Org"}
            store $default fpm_controlwayconfig {"number": "CW1", "name": "default", "bodysys": "$s", "reporttype": ["$m"], "enable": "1"}
            store $forA fpm_controlwayconfig {"number": "CW2", "name": "org A", "bodysys": "$s", "reporttype": ["$w"], "enable": "1",
              "entryentity": [{"entry_reportorg": "$orgA"}]}
            """;

    @Test
    void saveRefusesASecondDefaultStrategyForAControlledReportType() {
        // $daily is a default for the daily type, which no enabled default holds, so it saves.
        // $monthly lists both daily and monthly, and CW1 already holds monthly, so the whole
        // record is refused.
        String out = RunnerSupport.run(STRATEGIES + """
                new $daily fpm_controlwayconfig {"number": "CW3", "name": "daily", "bodysys": "$s", "reporttype": ["$d"], "enable": "1",
                  "treeentryentity": [{"entry_controlintensity": "Rigid", "entry_controlcoefficient": 1.1}]}
                new $monthly fpm_controlwayconfig {"number": "CW4", "name": "monthly", "bodysys": "$s", "reporttype": ["$d", "$m"], "enable": "1"}
                op fpm_controlwayconfig save $daily $monthly
                """);
        assertTrue(out.contains("ControlWayConfigSaveValidator: Error $monthly: 受控编报类型【Monthly】已存在可用状态下的默认计划控制策略【CW1】，"
                + "相同的编报类型无法设置多套默认控制策略，请确认后再操作！\n   success ids: $daily\n"), out);
        // The coefficient, given as the number 1.1, is printed back as the string "1.1".
        assertTrue(out.contains("\"entry_controlintensity\":\"Rigid\",\"entry_controlcoefficient\":\"1.1\"}]}"), out);
    }

    @Test
    void saveRefusesAnOrgStrategyOverlappingAnEnabledOneAndEntriesMissingCoefficientOrDetailBasis() {
        // $overlap lists org B before org A, and the error names org A, so every entry is checked.
        // Each tree entry of $entries fails its own check and yields a separate error line for the
        // same record.
        String out = RunnerSupport.run(STRATEGIES + """
                new $overlap fpm_controlwayconfig {"number": "CW5", "name": "org A again", "bodysys": "$s", "reporttype": ["$w"], "enable": "1",
                  "entryentity": [{"entry_reportorg": "$orgB"}, {"entry_reportorg": "$orgA"}]}
                op fpm_controlwayconfig save $overlap
                new $entries fpm_controlwayconfig {"number": "CW6", "name": "entries", "bodysys": "$s", "reporttype": ["$w"], "enable": "1",
                  "entryentity": [{"entry_reportorg": "$orgB"}],
                  "treeentryentity": [{"entry_controlintensity": "Soft"}, {"entry_detailcontrol": true}]}
                op fpm_controlwayconfig save $entries
                """);
        assertTrue(out.contains("Error $overlap: 编报主体【Org A】受控编报类型【Weekly】下已存在可用状态下的计划控制策略【CW2】，"
                + "无法设置多套控制策略，请确认后再操作！"), out);
        // The Soft intensity is reported under the shared message for rigid or soft control.
        assertTrue(out.contains("Error $entries: 保存失败，控制强度为【刚性】或【柔性】控制系数不能为空\n"
                + "   ControlWayConfigSaveValidator: Error $entries: 保存失败，按明细项控制开启后，明细项控制依据不能为空\n"), out);
    }

    @Test
    void saveAcceptsAnEnabledStrategySavedAgainBesideEnabledOnesOfOtherTypes() {
        // Both strategies are stored enabled and then saved again. They must not clash with
        // themselves, and a default and an org strategy for the same daily type save side by side.
        String out = RunnerSupport.run(STRATEGIES + """
                store $daily fpm_controlwayconfig {"number": "CW10", "name": "daily", "bodysys": "$s", "reporttype": ["$d"], "enable": "1"}
                store $dailyA fpm_controlwayconfig {"number": "CW11", "name": "org A daily", "bodysys": "$s", "reporttype": ["$d"], "enable": "1",
                  "entryentity": [{"entry_reportorg": "$orgA"}]}
                op fpm_controlwayconfig save $daily
                op fpm_controlwayconfig save $dailyA
                """);
        assertTrue(out.contains("success: true\n   success ids: $daily\n"), out);
        assertTrue(out.contains("success: true\n   success ids: $dailyA\n"), out);
    }

    @Test
    void enableRefusesAStrategyClaimingAnOrgAndTypeOfAnEnabledOne() {
        // $forB takes org B for weekly, which is free. $default is already enabled and passes.
        // $againA claims org A for weekly, which CW2 holds, and is refused even though its daily
        // type is free. $default2 is a second monthly default and clashes with CW1.
        String out = RunnerSupport.run(STRATEGIES + """
                store $forB fpm_controlwayconfig {"number": "CW7", "name": "org B", "bodysys": "$s", "reporttype": ["$w"], "enable": "0",
                  "entryentity": [{"entry_reportorg": "$orgB"}]}
                store $againA fpm_controlwayconfig {"number": "CW8", "name": "org A weekly", "bodysys": "$s", "reporttype": ["$d", "$w"], "enable": "0",
                  "entryentity": [{"entry_reportorg": "$orgA"}]}
                op fpm_controlwayconfig enable $forB $default $againA
                store $default2 fpm_controlwayconfig {"number": "CW9", "name": "default 2", "bodysys": "$s", "reporttype": ["$m"], "enable": "0"}
                op fpm_controlwayconfig enable $default2
                """);
        assertTrue(out.contains("ControlWayConfigEnableValidator: Error $againA: 启用失败，编码为【CW8】适用编报主体【Org A】受控编报类型【Weekly】"
                + "已存在“可用”状态下的控制策略【CW2】，请确认后再操作！\n   success ids: $forB $default\n"), out);
        // Unlike the org clash, this message names the report type by its number RT-M.
        assertTrue(out.contains("Error $default2: 编码为【CW9】的控制策略启用失败，受控编报类型【RT-M】已存在“可用”状态下的控制策略【CW1】，请确认后再操作！"), out);
        assertTrue(out.contains("\"name\":\"org B\",\"bodysys\":\"$s\",\"reporttype\":[\"$w\"],\"status\":\"C\",\"enable\":\"1\""), out);
    }
}
