/*
 * Holds runner scripts that the task and MQ tests concatenate. SYSTEM appends members, templates
 * and a summary configuration to RunnerSupport.PLAN_SYSTEM_HEAD. It refers to variables it does
 * not store itself ($sys, $dorg, $dper, $dsub, $dcur, $dmet, $month, $grp, $cny), so it relies on
 * that head. REPORTS refers to SYSTEM's variables and must therefore follow SYSTEM in the same
 * script. Tests also edit the combined script text with String.replace, so changing wording that a
 * test searches for can silently disable the edit.
 */
package kd.tmc.fpm.business.task;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Runner script of a plan system shared by the task and MQ tests: group HQ (the system's org, a
 * summary node) over A and B, the period January 2024, currency CNY, the subjects S-IN and S-OUT, a
 * released monthly template for A and B, its copy the reports use and a summary copy, and a summary
 * configuration.
 */
public final class PlanFixture {

    /**
     * Org tree: HQ is a summary member (issum, sourced from $grp) with leaves A and B at level 2.
     * Jan is the only leaf under Years, with dates and the monthly report type. S-IN has flow B
     * and S-OUT flow C. Two preset metrics are stored, but only PLANAMT is listed in the
     * templates' metric entries. $tpl is released for users A and B, with org and currency as page
     * dimensions, period in columns and subjects in rows. $bak copies it, pointing back through
     * templateid and listing A and B as org members. $sumtpl is the summary copy with org scope
     * DirectSubLevel. $cfg sums HQ with summary audit over A and B.
     */
    public static final String SYSTEM = RunnerSupport.PLAN_SYSTEM_HEAD + """
            store $mplan fpm_member {"number": "PLANAMT", "name": "计划额度", "bodysystem": "$sys", "dimension": "$dmet", "dimtype": "Metric", "level": 1, "isleaf": true, "preset": true, "metricpresettype": "PLANAMT", "metrictype": "BASE"}
            store $mref fpm_member {"number": "PLANREF", "name": "计划参考值", "bodysystem": "$sys", "dimension": "$dmet", "dimtype": "Metric", "level": 1, "isleaf": true, "preset": true, "metricpresettype": "PLANREFERENCEAMT"}
            store $hq fpm_member {"number": "HQ", "name": "HQ", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "level": 1, "issum": true, "sourceid": "$grp"}
            store $a fpm_member {"number": "A", "name": "Sub A", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$hq", "level": 2, "isleaf": true}
            store $b fpm_member {"number": "B", "name": "Sub B", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$hq", "level": 2, "isleaf": true}
            store $y fpm_member {"number": "Y", "name": "Years", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "level": 1, "periodtype": "Y"}
            store $jan fpm_member {"number": "2024-01", "name": "Jan", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "parent": "$y", "level": 2, "isleaf": true,
              "periodtype": "M", "reporttype": "$month", "startdate": "2024-01-01", "enddate": "2024-01-31"}
            store $cur fpm_member {"number": "CNY", "name": "人民币", "bodysystem": "$sys", "dimension": "$dcur", "dimtype": "Currency", "level": 1, "isleaf": true, "sourceid": "$cny"}
            store $in fpm_member {"number": "S-IN", "name": "Sales in", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "flow": "B", "ways": "0"}
            store $out fpm_member {"number": "S-OUT", "name": "Purchase out", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "flow": "C", "ways": "0"}
            store $tpl fpm_template {"number": "T1", "name": "Main", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one",
              "releasestatus": true, "reporttype": ["$month"], "user": ["$a", "$b"], "currencymember": ["$cur"],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "sequence": 1}, {"dim": "$dcur", "type": "page", "sequence": 2, "plantemplatemember": ["$cur"]},
                {"dim": "$dper", "type": "col", "sequence": 3}, {"dim": "$dsub", "type": "row", "sequence": 4, "plantemplatemember": ["$in", "$out"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true}],
              "metricentry": [{"newmetrictype": "$mplan", "preset": true}]}
            store $bak fpm_template_bak {"number": "T1", "name": "Main", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one",
              "templateid": "$tpl", "currencymember": ["$cur"],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "sequence": 1, "plantemplatemember": ["$a", "$b"]}, {"dim": "$dcur", "type": "page", "sequence": 2, "plantemplatemember": ["$cur"]},
                {"dim": "$dper", "type": "col", "sequence": 3}, {"dim": "$dsub", "type": "row", "sequence": 4, "plantemplatemember": ["$in", "$out"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true}],
              "metricentry": [{"newmetrictype": "$mplan", "preset": true}]}
            store $sumtpl fpm_template_bak {"number": "T1S", "name": "Main sum", "model": "$sys", "templatetype": "FIX", "templateuses": "summary", "ismaintable": true, "amountunit": "one",
              "templateid": "$tpl", "currencymember": ["$cur"],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "sequence": 1, "dimmemberscope": "DirectSubLevel"}, {"dim": "$dcur", "type": "page", "sequence": 2},
                {"dim": "$dper", "type": "col", "sequence": 3}, {"dim": "$dsub", "type": "row", "sequence": 4, "plantemplatemember": ["$in", "$out"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true}],
              "metricentry": [{"newmetrictype": "$mplan", "preset": true}]}
            store $cfg fpm_summaryconfig {"number": "SC", "name": "Sum", "bodysys": "$sys", "sumreporttype": ["$month"],
              "treeentryentity": [{"sum_reportorg": "$hq", "sum_issumaudit": true}, {"sum_reportorg": "$a"}, {"sum_reportorg": "$b"}]}
            """;

