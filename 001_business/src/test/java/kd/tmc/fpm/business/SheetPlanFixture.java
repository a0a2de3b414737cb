package kd.tmc.fpm.business;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared data of the spreadsheet tests (controllers and spread rules): a plan system whose org tree is
 * HQ > A, B, January 2024 as the column, the subjects "in", "out" and the formula subject "net" = in - out
 * as the rows, one currency, the plan amount as base metric, a released main template and its copy the
 * reports use. Each script stores it anew, so every test works on its own plan system.
 */
public final class SheetPlanFixture {

    /**
     * This text finishes the JSON object begun by the template line and by its copy, both of which
     * end in ",". It is shared so both carry the same dimensions, and the formula text
     * "[$in]-[$out]" must stay exactly as written because a test replaces it.
     */
    private static final String DIMS = """
            "dimsettingentry": [{"dim": "$dorg", "type": "page", "sequence": 1, "plantemplatemember": ["$a", "$b"]},
                {"dim": "$dcur", "type": "page", "sequence": 2, "plantemplatemember": ["$cur"]},
                {"dim": "$dper", "type": "col", "sequence": 3, "plantemplatemember": ["$jan"]},
                {"dim": "$dsub", "type": "row", "sequence": 4, "plantemplatemember": ["$in", "$out", "$net"]}],
              "subjecttentry": [{"subject": "$in", "reportways": "0", "isleaf": true}, {"subject": "$out", "reportways": "0", "isleaf": true},
                {"subject": "$net", "reportways": "1", "formula": "[$in]-[$out]", "isleaf": true}],
              "currencymember": ["$cur"], "metricentry": [{"newmetrictype": "$mplan", "preset": true}]}
            """;

    /**
     * SYSTEM ends with DIMS, whose text block ends in a newline, so further script lines can be
     * appended directly.
     */
    public static final String SYSTEM = RunnerSupport.PLAN_SYSTEM_HEAD + """
            store $mplan fpm_member {"number": "PLANAMT", "name": "计划额度", "bodysystem": "$sys", "dimension": "$dmet", "dimtype": "Metric", "level": 1,
              "isleaf": true, "sumtype": "PLUS", "preset": true, "metricpresettype": "PLANAMT", "metrictype": "BASE"}
            store $hq fpm_member {"number": "HQ", "name": "HQ", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "level": 1, "sumtype": "PLUS", "issum": true, "sourceid": "$grp"}
            store $a fpm_member {"number": "A", "name": "Sub A", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$hq", "level": 2, "isleaf": true, "sumtype": "PLUS"}
            store $b fpm_member {"number": "B", "name": "Sub B", "bodysystem": "$sys", "dimension": "$dorg", "dimtype": "Org", "parent": "$hq", "level": 2, "isleaf": true, "sumtype": "PLUS"}
            store $y fpm_member {"number": "Y", "name": "2024", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "level": 1, "sumtype": "PLUS", "periodtype": "Y"}
            store $jan fpm_member {"number": "2024-01", "name": "Jan", "bodysystem": "$sys", "dimension": "$dper", "dimtype": "Period", "parent": "$y", "level": 2, "isleaf": true,
              "sumtype": "PLUS", "periodtype": "M", "reporttype": "$month", "startdate": "2024-01-01", "enddate": "2024-01-31"}
            store $cur fpm_member {"number": "CNY", "name": "人民币", "bodysystem": "$sys", "dimension": "$dcur", "dimtype": "Currency", "level": 1, "isleaf": true, "sumtype": "PLUS", "sourceid": "$cny"}
            store $in fpm_member {"number": "S-IN", "name": "Sales in", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "sumtype": "PLUS", "flow": "B", "ways": "0"}
            store $out fpm_member {"number": "S-OUT", "name": "Purchase out", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "sumtype": "PLUS", "flow": "C", "ways": "0"}
            store $net fpm_member {"number": "S-NET", "name": "Net", "bodysystem": "$sys", "dimension": "$dsub", "dimtype": "Subjects", "level": 1, "isleaf": true, "sumtype": "PLUS", "flow": "B", "ways": "1"}
            store $tpl fpm_template {"number": "T1", "name": "Main", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one", "releasestatus": true,
            """ + DIMS + """
            store $bak fpm_template_bak {"number": "T1", "name": "Main", "model": "$sys", "templatetype": "FIX", "templateuses": "planning", "ismaintable": true, "amountunit": "one", "templateid": "$tpl",
            """ + DIMS;

    /**
     * The value may be negative or in exponent form such as 1.0E+3, which BigDecimal parses.
     */
    private static final Pattern CELL_VALUE = Pattern.compile("\"value\":(-?[\\d.E+]+)");

    private SheetPlanFixture() {
    }

