package kd.tmc.fpm.business;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

import olapserver.OlapServer;
import runner.Runner;

/**
 * Runs a script through the host stand-in's runner, as the start command does, and returns what it
 * printed. Each test class runs in its own JVM (see the surefire settings), so its database is new.
 */
public final class RunnerSupport {

    /**
     * Runner script lines that begin the shared plan system of several fixtures: a user, currency
     * CNY, a rate table, the group org G (the context), a monthly report type, the plan system SYS of
     * G and its dimensions org, period, currency, subjects and metric.
     */
    public static final String PLAN_SYSTEM_HEAD = """
            store $u bos_user {"number": "U1", "name": "Planner"}
            store $cny bd_currency {"number": "CNY", "name": "人民币"}
            store $rates bd_exratetable {"number": "RT", "name": "Rates"}
            store $grp bos_org {"number": "G", "name": "Group"}
            context {"user": "$u", "org": "$grp"}
            store $month fpm_orgreporttype {"number": "RT-M", "name": "Monthly", "orgreportcycle": "M"}
            store $sys fpm_bodysysmanage {"number": "SYS", "name": "Plan", "org": "$grp", "currency": "$cny", "ratetype": "$rates",
              "applyrereportentry": [{"rerporttype": "$month", "rereporttypestatus": "enable", "issumreport": true}]}
            store $dorg fpm_dimension {"number": "Org", "name": "编报主体", "bodysystem": "$sys", "basedata": "Org"}
            store $dper fpm_dimension {"number": "Period", "name": "期间", "bodysystem": "$sys", "basedata": "Period"}
            store $dcur fpm_dimension {"number": "Currency", "name": "币别", "bodysystem": "$sys", "basedata": "Currency"}
            store $dsub fpm_dimension {"number": "Subjects", "name": "计划科目", "bodysystem": "$sys", "basedata": "Subjects"}
            store $dmet fpm_dimension {"number": "Metric", "name": "度量", "bodysystem": "$sys", "basedata": "Metric"}
            """;

    static {
        // the OLAP stand-in on a free port of this machine
        System.setProperty("shrek.server.url", "http://localhost:0");
        // The property is set first because the server reads its URL from the settings when it
        // starts. Being in the static block, it starts once per JVM, before the first script runs.
        OlapServer.startFromSettings();
    }

    private RunnerSupport() {
    }

    /**
     * Runs one script and returns everything the runner printed. Only exit code 2 fails the call;
     * any other code returns the output for the test to check.
     */
    public static String run(String script) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes every line reach the buffer before it is read back.
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        // Each "\n"-separated piece is one script line, so the script must hold one command per
        // line.
        int code = new Runner(out).run(Arrays.asList(script.split("\n")));
        String printed = bytes.toString(StandardCharsets.UTF_8);
        // The output is echoed so it appears in the test log even when a later assertion fails.
        System.out.println(printed);
        if (code == 2) {
            throw new AssertionError("script error:\n" + printed);
        }
        return printed;
    }

    /** Fails, printing the output, unless the regex is found in the runner's output. */
    public static void assertFound(String regex, String out) {
        // find() accepts a match anywhere in the output, not only one spanning all of it.
        if (!Pattern.compile(regex).matcher(out).find()) {
            throw new AssertionError(regex + " not in\n" + out);
        }
    }
}
