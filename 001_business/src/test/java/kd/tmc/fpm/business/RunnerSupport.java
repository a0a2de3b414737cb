package kd.tmc.fpm.business;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import olapserver.OlapServer;
import runner.Runner;

/**
 * Runs a script through the host stand-in's runner, as the start command does, and returns what it
 * printed. Each test class runs in its own JVM (see the surefire settings), so its database is new.
 */
public final class RunnerSupport {

    static {
        // the OLAP stand-in on a free port of this machine
        System.setProperty("shrek.server.url", "http://localhost:0");
        OlapServer.startFromSettings();
    }

    private RunnerSupport() {
    }

    public static String run(String script) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        int code = new Runner(out).run(Arrays.asList(script.split("\n")));
        String printed = bytes.toString(StandardCharsets.UTF_8);
        System.out.println(printed);
        if (code == 2) {
            throw new AssertionError("script error:\n" + printed);
        }
        return printed;
    }
}
