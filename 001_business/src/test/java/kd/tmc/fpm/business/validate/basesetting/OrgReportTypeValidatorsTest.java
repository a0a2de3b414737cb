/*
 * Runs save, disable and delete on report types and checks the validators. A save is refused when
 * another type already has the same cycle and detail period type. Disable and delete are refused
 * while a plan system references the type.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Save, disable and delete of report types (fpm_orgreporttype) and their validators. */
class OrgReportTypeValidatorsTest {

    @Test
    void saveRefusesASecondTypeOfTheSameCycleAndDetailTypeButNotTheTypeItself() {
        // $dup matches $m's cycle M and detail type D. $ok differs only in detail type. Saving $m
        // again succeeds, so a type does not clash with itself.
        String out = RunnerSupport.run("""
                store $m fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M", "orgreporttype": "D"}
                new $dup fpm_orgreporttype {"number": "RT-M2", "name": "Monthly 2", "orgreportcycle": "M", "orgreporttype": "D"}
                new $ok fpm_orgreporttype {"number": "RT-M3", "name": "Monthly 3", "orgreportcycle": "M", "orgreporttype": "MW"}
                op fpm_orgreporttype save $dup $ok
                op fpm_orgreporttype save $m
                """);
        assertTrue(out.contains("OrgReportTypeSaveValidator: Error $dup: 保存失败，系统已存在编报周期为“月”，"
                + "且明细期间类型为“日”的编报类型，对应编码为RT-M，请确认再保存"), out);
        assertTrue(out.contains("success ids: $ok\n   $ok now: {\"id\":"), out);
        assertTrue(out.contains("save $m\n   success: true"), out);
    }

    @Test
    void disableAndDeleteAreRefusedForTypesThatPlanSystemsUse() {
        // $s references $d enabled and $w disabled. Disable refuses $d but passes $w, whose entry
        // is disabled. Delete refuses $w because any reference blocks it, while unreferenced $q is
        // removed.
        String out = RunnerSupport.run("""
                store $d fpm_orgreporttype {"number": "RT-D", "name": "Daily", "orgreportcycle": "D"}
                store $w fpm_orgreporttype {"number": "RT-W", "name": "Weekly", "orgreportcycle": "MW"}
                store $q fpm_orgreporttype {"number": "RT-Q", "name": "Quarterly", "orgreportcycle": "Q"}
                store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one", "applyrereportentry": [
                  {"rerporttype": "$d", "rereporttypestatus": "enable"}, {"rerporttype": "$w", "rereporttypestatus": "disable"}]}
                op fpm_orgreporttype disable $d $w
                op fpm_orgreporttype delete $w $q
                show fpm_orgreporttype
                """);
        assertTrue(out.contains("OrgReportTypeDisableValidator: Error $d: 禁用失败，请先在体系管理功能中对Sys one内的"
                + "所引用的Daily进行禁用处理后，方可在编报类型中进行禁用处理\n   success ids: $w\n"), out);
        assertTrue(out.contains("OrgReportTypeDeleteValidator: Error $w: Weekly已被体系'Sys one'引用，暂不允许删除。"
                + "\n   success ids: $q\n   $q now: (not stored)"), out);
        // The show listing still contains $d but no longer $q, confirming the deletion.
        assertTrue(out.contains("  $d {\"id\":") && !out.contains("  $q {"), out);
        // $w remains stored, now disabled.
        assertTrue(out.contains("  $w {\"id\":") && out.contains("\"orgreportcycle\":\"MW\",\"status\":\"C\",\"enable\":\"0\"}"), out);
    }
}
