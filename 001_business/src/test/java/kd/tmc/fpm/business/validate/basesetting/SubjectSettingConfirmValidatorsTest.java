/*
 * Confirms offset subject configurations and subject formulas through RunnerSupport scripts and
 * checks the validator output. The offset test builds a three-level subject chain A, B, C plus a
 * separate top-level D, so a branch conflict and a repeated subject can each be tried next to a
 * valid set.
 */
package kd.tmc.fpm.business.validate.basesetting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/** Confirming plan subject settings: offset subjects (fpm_subjectcancelconfig) and subject formulas (fpm_subjectformula). */
class SubjectSettingConfirmValidatorsTest {

    @Test
    void offsetSubjectsRefuseARepeatedSubjectAndAParentWithItsDescendant() {
        // $branch pairs C with its grandparent A, $twice repeats D in rows 1 and 3, and $ok takes
        // C with the unrelated D.
        String out = RunnerSupport.run("""
                store $s fpm_bodysysmanage {"number": "S1", "name": "Sys one"}
                store $a fpm_member {"number": "A", "name": "Cash in", "bodysystem": "$s", "dimtype": "Subjects", "level": 1}
                store $b fpm_member {"number": "B", "name": "Sales", "bodysystem": "$s", "dimtype": "Subjects", "level": 2, "parent": "$a"}
                store $c fpm_member {"number": "C", "name": "Sales east", "bodysystem": "$s", "dimtype": "Subjects", "level": 3, "parent": "$b"}
                store $d fpm_member {"number": "D", "name": "Cash out", "bodysystem": "$s", "dimtype": "Subjects", "level": 1}
                new $branch fpm_subjectcancelconfig {"bodysysid": "$s", "entryentity": [{"subjectid": "$c"}, {"subjectid": "$a"}]}
                new $twice fpm_subjectcancelconfig {"bodysysid": "$s", "entryentity": [{"subjectid": "$d"}, {"subjectid": "$b"}, {"subjectid": "$d"}]}
                new $ok fpm_subjectcancelconfig {"bodysysid": "$s", "entryentity": [{"subjectid": "$c"}, {"subjectid": "$d"}]}
                op fpm_subjectcancelconfig confirm $branch $twice $ok
                """);
        // The expected message lists Cash in before Sales east, the reverse of the entry rows.
        assertTrue(out.contains("SubjectCancelConfigConfirmValidator: Error $branch: 同一个分支的上下级计划科目【Cash in;Sales east】"), out);
        // Rows are counted from one, and only $ok of the three reaches the success ids.
        assertTrue(out.contains("SubjectCancelConfigConfirmValidator: Error $twice: 第【1】行与第【3】科目重复，请确认\n"
                + "   success ids: $ok\n"), out);
    }

    @Test
    void subjectFormulasAreConfirmedWithoutFurtherChecks() {
        // $f2 has an empty expression and description and is still confirmed together with $f1.
        // The op key comfirm is used as it stands.
        String out = RunnerSupport.run("""
                new $f1 fpm_subjectformula {"expression": "A+B", "expressiondesc": "Cash in + Sales"}
                new $f2 fpm_subjectformula {"expression": "", "expressiondesc": ""}
                op fpm_subjectformula comfirm $f1 $f2
                """);
        assertTrue(out.contains("op fpm_subjectformula comfirm $f1 $f2\n   success: true\n   success ids: $f1 $f2\n"), out);
    }
}