    /**
     * Stores a January report of the org on the template copy: bill status, plan status, plan type
     * ("reportplan" / "sumplan"), then its rows as entry id, subject var, plan amount, executed amount.
     */
    public static String report(String var, String org, String billStatus, String planStatus, String planType, Object... idSubjectPlanReal) {
        // The varargs come in groups of four, and a partial last group throws. With no rows, both
        // entry lists are empty.
        StringBuilder main = new StringBuilder();
        StringBuilder detail = new StringBuilder();
        for (int i = 0; i < idSubjectPlanReal.length; i += 4) {
            String sep = i == 0 ? "" : ", ";
            // %4$s repeats the fourth argument, the plan amount, as orgplanamt. The next plain %s
            // then takes the fifth, the executed amount.
            main.append(sep).append(String.format("{\"id\": %s, \"system\": \"$sys\", \"orgmem\": \"%s\", \"currencymem\": \"$cur\", \"periodmem\": \"$jan\","
                    + " \"subjectmem\": \"%s\", \"planamt\": %s, \"orgplanamt\": %4$s, \"realamt\": %s, \"maintable\": true, \"effectflag\": true,"
                    + " \"amountunit\": \"one\", \"entryreportperiod\": \"$jan\"}", idSubjectPlanReal[i], org, idSubjectPlanReal[i + 1],
                    idSubjectPlanReal[i + 2], idSubjectPlanReal[i + 3]));
            // Each detail entry points to the main row with the same id.
            detail.append(sep).append("{\"maindimdataid\": ").append(idSubjectPlanReal[i]).append('}');
        }
        // The bill number is the variable without "$", upper-cased: "$f1" gives "F1".
        return "store " + var + " fpm_report {\"billno\": \"" + var.substring(1).toUpperCase() + "\", \"name\": \"" + var.substring(1)
                + "\", \"billstatus\": \"" + billStatus + "\", \"planstatus\": \"" + planStatus + "\", \"bodysys\": \"$sys\", \"template\": \"$tpl\","
                + " \"templatebak\": \"$bak\", \"reportorg\": \"" + org + "\", \"reportperiod\": \"$jan\", \"periodlist\": [\"$jan\"], \"currencyrange\": [\"$cur\"],"
                + " \"exratetable\": \"$rates\", \"exchangeratedate\": \"2024-01-01\", \"declaredeadline\": \"2099-12-31 00:00:00\", \"initflag\": true,"
                + " \"reportplantype\": \"" + planType + "\", \"changestatus\": \"unchange\", \"maindimentry\": [" + main + "], \"detailentry\": [" + detail + "]}";
    }

    /** The printed lines of the nth job whose script line ends with the command (e.g. "Controller load"), up to the next job. */
    public static String job(String out, int nth, String command) {
        // nth counts from 1; with 0 the command is treated as not run. Each search starts one
        // character past the previous hit.
        int at = -1;
        for (int i = 0; i < nth; i++) {
            at = out.indexOf(command + "\n", at + 1);
        }
        if (at < 0) {
            throw new AssertionError(command + " (" + nth + ") not run:\n" + out);
        }
        // A job's output runs to the next "\n== line " marker, or to the end for the last job.
        int end = out.indexOf("\n== line ", at);
        return out.substring(at, end < 0 ? out.length() : end);
    }

    /** The value of the data cell at (row, col) of a book the view was shown ("view.refreshBook({...})"), plain, or null. */
    public static String bookCell(String jobOut, int row, int col) {
        // Only the rest of the first refreshBook line of the job is searched. The job must contain
        // that call.
        String book = jobOut.substring(jobOut.indexOf("view.refreshBook("));
        // Splitting on the cellDimType key gives one piece per cell.
        for (String cell : book.substring(0, book.indexOf('\n') < 0 ? book.length() : book.indexOf('\n')).split("\\{\"cellDimType\"")) {
            // The trailing commas keep, for example, col 1 from matching col 10.
            if (cell.contains("\"col\":" + col + ",") && cell.contains("\"row\":" + row + ",")) {
                // The value is sought after the cell's first "}". A cell with no value gives "",
                // and no cell at (row, col) gives null. Stripping gives, for example, "100.00" →
                // "100" and "1.0E+3" → "1000".
                Matcher value = CELL_VALUE.matcher(cell.substring(Math.max(cell.indexOf('}'), 0)));
                return value.find() ? new BigDecimal(value.group(1)).stripTrailingZeros().toPlainString() : "";
            }
        }
        return null;
    }

    /** The display value of a cell the view was given to update ("Cell{row=r, col=c, ..., displayValue=v, ...}"), plain, or null. */
    public static String updatedCell(String jobOut, int row, int col) {
        // Only the first match counts, and the display value must be a number, or BigDecimal
        // throws.
        Matcher m = Pattern.compile("Cell\\{row=" + row + ", col=" + col + ", value=[^,]*, displayValue=([^,]*),").matcher(jobOut);
        return m.find() ? new BigDecimal(m.group(1)).stripTrailingZeros().toPlainString() : null;
    }
}
