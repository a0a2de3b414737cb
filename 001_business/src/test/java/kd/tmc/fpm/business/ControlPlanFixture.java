/*
 * Runs test-data scripts through RunnerSupport and remembers, by "$name", the id that each stored
 * row received, so later scripts of a test class can refer to those rows. The constructor runs one
 * script, then reads the runner's output line by line for "stored" lines to fill a name-to-id map.
 * run rewrites every known "$name" in a later script into its id before handing the script on. id
 * returns a remembered id as a long. amount reads one numeric column of a report data row back
 * from the database for assertions.
 */
package kd.tmc.fpm.business;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data of the OpenAPI, query/save service and plan control tests, stored once per test class: a
 * plan system (org ORG-1, months under 2024, currency CNY, subjects S-PAY, S-RCV and the opening
 * balance S-BEG, metrics), a monthly template with its copy, the effective January report RPT-1
 * (rows 7001 S-PAY plan 1000, 7002 S-RCV plan 500, 7003 S-BEG plan 250), and the control setup: a
 * match rule mapping the business bill demo_paybill (test metadata) to the dimensions, execute
 * times (pre-occupy on submit, actual on audit) and a strategy that controls S-PAY strictly and
 * leaves S-RCV without a control intensity. Later scripts of the class name the stored rows as
 * "$name" through {@link #run}.
 */
public final class ControlPlanFixture {

    /**
     * Each line stores one row as "store $name entity {json}", and later lines name earlier rows
     * such as "$sys" or "$mPay". The template is stored twice, once as fpm_template and once as
     * fpm_template_bak with templateid pointing back to it, and the report refers to both. Three
     * of the four metrics are BASE, while AVAILABLEAMT is ANALYSE and carries a formula tag.
     */
    public static final String SYSTEM = """
            store $org bos_org {"number": "ORG-1", "name": "Head office"}
            store $cny bd_currency {"number": "CNY", "name": "Yuan"}
            store $rate bd_exratetable {"number": "ER-1", "name": "Rates"}
            store $month fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $sys fpm_bodysysmanage {"number": "SYS-1", "name": "Group plan", "org": "$org", "currency": "$cny", "ratetype": "$rate",
              "applyrereportentry": [{"rerporttype": "$month", "rereporttypestatus": "enable"}]}
            store $dOrg fpm_dimension {"number": "Org", "name": "Org", "bodysystem": "$sys", "basedata": "Org"}
            store $dPer fpm_dimension {"number": "Period", "name": "Period", "bodysystem": "$sys", "basedata": "Period"}
            store $dSub fpm_dimension {"number": "Subjects", "name": "Subjects", "bodysystem": "$sys", "basedata": "Subjects"}
            store $dCur fpm_dimension {"number": "Currency", "name": "Currency", "bodysystem": "$sys", "basedata": "Currency"}
            store $dMet fpm_dimension {"number": "Metric", "name": "Metric", "bodysystem": "$sys", "basedata": "Metric"}
            store $mOrg fpm_member {"number": "ORG-1", "name": "Head office", "bodysystem": "$sys", "dimension": "$dOrg", "dimtype": "Org", "level": 1, "isleaf": true, "sourceid": "$org"}
            store $mY24 fpm_member {"number": "2024", "name": "Year 2024", "bodysystem": "$sys", "dimension": "$dPer", "dimtype": "Period", "level": 1, "periodtype": "Y",
              "reporttype": "$month", "startdate": "2024-01-01", "enddate": "2024-12-31"}
            store $mJan fpm_member {"number": "2024-01", "name": "Jan 2024", "bodysystem": "$sys", "dimension": "$dPer", "dimtype": "Period", "parent": "$mY24", "level": 2, "isleaf": true,
              "periodtype": "M", "reporttype": "$month", "startdate": "2024-01-01", "enddate": "2024-01-31"}
            store $mPay fpm_member {"number": "S-PAY", "name": "Payments", "bodysystem": "$sys", "dimension": "$dSub", "dimtype": "Subjects", "level": 1, "isleaf": true}
            store $mRcv fpm_member {"number": "S-RCV", "name": "Receipts", "bodysystem": "$sys", "dimension": "$dSub", "dimtype": "Subjects", "level": 1, "isleaf": true}
            store $mBeg fpm_member {"number": "S-BEG", "name": "Opening balance", "bodysystem": "$sys", "dimension": "$dSub", "dimtype": "Subjects", "level": 1, "isleaf": true, "beginorendmark": "1"}
            store $mCny fpm_member {"number": "CNY", "name": "Yuan", "bodysystem": "$sys", "dimension": "$dCur", "dimtype": "Currency", "level": 1, "isleaf": true, "sourceid": "$cny"}
            store $mPlan fpm_member {"number": "PLANAMT", "name": "计划额度", "bodysystem": "$sys", "dimension": "$dMet", "dimtype": "Metric", "level": 1, "isleaf": true, "metrictype": "BASE", "metricpresettype": "PLANAMT"}
            store $mLock fpm_member {"number": "LOCKAMT", "name": "预占用额度", "bodysystem": "$sys", "dimension": "$dMet", "dimtype": "Metric", "level": 1, "isleaf": true, "metrictype": "BASE", "metricpresettype": "LOCKAMT"}
            store $mAct fpm_member {"number": "ACTMAT", "name": "已执行额度", "bodysystem": "$sys", "dimension": "$dMet", "dimtype": "Metric", "level": 1, "isleaf": true, "metrictype": "BASE", "metricpresettype": "ACTMAT"}
            store $mAvail fpm_member {"number": "AVAILABLEAMT", "name": "可用额度", "bodysystem": "$sys", "dimension": "$dMet", "dimtype": "Metric", "level": 1, "isleaf": true, "metrictype": "ANALYSE",
              "metricpresettype": "AVAILABLEAMT", "computeformulavalue_tag": "fplantamt-fpreamt-fexecutedamt"}
            store $tpl fpm_template {"number": "TPL-1", "name": "Monthly plan", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one",
              "reporttype": ["$month"], "currencymember": ["$mCny"],
              "subjecttentry": [{"subject": "$mPay", "reportways": "0", "isleaf": true}, {"subject": "$mRcv", "reportways": "0", "isleaf": true},
                {"subject": "$mBeg", "reportways": "0", "isleaf": true}],
              "dimsettingentry": [{"dim": "$dOrg", "type": "page", "sequence": 1, "plantemplatemember": ["$mOrg"]}, {"dim": "$dPer", "type": "page", "sequence": 2, "plantemplatemember": ["$mJan"]},
                {"dim": "$dCur", "type": "page", "sequence": 3, "plantemplatemember": ["$mCny"]}, {"dim": "$dSub", "type": "row", "sequence": 4, "plantemplatemember": ["$mPay", "$mRcv", "$mBeg"]}]}
            store $tplBak fpm_template_bak {"templateid": "$tpl", "number": "TPL-1", "name": "Monthly plan", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true,
              "amountunit": "one", "reporttype": ["$month"], "currencymember": ["$mCny"],
              "subjecttentry": [{"subject": "$mPay", "reportways": "0", "isleaf": true}, {"subject": "$mRcv", "reportways": "0", "isleaf": true},
                {"subject": "$mBeg", "reportways": "0", "isleaf": true}],
              "dimsettingentry": [{"dim": "$dOrg", "type": "page", "sequence": 1, "plantemplatemember": ["$mOrg"]}, {"dim": "$dPer", "type": "page", "sequence": 2, "plantemplatemember": ["$mJan"]},
                {"dim": "$dCur", "type": "page", "sequence": 3, "plantemplatemember": ["$mCny"]}, {"dim": "$dSub", "type": "row", "sequence": 4, "plantemplatemember": ["$mPay", "$mRcv", "$mBeg"]}]}
            store $rpt fpm_report {"billno": "RPT-1", "name": "Jan plan", "billstatus": "C", "planstatus": "B", "bodysys": "$sys", "template": "$tpl", "templatebak": "$tplBak", "reportorg": "$mOrg",
              "reportperiod": "$mJan", "periodlist": ["$mJan"], "reportplantype": "reportplan", "exratetable": "$rate", "exchangeratedate": "2024-01-01", "currencyrange": ["$mCny"],
              "maindimentry": [
                {"id": 7001, "system": "$sys", "orgmem": "$mOrg", "currencymem": "$mCny", "periodmem": "$mJan", "subjectmem": "$mPay", "entryreportperiod": "$mJan", "planamt": 1000,
                 "orgplanamt": 1000, "version": 1, "effectflag": true, "maintable": true, "amountunit": "one"},
                {"id": 7002, "system": "$sys", "orgmem": "$mOrg", "currencymem": "$mCny", "periodmem": "$mJan", "subjectmem": "$mRcv", "entryreportperiod": "$mJan", "planamt": 500,
                 "orgplanamt": 500, "version": 1, "effectflag": true, "maintable": true, "amountunit": "one"},
                {"id": 7003, "system": "$sys", "orgmem": "$mOrg", "currencymem": "$mCny", "periodmem": "$mJan", "subjectmem": "$mBeg", "entryreportperiod": "$mJan", "planamt": 250,
                 "orgplanamt": 250, "version": 1, "effectflag": true, "maintable": true, "amountunit": "one"}],
              "detailentry": [{"maindimdataid": 7001}, {"maindimdataid": 7002}, {"maindimdataid": 7003}]}
            """;

    /**
     * Refers to rows that only SYSTEM stores ($sys, $dOrg, $dCur, $dPer, $dSub, $mOrg, $mPay,
     * $mRcv, $month). Those names only become ids when the script goes through run on a fixture
     * built from SYSTEM. The match rule maps five bill fields: four to dimensions and amount to a
     * detail plan field. bizdate uses IN while the others use EQ, and bizdate and amount carry no
     * match property.
     */
    public static final String CONTROL = """
            store $serial fpm_control_serial {"id": 1815130331272304640, "serial": 0}
            store $serialUpd fpm_control_serial {"id": 1815130331272304641, "serial": 0}
            store $fAmt fpm_detailplanfields {"number": "AMT", "name": "Plan amount", "bodysys": "$sys", "detaildimtype": "plan_amount", "datatype": "amount"}
            store $app bos_devportal_bizapp {"id": "demo", "number": "demo", "name": "Demo app"}
            store $payBill bos_entityobject {"id": "demo_paybill", "number": "demo_paybill", "name": "Pay bill", "bizappid": "$app"}
            store $rule fpm_matchrule {"number": "MR-1", "name": "Pay bill control", "bodysys": "$sys", "fetchpurpose": "ExecuteControl", "businessbill": "$payBill", "linkentity": "demo_paybill",
              "entryentity": [
                {"entry_businessbillfield": "org", "entry_secondbusinessbill": "", "entry_dimensiontype": "fpm_dimension", "entry_dimensiondetail": "$dOrg", "entry_maprelation": "EQ", "entry_matchprop": "Number"},
                {"entry_businessbillfield": "currency", "entry_secondbusinessbill": "", "entry_dimensiontype": "fpm_dimension", "entry_dimensiondetail": "$dCur", "entry_maprelation": "EQ", "entry_matchprop": "Number"},
                {"entry_businessbillfield": "bizdate", "entry_secondbusinessbill": "", "entry_dimensiontype": "fpm_dimension", "entry_dimensiondetail": "$dPer", "entry_maprelation": "IN"},
                {"entry_businessbillfield": "planitem", "entry_secondbusinessbill": "", "entry_dimensiontype": "fpm_dimension", "entry_dimensiondetail": "$dSub", "entry_maprelation": "EQ", "entry_matchprop": "Number"},
                {"entry_businessbillfield": "amount", "entry_secondbusinessbill": "", "entry_dimensiontype": "fpm_detailplanfields", "entry_dimensiondetail": "$fAmt", "entry_maprelation": "EQ"}]}
            store $time fpm_executetime {"number": "ET-1", "name": "Execute times", "bodysys": "$sys",
              "entryentity": [{"entry_businessbill": "$payBill", "entry_preemptedtimecode": "submit", "entry_unpreemptedcode": "unsubmit", "entry_releasecode": "audit"}],
              "entryentity_actual": [{"entry_aclbusinessbill": "$payBill", "entry_acldeductioncode": "audit", "entry_unacldeductioncode": "unaudit", "entry_releaseacltimecode": "pay"}]}
            store $strategy fpm_controlwayconfig {"number": "CS-1", "name": "Payments strictly", "bodysys": "$sys", "reporttype": ["$month"], "periodstrategy": "CurrentControl",
              "entryentity": [{"entry_reportorg": "$mOrg"}],
              "treeentryentity": [{"entry_subjectnumber": "$mPay", "entry_controlintensity": "Rigid", "entry_controlcoefficient": 100},
                {"entry_subjectnumber": "$mRcv", "entry_controlcoefficient": 100}]}
            """;

    /**
     * MULTILINE makes ^ and $ anchor at each line of the output, so every "stored" line matches on
     * its own. Group 1 is the name with its "$", and group 2 is the id text. Example: the line
     * "stored $org bos_org id=42" gives "$org" and "42".
     */
    private static final Pattern STORED = Pattern.compile("^stored (\\$\\w+) \\S+ id=(\\S+)$", Pattern.MULTILINE);

    /**
     * Insertion order is kept. A name stored twice keeps its first position but takes the later
     * id, because put overwrites the value.
     */
    private final Map<String, String> ids = new LinkedHashMap<>();

    /** Stores the script's rows and keeps their names for later scripts. */
    public ControlPlanFixture(String script) {
        // ids is still empty at this point, so run sends the constructor's script to RunnerSupport
        // unchanged, including its own "$name" references.
        Matcher m = STORED.matcher(run(script));
        while (m.find()) {
            // Only lines that fit STORED are used; any other output line is skipped.
            ids.put(m.group(1), m.group(2));
        }
    }

    /** Runs a script in which "$name" of a stored fixture row stands for its id. */
    public String run(String script) {
        String text = script;
        // Names are replaced longest first. The lookahead also stops a name from matching the
        // start of a longer one, e.g. "$rate" is not replaced inside "$rateX".
        for (String name : ids.keySet().stream().sorted(Comparator.comparing(String::length).reversed()).toList()) {
            // Pattern.quote is needed because "$" alone is a regex anchor. Without it, "$org"
            // would not match the literal text.
            text = text.replaceAll(Pattern.quote(name) + "(?![\\w])", ids.get(name));
        }
        // Returns the runner's printed output. The constructor parses that output for "stored"
        // lines.
        return RunnerSupport.run(text);
    }

    /** The id of a stored fixture row. */
    public long id(String name) {
        // For a name that was never stored, get returns null, and Long.parseLong(null) throws
        // NumberFormatException, as does any id text that is not a number.
        return Long.parseLong(ids.get(name));
    }

    /** The stored amount of a report data row (a column of t_fpm_reportdatamain, e.g. "holdlockamt"). */
    public static String amount(long reportDataId, String field) {
        // Reads the field through the maindimentry entry whose id matches. stripTrailingZeros with
        // toPlainString gives a plain string, e.g. 1000.00 becomes "1000" rather than "1E+3", and
        // 500.50 becomes "500.5".
        return QueryServiceHelper.queryOne("fpm_report", "maindimentry." + field,
                new QFilter[]{new QFilter("maindimentry.id", "=", reportDataId)})
                .getBigDecimal("maindimentry." + field).stripTrailingZeros().toPlainString();
    }
}
