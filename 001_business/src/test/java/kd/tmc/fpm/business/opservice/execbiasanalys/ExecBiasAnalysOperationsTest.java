/*
 * Drives a scripted scenario through RunnerSupport. A plan system holds two completed reports: r1
 * with one bias-analysis remark and one plan remark, and r2 with none. One execution bias analysis
 * is created per report, both are saved, and then the first is deleted. The runner's text output
 * is sliced at the operation lines, and each slice is searched for serialized report fields, so
 * the assertions depend on the exact field order and spacing of the printed listings.
 */
package kd.tmc.fpm.business.opservice.execbiasanalys;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Saving an execution bias analysis marks its source plan report; deleting it takes the mark back
 * and drops the report's bias-analysis remarks.
 */
class ExecBiasAnalysOperationsTest {

    /**
     * Template body without its outer braces, so the same text can close the template record and
     * also follow the templateid key of its backup; the period and subject rows each hold one
     * member and the currency sits on the page.
     */
    private static final String TEMPLATE = "\"number\": \"T1\", \"name\": \"Plan\", \"model\": \"$sys\", \"templateuses\": \"planning\", \"templatetype\": \"FIX\","
            + " \"ismaintable\": true, \"reporttypeentry\": [{\"e_reporttype\": \"$month\"}], \"dimsettingentry\": [{\"dim\": \"$dOrg\", \"type\": \"page\"},"
            + " {\"dim\": \"$dPer\", \"type\": \"col\", \"plantemplatemember\": [\"$p1\"]}, {\"dim\": \"$dSub\", \"type\": \"row\", \"plantemplatemember\": [\"$s1\"]},"
            + " {\"dim\": \"$dCur\", \"type\": \"page\", \"plantemplatemember\": [\"$c1\"]}]";

    /** Two plan reports of a system whose month period sits under a year. */
    private static final String REPORTS = String.join("\n",
            "store $u bos_user {\"number\": \"U1\", \"name\": \"Planner\"}",
            "context {\"user\": $u}",
            "store $org bos_org {\"number\": \"ORG-1\", \"name\": \"Group\"}",
            "store $cny bd_currency {\"number\": \"CNY\", \"name\": \"Yuan\"}",
            "store $rate bd_exratetable {\"number\": \"R1\", \"name\": \"Rates\"}",
            "store $month fpm_orgreporttype {\"number\": \"RT-M\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
            "store $sys fpm_bodysysmanage {\"number\": \"SYS1\", \"name\": \"Plan\", \"org\": \"$org\", \"currency\": \"$cny\", \"ratetype\": \"$rate\","
                    + " \"applyrereportentry\": [{\"rerporttype\": \"$month\", \"rereporttypestatus\": \"enable\"}]}",
            "store $dOrg fpm_dimension {\"number\": \"Org\", \"name\": \"Org\", \"bodysystem\": \"$sys\", \"basedata\": \"Org\"}",
            "store $dPer fpm_dimension {\"number\": \"Period\", \"name\": \"Period\", \"bodysystem\": \"$sys\", \"basedata\": \"Period\"}",
            "store $dSub fpm_dimension {\"number\": \"Subjects\", \"name\": \"Subjects\", \"bodysystem\": \"$sys\", \"basedata\": \"Subjects\"}",
            "store $dCur fpm_dimension {\"number\": \"Currency\", \"name\": \"Currency\", \"bodysystem\": \"$sys\", \"basedata\": \"Currency\"}",
            "store $o1 fpm_member {\"number\": \"O1\", \"name\": \"Org one\", \"bodysystem\": \"$sys\", \"dimension\": \"$dOrg\", \"dimtype\": \"Org\", \"level\": 1, \"isleaf\": true}",
            "store $y fpm_member {\"number\": \"Y\", \"name\": \"Year\", \"bodysystem\": \"$sys\", \"dimension\": \"$dPer\", \"dimtype\": \"Period\", \"level\": 1, \"periodtype\": \"Y\","
                    + " \"startdate\": \"2024-01-01\", \"enddate\": \"2024-12-31\"}",
            "store $p1 fpm_member {\"number\": \"M1\", \"name\": \"Jan\", \"bodysystem\": \"$sys\", \"dimension\": \"$dPer\", \"dimtype\": \"Period\", \"parent\": \"$y\", \"level\": 2,"
                    + " \"isleaf\": true, \"periodtype\": \"M\", \"reporttype\": \"$month\", \"startdate\": \"2024-01-01\", \"enddate\": \"2024-01-31\"}",
            "store $s1 fpm_member {\"number\": \"S1\", \"name\": \"Sales\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"dimtype\": \"Subjects\", \"level\": 1, \"isleaf\": true}",
            "store $c1 fpm_member {\"number\": \"CNY\", \"name\": \"Yuan\", \"bodysystem\": \"$sys\", \"dimension\": \"$dCur\", \"dimtype\": \"Currency\", \"level\": 1, \"isleaf\": true}",
            "store $tpl fpm_template {" + TEMPLATE + "}",
            "store $bak fpm_template_bak {\"templateid\": \"$tpl\", " + TEMPLATE + "}",
            "store $bias fpm_auxiliaryfields {\"number\": \"AX1\", \"name\": \"Bias reason\", \"bodysys\": \"$sys\", \"usetype\": \"execDeviationAnalysis\"}",
            "store $note fpm_auxiliaryfields {\"number\": \"AX2\", \"name\": \"Note\", \"bodysys\": \"$sys\", \"usetype\": \"plan\"}",
            report("r1", ", \"auxentry\": [{\"aux_reportdataid\": 11, \"aux_bdtype\": \"$bias\", \"aux_content\": \"late\"},"
                    + " {\"aux_reportdataid\": 11, \"aux_bdtype\": \"$note\", \"aux_content\": \"rent\"}]"),
            report("r2", ""));

