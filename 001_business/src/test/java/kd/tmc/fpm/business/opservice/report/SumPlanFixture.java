package kd.tmc.fpm.business.opservice.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Shared data of the summary plan and plan change tests: a plan system whose org tree is GRP > HQ > A, B
 * (GRP and HQ summary audit nodes in the summary config), January and February 2024, one currency,
 * subjects "in" and "out", a plan metric, a planning main template and a summary main template. Each
 * script stores it anew, so every test works on its own plan system.
 */
final class SumPlanFixture {

    /**
     * GRP and HQ are issum members and sum_issumaudit nodes, so HQ has an upper summary node above
     * it. Only $sumtpl limits the org dimension to DirectSubLevel. February ends on the 29th
     * because 2024 is a leap year.
     */
    static final String SYSTEM = RunnerSupport.PLAN_SYSTEM_HEAD + """
            store $mplan fpm_member {"number": "PLANAMT", "name": "计划额度", "bodysystem": "$sys", "dimension": "$dmet", "dimtype": "Metric", "level": 1, "isleaf": true, "preset": true, "metricpresettype": "PLANAMT"}
            store $mref fpm_member {"number": "PLANREF", "name": "计划参考值", "bodysystem": "$sys", "dimension": "$dmet", "dimtype": "Metric", "level": 1, "isleaf": true, "preset": true, "metricpresettype": "PLANREFERENCEAMT"}
            store $top fpm_member {"number": "GRP", "name": "Group", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "level": 1, "isleaf": false, "issum": true}
            store $hq fpm_member {"number": "HQ", "name": "HQ", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$top", "level": 2, "isleaf": false, "issum": true}
            store $a fpm_member {"number": "A", "name": "Sub A", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$hq", "level": 3, "isleaf": true}
            store $b fpm_member {"number": "B", "name": "Sub B", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$hq", "level": 3, "isleaf": true}
            store $y fpm_member {"number": "2024", "name": "2024", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "level": 1, "isleaf": false, "periodtype": "Y"}
            store $jan fpm_member {"number": "2024-01", "name": "Jan", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "parent": "$y", "level": 2, "isleaf": true,
              "periodtype": "M", "reporttype": "$month", "startdate": "2024-01-01", "enddate": "2024-01-31"}
            store $feb fpm_member {"number": "2024-02", "name": "Feb", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "parent": "$y", "level": 2, "isleaf": true,
              "periodtype": "M", "reporttype": "$month", "startdate": "2024-02-01", "enddate": "2024-02-29"}
            store $cur fpm_member {"number": "CNY", "name": "人民币", "bodysystem": "$sys", "dimension": "$dcur", "dimtype": "Currency", "level": 1, "isleaf": true, "sourceid": "$cny"}
            store $in fpm_member {"number": "S-IN", "name": "Sales in", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "flow": "B", "ways": "0"}
            store $out fpm_member {"number": "S-OUT", "name": "Purchase out", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "flow": "C", "ways": "0"}
            store $tpl fpm_template {"number": "T1", "name": "Main", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one"}
            store $bak fpm_template_bak {"number": "T1", "name": "Main", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one",
              "templateid": "$tpl", "currencymember": ["$cur"], "metricentry": [{"newmetrictype": "$mplan", "preset": true}],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "sequence": 1}, {"dim": "$dcur", "type": "page", "sequence": 2},
                {"dim": "$dper", "type": "col", "sequence": 3}, {"dim": "$dsub", "type": "row", "sequence": 4, "plantemplatemember": ["$in", "$out"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true}]}
            store $sumtpl fpm_template_bak {"number": "T1S", "name": "Main sum", "model": "$sys", "templatetype": "FIX", "templateuses": "summary", "ismaintable": true, "amountunit": "one",
              "templateid": "$tpl", "currencymember": ["$cur"], "metricentry": [{"newmetrictype": "$mplan", "preset": true}],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "sequence": 1, "dimmemberscope": "DirectSubLevel"}, {"dim": "$dcur", "type": "page", "sequence": 2},
                {"dim": "$dper", "type": "col", "sequence": 3}, {"dim": "$dsub", "type": "row", "sequence": 4, "plantemplatemember": ["$in", "$out"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true}]}
            store $cfg fpm_summaryconfig {"number": "SC", "name": "Sum", "bodysys": "$sys", "sumreporttype": ["$month"], "enable": "1",
              "treeentryentity": [{"sum_reportorg": "$top", "sum_issumaudit": true}, {"sum_reportorg": "$hq", "sum_issumaudit": true}, {"sum_reportorg": "$a"}, {"sum_reportorg": "$b"}]}
            """;

    private SumPlanFixture() {
    }