    /** Audited January reports of A (S-IN 100, S-OUT 40; data rows 7001, 7002) and B (S-IN 70; row 7003). */
    public static final String REPORTS = """
            store $ra fpm_report {"billno": "R-A", "name": "A Jan", "billstatus": "C", "planstatus": "C", "bodysys": "$sys", "template": "$tpl", "templatebak": "$bak",
              "reportorg": "$a", "reportperiod": "$jan", "periodlist": ["$jan"], "currencyrange": ["$cur"], "exratetable": "$rates", "exchangeratedate": "2024-01-01",
              "reportplantype": "reportplan", "changestatus": "unchange",
              "maindimentry": [
                {"id": 7001, "system": "$sys", "orgmem": "$a", "currencymem": "$cur", "periodmem": "$jan", "subjectmem": "$in", "planamt": 100, "orgplanamt": 100, "maintable": true, "amountunit": "one", "entryreportperiod": "$jan"},
                {"id": 7002, "system": "$sys", "orgmem": "$a", "currencymem": "$cur", "periodmem": "$jan", "subjectmem": "$out", "planamt": 40, "orgplanamt": 40, "maintable": true, "amountunit": "one", "entryreportperiod": "$jan"}],
              "detailentry": [{"maindimdataid": 7001}, {"maindimdataid": 7002}]}
            store $rb fpm_report {"billno": "R-B", "name": "B Jan", "billstatus": "C", "planstatus": "C", "bodysys": "$sys", "template": "$tpl", "templatebak": "$bak",
              "reportorg": "$b", "reportperiod": "$jan", "periodlist": ["$jan"], "currencyrange": ["$cur"], "exratetable": "$rates", "exchangeratedate": "2024-01-01",
              "reportplantype": "reportplan", "changestatus": "unchange",
              "maindimentry": [
                {"id": 7003, "system": "$sys", "orgmem": "$b", "currencymem": "$cur", "periodmem": "$jan", "subjectmem": "$in", "planamt": 70, "orgplanamt": 70, "maintable": true, "amountunit": "one", "entryreportperiod": "$jan"}],
              "detailentry": [{"maindimdataid": 7003}]}
            """;

    /**
     * Only holds script constants, so instances are never needed.
     */
    private PlanFixture() {
    }
}