    /**
     * Builds a store line for a report in status C that points at the shared template, backup,
     * rates and period; the extra text is spliced in just before the closing brace, so it must be
     * empty or begin with a comma, as r1's auxentry does.
     */
    private static String report(String name, String more) {
        return "store $" + name + " fpm_report {\"billno\": \"" + name + "\", \"bodysys\": \"$sys\", \"template\": \"$tpl\", \"templatebak\": \"$bak\","
                + " \"exratetable\": \"$rate\", \"exchangeratedate\": \"2024-01-01\", \"reportorg\": \"$o1\", \"reportperiod\": \"$p1\", \"periodlist\": [\"$p1\"],"
                + " \"billstatus\": \"C\"" + more + "}";
    }

    /**
     * Uses new rather than store, so the analysis is only persisted by the save operation;
     * sourcebill names the report by its script variable, which is how each analysis is tied to r1
     * or r2.
     */
    private static String analysis(String name, String report) {
        return "new $" + name + " fpm_execbiasanalys {\"billno\": \"" + name + "\", \"bodysys\": \"$sys\", \"reportorg\": \"$o1\", \"reportperiod\": \"$p1\","
                + " \"sourcebilltype\": \"fpm_report_f7\", \"sourcebill\": \"$" + report + "\"}";
    }

    @Test
    void saveMarksTheSourceReportsAndDeleteUnmarksItsReportAndDropsItsBiasRemarks() {
        // Both analyses are saved before the first listing and only a1 is deleted before the
        // second, so the first listing must show both reports marked and the second only r2.
        String out = RunnerSupport.run(REPORTS + "\n" + String.join("\n",
                analysis("a1", "r1"),
                analysis("a2", "r2"),
                "op fpm_execbiasanalys save $a1 $a2",
                "show fpm_report",
                "op fpm_execbiasanalys delete $a1",
                "show fpm_report"));
        // Slicing between the two operation lines keeps only the first report listing, so output
        // printed after the delete cannot satisfy these checks.
        String saved = out.substring(out.indexOf("op fpm_execbiasanalys save"), out.indexOf("op fpm_execbiasanalys delete"));
        assertTrue(saved.contains("success ids: $a1 $a2"), saved);
        // r1's flag is followed by its auxentry, so it is marked and its remarks survived the
        // save.
        assertTrue(saved.contains("\"periodlist\":[\"$p1\"],\"exratetable\":\"$rate\",\"exchangeratedate\":\"2024-01-01 00:00:00\",\"isexecbiasanalys\":true,\"auxentry\":[{"), saved);
        // r2 has no remarks, so here the flag closes the record, which only r2 can match.
        assertTrue(saved.contains("\"exchangeratedate\":\"2024-01-01 00:00:00\",\"isexecbiasanalys\":true}"), saved);

        String deleted = out.substring(out.indexOf("op fpm_execbiasanalys delete"));
        // The newline right after $a1 rules out $a2 being among the deleted ids.
        assertTrue(deleted.contains("success ids: $a1\n"), deleted);
        // r1 is no longer marked and keeps only its plan remark; r2 stays marked
        assertTrue(deleted.contains("\"exchangeratedate\":\"2024-01-01 00:00:00\",\"auxentry\":[{") && deleted.contains("\"aux_bdtype\":\"$note\",\"aux_content\":\"rent\"}]}"), deleted);
        // The remark typed by the execDeviationAnalysis auxiliary field is gone from r1, while the
        // plan-use remark checked above stays.
        assertTrue(!deleted.contains("\"aux_bdtype\":\"$bias\""), deleted);
        assertTrue(deleted.contains("\"exchangeratedate\":\"2024-01-01 00:00:00\",\"isexecbiasanalys\":true}"), deleted);
    }
}