    /** A data row of a report: entry id, subject and amounts ("\"planamt\": 100, \"orgplanamt\": 100"). */
    record Row(long id, String subject, String amounts) {
    }

    /**
     * Shorthand that keeps the varargs row lists of `report` short.
     */
    static Row row(long id, String subject, String amounts) {
        return new Row(id, subject, amounts);
    }

    /**
     * Stores a main report ("reportplan" on template $bak, "sumplan" on $sumtpl) of the org and period with the
     * given bill and plan status and its data rows (each with the detail row the report load pairs it with).
     */
    static String report(String var, String number, String org, String period, String billStatus, String planStatus,
                         String planType, Row... rows) {
        // Each data row becomes one main entry plus one detail entry pointing at it by
        // maindimdataid. For that reason the tests give the rows of one script distinct ids
        // (101.., 201.., 301..).
        StringBuilder main = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        for (Row r : rows) {
            // The amounts text is spliced in raw, so it must be valid JSON members. The separator
            // check keeps a leading comma out of the first entry.
            main.append(main.length() == 0 ? "" : ", ").append("{\"id\": ").append(r.id).append(", \"system\": \"$sys\", \"orgmem\": \"")
                    .append(org).append("\", \"currencymem\": \"$cur\", \"periodmem\": \"").append(period).append("\", \"subjectmem\": \"")
                    .append(r.subject).append("\", ").append(r.amounts).append(", \"maintable\": true, \"amountunit\": \"one\", \"entryreportperiod\": \"")
                    .append(period).append("\"}");
            detail.append(detail.length() == 0 ? "" : ", ").append("{\"maindimdataid\": ").append(r.id).append('}');
        }
        // Tests patch this text with String.replace on "\"$tpl\"" and "\"unchange\"". `template`
        // is always $tpl, and `templatebak` never is, so that replace swaps only the template.
        // Keep both spellings exact.
        return "store " + var + " fpm_report {\"billno\": \"" + number + "\", \"name\": \"" + number + "\", \"billstatus\": \"" + billStatus
                + "\", \"planstatus\": \"" + planStatus + "\", \"bodysys\": \"$sys\", \"template\": \"$tpl\", \"templatebak\": \""
                + ("sumplan".equals(planType) ? "$sumtpl" : "$bak") + "\", \"reportorg\": \"" + org + "\", \"reportperiod\": \"" + period
                + "\", \"periodlist\": [\"" + period + "\"], \"currencyrange\": [\"$cur\"], \"exratetable\": \"$rates\", \"exchangeratedate\": \"2024-01-01\","
                + " \"reportplantype\": \"" + planType + "\", \"changestatus\": \"unchange\", \"maindimentry\": [" + main + "], \"detailentry\": [" + detail + "]}";
    }

    /** Stores a summary plan of the org and period over the given original (summary) reports. */
    static String sumPlan(String var, String number, String org, String period, String billStatus, String reportIds) {
        // planstatus is always A. Tests insert extra keys by replacing "\"creator\"", so creator
        // must stay a key spelled exactly so.
        return "store " + var + " fpm_reportplansum {\"billno\": \"" + number + "\", \"name\": \"" + number + "\", \"billstatus\": \"" + billStatus
                + "\", \"planstatus\": \"A\", \"bodysys\": \"$sys\", \"reportorg\": \"" + org + "\", \"reporttype\": \"$month\", \"reportperiod\": \""
                + period + "\", \"originalreportids\": \"" + reportIds + "\", \"exratetable\": \"$rates\", \"exchangeratedate\": \"2024-01-01\","
                + " \"amountunit\": \"one\", \"summarytype\": \"REPORTPLAN\", \"creator\": \"$u\"}";
    }

    /** The last printed state of a named row ("  $r {...}" of a show, or "   $r now: {...}" of an op). */
    static String last(String out, String var) {
        // The later of the two print forms wins, and both give -1 when the row was never shown.
        // The trailing " {" stops $rs from matching $rs2 and $sp from matching $spf.
        int at = Math.max(out.lastIndexOf("  " + var + " {"), out.lastIndexOf("  " + var + " now: {"));
        assertTrue(at >= 0, var + " not shown:\n" + out);
        return out.substring(at, out.indexOf('\n', at));
    }

    /** Asserts that the row line holds a data row of the subject with this plan amount. */
    static void assertPlanAmt(String line, String subject, String planAmt) {
        // The quote before planamt keeps orgplanamt from matching. Amounts are printed as quoted
        // strings, so "170" is compared as text.
        Pattern p = Pattern.compile("\"subjectmem\":\"" + Pattern.quote(subject) + "\"[^}]*\"planamt\":\"" + planAmt + "\"");
        assertTrue(p.matcher(line).find(), subject + " planamt " + planAmt + " expected in " + line);
    }
}
