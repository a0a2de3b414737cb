package kd.tmc.fpm.business;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shared data of the plan report (fpm_report) operation tests: a plan system whose org tree is
 * GRP > A, B, the months January and February 2024 of a monthly report type, one currency, subjects
 * "in" and "out", a plan metric, a main template with one sub template (and their backups). No
 * summary config: a test that wants GRP as a summary audit node stores {@link #SUM_CONFIG}. Each
 * script stores it anew, so every test works on its own plan system.
 */
public final class ReportPlanFixture {

    /**
     * The context line names $u and $org, so it comes after both are stored. February ends on
     * 2024-02-29 because 2024 is a leap year. The templates list only A and B as org members,
     * never GRP. The sub template and its backup carry only S-OUT.
     */
    public static final String SYSTEM = """
            store $u bos_user {"number": "U1", "name": "Planner"}
            store $cny bd_currency {"number": "CNY", "name": "人民币"}
            store $rate bd_exratetable {"number": "ER", "name": "Rates"}
            store $org bos_org {"number": "G", "name": "Group"}
            context {"user": "$u", "org": "$org"}
            store $month fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $sys fpm_bodysysmanage {"number": "SYS", "name": "Plan", "org": "$org", "currency": "$cny", "ratetype": "$rate",
              "applyrereportentry": [{"rerporttype": "$month", "rereporttypestatus": "enable"}]}
            store $dorg fpm_dimension {"number": "Org", "name": "编报主体", "bodysystem": "$sys", "basedata": "Org"}
            store $dper fpm_dimension {"number": "Period", "name": "期间", "bodysystem": "$sys", "basedata": "Period"}
            store $dsub fpm_dimension {"number": "Subjects", "name": "计划科目", "bodysystem": "$sys", "basedata": "Subjects"}
            store $dcur fpm_dimension {"number": "Currency", "name": "币别", "bodysystem": "$sys", "basedata": "Currency"}
            store $dmet fpm_dimension {"number": "Metric", "name": "度量", "bodysystem": "$sys", "basedata": "Metric"}
            store $grp fpm_member {"number": "GRP", "name": "集团", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "sumtype": "PLUS", "level": 1, "isleaf": false}
            store $a fpm_member {"number": "A", "name": "公司A", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "sumtype": "PLUS", "level": 2, "isleaf": true, "parent": "$grp"}
            store $b fpm_member {"number": "B", "name": "公司B", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "sumtype": "PLUS", "level": 2, "isleaf": true, "parent": "$grp"}
            store $y fpm_member {"number": "2024", "name": "2024年", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "sumtype": "PLUS", "level": 1, "isleaf": false,
              "periodtype": "Y", "startdate": "2024-01-01", "enddate": "2024-12-31"}
            store $jan fpm_member {"number": "2024M01", "name": "2024年1月", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "sumtype": "PLUS", "level": 2, "isleaf": true,
              "parent": "$y", "periodtype": "M", "reporttype": "$month", "startdate": "2024-01-01", "enddate": "2024-01-31"}
            store $feb fpm_member {"number": "2024M02", "name": "2024年2月", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "sumtype": "PLUS", "level": 2, "isleaf": true,
              "parent": "$y", "periodtype": "M", "reporttype": "$month", "startdate": "2024-02-01", "enddate": "2024-02-29"}
            store $in fpm_member {"number": "S-IN", "name": "经营收入", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "sumtype": "PLUS", "level": 1, "isleaf": true, "ways": "0"}
            store $out fpm_member {"number": "S-OUT", "name": "经营支出", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "sumtype": "PLUS", "level": 1, "isleaf": true, "ways": "0"}
            store $cur fpm_member {"number": "CNY", "name": "人民币", "bodysystem": "$sys", "dimension": "$dcur", "dimtype": "Currency", "sumtype": "PLUS", "level": 1, "isleaf": true, "sourceid": "$cny"}
            store $mplan fpm_member {"number": "PLANAMT", "name": "计划额度", "bodysystem": "$sys", "dimension": "$dmet", "dimtype": "Metric", "sumtype": "PLUS", "level": 1, "isleaf": true,
              "preset": true, "metricpresettype": "PLANAMT"}
            store $tpl fpm_template {"number": "T1", "name": "收支计划表", "model": "$sys", "templatetype": "FIX", "ismaintable": true, "templateuses": "planning", "amountunit": "one"}
            store $stpl fpm_template {"number": "T1-1", "name": "支出子表", "model": "$sys", "templatetype": "FIX", "ismaintable": false, "templateuses": "planning", "amountunit": "one"}
            store $tbak fpm_template_bak {"number": "T1", "name": "收支计划表", "model": "$sys", "templatetype": "FIX", "ismaintable": true, "templateuses": "planning", "amountunit": "one",
              "templateid": "$tpl", "reporttypeentry": [{"e_reporttype": "$month"}], "metricentry": [{"newmetrictype": "$mplan", "preset": true}],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "level": 1, "plantemplatemember": ["$a", "$b"]},
                {"dim": "$dper", "type": "page", "level": 2, "plantemplatemember": ["$jan", "$feb"]}, {"dim": "$dcur", "type": "page", "level": 3, "plantemplatemember": ["$cur"]},
                {"dim": "$dsub", "type": "row", "level": 4, "plantemplatemember": ["$in", "$out"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true}]}
            store $stbak fpm_template_bak {"number": "T1-1", "name": "支出子表", "model": "$sys", "templatetype": "FIX", "ismaintable": false, "templateuses": "planning", "amountunit": "one",
              "templateid": "$stpl", "reporttypeentry": [{"e_reporttype": "$month"}], "metricentry": [{"newmetrictype": "$mplan", "preset": true}],
              "dimsettingentry": [{"dim": "$dorg", "type": "page", "level": 1, "plantemplatemember": ["$a", "$b"]},
                {"dim": "$dper", "type": "page", "level": 2, "plantemplatemember": ["$jan", "$feb"]}, {"dim": "$dcur", "type": "page", "level": 3, "plantemplatemember": ["$cur"]},
                {"dim": "$dsub", "type": "row", "level": 4, "plantemplatemember": ["$out"]}],
              "subjecttentry": [{"subject": "$out", "reportways": "0", "isleaf": true}]}
            """;

    /** The summary config that makes GRP a summary audit node of the monthly plans. */
    public static final String SUM_CONFIG = """
            store $cfg fpm_summaryconfig {"number": "SC", "name": "汇总配置", "bodysys": "$sys", "sumreporttype": ["$month"], "enable": "1",
              "treeentryentity": [{"sum_reportorg": "$grp", "sum_issumaudit": true}, {"sum_reportorg": "$a"}, {"sum_reportorg": "$b"}]}
            """;

    /**
     * Holds only static scripts and helpers.
     */
    private ReportPlanFixture() {
    }

    /**
     * Stores a plan report: bill number = var without "$" in upper case, on the main template, or on
     * the sub template (parent template $tpl) when sub; bill and plan status as given; initialised, not
     * changing, declaration open till 2099. more: further fields (", \"initflag\": false") or
     * {@link #rows} data; a field given there again wins.
     */
    public static String report(String var, boolean sub, String org, String period, String billStatus, String planStatus, String more) {
        // var must start with "$". report("$r1", false, "$a", "$jan", "A", "A", "") stores billno
        // "R1" with name "r1" on $tpl. more is pasted right before the closing brace, so it must
        // start with ", " or be empty.
        return "store " + var + " fpm_report {\"billno\": \"" + var.substring(1).toUpperCase() + "\", \"name\": \"" + var.substring(1)
                + "\", \"bodysys\": \"$sys\", \"reportorg\": \"" + org + "\", \"reportperiod\": \"" + period + "\", \"periodlist\": [\"" + period
                + "\"], \"billstatus\": \"" + billStatus + "\", \"planstatus\": \"" + planStatus + "\", "
                + (sub ? "\"template\": \"$stpl\", \"templatebak\": \"$stbak\", \"parenttemplate\": \"$tpl\"" : "\"template\": \"$tpl\", \"templatebak\": \"$tbak\"")
                + ", \"currencyrange\": [\"$cur\"], \"exratetable\": \"$rate\", \"exchangeratedate\": \"2024-01-01\", \"declaredeadline\": \"2099-12-31 00:00:00\","
                + " \"initflag\": true, \"reportplantype\": \"reportplan\", \"changestatus\": \"unchange\"" + more + "}";
    }

    /**
     * The data rows of a report as its JSON fields: per row the entry id, subject and plan amount
     * (id, subject, amount, id, subject, amount, ...), each with the detail row the report load pairs
     * it with.
     */
    public static String rows(String org, String period, Object... idSubjectAmt) {
        // Arguments come in threes. A length that is not a multiple of 3 throws
        // ArrayIndexOutOfBoundsException at i + 1 or i + 2. rows("$a", "$jan", 8001, "$in", 100)
        // gives one maindimentry with id 8001, subject $in and planamt 100, plus detailentry
        // [{"maindimdataid": 8001}].
        StringBuilder main = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < idSubjectAmt.length; i += 3) {
            // The separator is only omitted before the first triple.
            String sep = i == 0 ? "" : ", ";
            main.append(sep).append("{\"id\": ").append(idSubjectAmt[i]).append(", \"system\": \"$sys\", \"orgmem\": \"").append(org)
                    .append("\", \"periodmem\": \"").append(period).append("\", \"currencymem\": \"$cur\", \"subjectmem\": \"").append(idSubjectAmt[i + 1])
                    .append("\", \"entryreportperiod\": \"").append(period).append("\", \"planamt\": ").append(idSubjectAmt[i + 2]).append(", \"maintable\": true}");
            detail.append(sep).append("{\"maindimdataid\": ").append(idSubjectAmt[i]).append('}');
        }
        // The result starts with ", ", so it can be passed straight as more to report.
        return ", \"maindimentry\": [" + main + "], \"detailentry\": [" + detail + "]";
    }

    /** The last printed state of a named row ("  $r {...}" of a show, or "   $r now: {...}" of an op). */
    public static String last(String out, String var) {
        // The trailing " {" or " now: {" keeps $r from matching $r1. lastIndexOf gives -1 when a
        // form is absent, and max picks the later of the two forms.
        int at = Math.max(out.lastIndexOf("  " + var + " {"), out.lastIndexOf("  " + var + " now: {"));
        assertTrue(at >= 0, var + " not shown:\n" + out);
        // The shown line must be followed by a newline, because the substring ends at that
        // newline.
        return out.substring(at, out.indexOf('\n', at));
    }

    /** The printed lines of the operation of this script line ("op fpm_report audit $r1"), up to the next job. */
    public static String job(String out, String command) {
        // Matches the echoed script line. A command repeated with identical text always finds its
        // first run.
        int at = out.indexOf(": " + command + "\n");
        assertTrue(at >= 0, command + " not run:\n" + out);
        // The search starts from the command, so the next "== line " header ends this job. Without
        // one, the rest of the output is returned.
        int end = out.indexOf("\n== line ", at);
        return out.substring(at, end < 0 ? out.length() : end);
    }
}
